/*
 * Defers a call to _lambda$run$257 on the bound RemoteCheckTimerTask, so that task's follow-up
 * work can be handed to any code that runs a Runnable.
 */
package me.quavovio.smartlock.activity.lock;

final class SettingLockActivity$RemoteCheckTimerTask$$Lambda$1 implements Runnable {
    private final SettingLockActivity.RemoteCheckTimerTask arg$1;

    private SettingLockActivity$RemoteCheckTimerTask$$Lambda$1(SettingLockActivity.RemoteCheckTimerTask remoteCheckTimerTask) {
        this.arg$1 = remoteCheckTimerTask;
    }

    /**
     * Each call returns a new Runnable bound to the given timer task.
     */
    public static Runnable lambdaFactory$(SettingLockActivity.RemoteCheckTimerTask remoteCheckTimerTask) {
        return new SettingLockActivity$RemoteCheckTimerTask$$Lambda$1(remoteCheckTimerTask);
    }

    @Override
    public void run() {
        this.arg$1._lambda$run$257();
    }
}
