/*
 * Forwards a toggle change to _lambda$fetchSmartLock$252 on the bound SettingLockActivity, passing
 * the switched button and its new checked state.
 */
package me.quavovio.smartlock.activity.lock;

import android.widget.CompoundButton;

final class SettingLockActivity$$Lambda$20 implements CompoundButton.OnCheckedChangeListener {
    private final SettingLockActivity arg$1;

    private SettingLockActivity$$Lambda$20(SettingLockActivity activity) {
        this.arg$1 = activity;
    }

    public static CompoundButton.OnCheckedChangeListener lambdaFactory$(SettingLockActivity activity) {
        return new SettingLockActivity$$Lambda$20(activity);
    }

    /**
     * The boolean is the new checked state Android reports, forwarded unchanged for the handler to
     * act on.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        this.arg$1._lambda$fetchSmartLock$252(compoundButton, z);
    }
}
