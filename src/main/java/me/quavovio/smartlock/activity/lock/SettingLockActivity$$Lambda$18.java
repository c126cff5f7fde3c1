/*
 * Defers a call to _lambda$changeVolumeSetting$250, carrying the byte given at creation so the
 * value is fixed before the task runs.
 */
package me.quavovio.smartlock.activity.lock;

final class SettingLockActivity$$Lambda$18 implements Runnable {
    private final SettingLockActivity arg$1;
    /**
     * Captured once; later changes elsewhere cannot alter what run() passes on.
     */
    private final byte arg$2;

    private SettingLockActivity$$Lambda$18(SettingLockActivity activity, byte b) {
        this.arg$1 = activity;
        this.arg$2 = b;
    }

    public static Runnable lambdaFactory$(SettingLockActivity activity, byte b) {
        return new SettingLockActivity$$Lambda$18(activity, b);
    }

    @Override
    public void run() {
        this.arg$1._lambda$changeVolumeSetting$250(this.arg$2);
    }
}
