/*
 * Routes a dialog button press to _lambda$showVolumeSettingErrorDialog$242, passing a byte
 * captured when the listener was made, followed by the dialog and pressed index.
 */
package me.quavovio.smartlock.activity.lock;

import android.content.DialogInterface;

final class SettingLockActivity$$Lambda$14 implements DialogInterface.OnClickListener {
    private final SettingLockActivity arg$1;
    /**
     * Fixed at construction and passed first on each click, so the handler sees the value from
     * creation time rather than any later one.
     */
    private final byte arg$2;

    private SettingLockActivity$$Lambda$14(SettingLockActivity activity, byte b) {
        this.arg$1 = activity;
        this.arg$2 = b;
    }

    public static DialogInterface.OnClickListener lambdaFactory$(SettingLockActivity activity, byte b) {
        return new SettingLockActivity$$Lambda$14(activity, b);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        this.arg$1._lambda$showVolumeSettingErrorDialog$242(this.arg$2, dialogInterface, i);
    }
}
