/*
 * Defers a call to _lambda$null$245 on the bound SettingLockActivity, so it can be handed to any
 * code that runs a Runnable.
 */
package me.quavovio.smartlock.activity.lock;

final class SettingLockActivity$$Lambda$29 implements Runnable {
    private final SettingLockActivity arg$1;

    private SettingLockActivity$$Lambda$29(SettingLockActivity activity) {
        this.arg$1 = activity;
    }

    public static Runnable lambdaFactory$(SettingLockActivity activity) {
        return new SettingLockActivity$$Lambda$29(activity);
    }

    @Override
    public void run() {
        this.arg$1._lambda$null$245();
    }
}
