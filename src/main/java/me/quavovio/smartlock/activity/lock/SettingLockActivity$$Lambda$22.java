/*
 * Defers a call to _lambda$getLockInfo$256 on the bound SettingLockActivity, so it can be handed
 * to any code that runs a Runnable.
 */
package me.quavovio.smartlock.activity.lock;

final class SettingLockActivity$$Lambda$22 implements Runnable {
    private final SettingLockActivity arg$1;

    private SettingLockActivity$$Lambda$22(SettingLockActivity activity) {
        this.arg$1 = activity;
    }

    public static Runnable lambdaFactory$(SettingLockActivity activity) {
        return new SettingLockActivity$$Lambda$22(activity);
    }

    @Override
    public void run() {
        this.arg$1._lambda$getLockInfo$256();
    }
}
