/*
 * Routes a dialog button press to _lambda$showVolumeSettingDialog$243 on the bound
 * SettingLockActivity, passing the dialog and the pressed button's index unchanged for that method
 * to act on.
 */
package me.quavovio.smartlock.activity.lock;

import android.content.DialogInterface;

final class SettingLockActivity$$Lambda$15 implements DialogInterface.OnClickListener {
    private final SettingLockActivity arg$1;

    private SettingLockActivity$$Lambda$15(SettingLockActivity activity) {
        this.arg$1 = activity;
    }

    public static DialogInterface.OnClickListener lambdaFactory$(SettingLockActivity activity) {
        return new SettingLockActivity$$Lambda$15(activity);
    }

    /**
     * The dialog reports which button was pressed in the int argument.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        this.arg$1._lambda$showVolumeSettingDialog$243(dialogInterface, i);
    }
}
