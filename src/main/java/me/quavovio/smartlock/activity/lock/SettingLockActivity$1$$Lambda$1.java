/*
 * Carries an Exception from SettingLockActivity$1 into a deferred call to its
 * _lambda$doInBackground$247, so the exception can be handled later by whoever runs this task.
 */
package me.quavovio.smartlock.activity.lock;

final class SettingLockActivity$1$$Lambda$1 implements Runnable {
    private final SettingLockActivity$1 arg$1;
    /**
     * The caught exception, stored as given and handed over when run() executes.
     */
    private final Exception arg$2;

    private SettingLockActivity$1$$Lambda$1(SettingLockActivity$1 task, Exception exception) {
        this.arg$1 = task;
        this.arg$2 = exception;
    }

    public static Runnable lambdaFactory$(SettingLockActivity$1 task, Exception exception) {
        return new SettingLockActivity$1$$Lambda$1(task, exception);
    }

    @Override
    public void run() {
        this.arg$1._lambda$doInBackground$247(this.arg$2);
    }
}
