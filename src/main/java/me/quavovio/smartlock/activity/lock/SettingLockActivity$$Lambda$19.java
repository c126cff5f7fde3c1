/*
 * Defers a call to _lambda$updateLockInfo$251 on the bound SettingLockActivity, carrying the Pair
 * supplied when the task was built.
 */
package me.quavovio.smartlock.activity.lock;

import android.util.Pair;

final class SettingLockActivity$$Lambda$19 implements Runnable {
    private final SettingLockActivity arg$1;
    /**
     * Stored as the reference passed in, so run() hands over that same Pair object.
     */
    private final Pair arg$2;

    private SettingLockActivity$$Lambda$19(SettingLockActivity activity, Pair pair) {
        this.arg$1 = activity;
        this.arg$2 = pair;
    }

    public static Runnable lambdaFactory$(SettingLockActivity activity, Pair pair) {
        return new SettingLockActivity$$Lambda$19(activity, pair);
    }

    @Override
    public void run() {
        this.arg$1._lambda$updateLockInfo$251(this.arg$2);
    }
}
