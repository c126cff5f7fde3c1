/*
 * Defers a call to _lambda$null$253 on the bound SettingLockActivity, so it can be handed to any
 * code that runs a Runnable.
 */
package me.quavovio.smartlock.activity.lock;

final class SettingLockActivity$$Lambda$24 implements Runnable {
    private final SettingLockActivity arg$1;

    private SettingLockActivity$$Lambda$24(SettingLockActivity activity) {
        this.arg$1 = activity;
    }

    public static Runnable lambdaFactory$(SettingLockActivity activity) {
        return new SettingLockActivity$$Lambda$24(activity);
    }

    @Override
    public void run() {
        this.arg$1._lambda$null$253();
    }
}
