/*
 * Turns a view click into a call on the SettingLockActivity it was built with, handing the clicked
 * view to _lambda$onCreate$237 unchanged.
 */
package me.quavovio.smartlock.activity.lock;

import android.view.View;

final class SettingLockActivity$$Lambda$9 implements View.OnClickListener {
    private final SettingLockActivity arg$1;

    private SettingLockActivity$$Lambda$9(SettingLockActivity activity) {
        this.arg$1 = activity;
    }

    /**
     * Each call returns a fresh listener bound to the given activity.
     */
    public static View.OnClickListener lambdaFactory$(SettingLockActivity activity) {
        return new SettingLockActivity$$Lambda$9(activity);
    }

    @Override
    public void onClick(View view) {
        this.arg$1._lambda$onCreate$237(view);
    }
}
