/*
 * Defers a call to _lambda$null$248, carrying the byte given at creation.
 */
package me.quavovio.smartlock.activity.lock;

final class SettingLockActivity$$Lambda$27 implements Runnable {
    private final SettingLockActivity arg$1;
    /**
     * Captured once and passed unchanged each time run() executes.
     */
    private final byte arg$2;

    private SettingLockActivity$$Lambda$27(SettingLockActivity activity, byte b) {
        this.arg$1 = activity;
        this.arg$2 = b;
    }

    public static Runnable lambdaFactory$(SettingLockActivity activity, byte b) {
        return new SettingLockActivity$$Lambda$27(activity, b);
    }

    @Override
    public void run() {
        this.arg$1._lambda$null$248(this.arg$2);
    }
}
