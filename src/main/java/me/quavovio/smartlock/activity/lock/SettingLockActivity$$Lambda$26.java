/*
 * Defers a call to fetchSmartLock on the bound SettingLockActivity; each lambdaFactory$ call
 * builds a new task holding the given activity.
 */
package me.quavovio.smartlock.activity.lock;

final class SettingLockActivity$$Lambda$26 implements Runnable {
    private final SettingLockActivity arg$1;

    private SettingLockActivity$$Lambda$26(SettingLockActivity activity) {
        this.arg$1 = activity;
    }

    public static Runnable lambdaFactory$(SettingLockActivity activity) {
        return new SettingLockActivity$$Lambda$26(activity);
    }

    @Override
    public void run() {
        this.arg$1.fetchSmartLock();
    }
}
