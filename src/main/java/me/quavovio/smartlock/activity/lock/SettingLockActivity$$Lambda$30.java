/*
 * Routes a dialog button press to _lambda$null$228 on the bound SettingLockActivity, passing the
 * list captured at creation, then the dialog and the pressed index.
 */
package me.quavovio.smartlock.activity.lock;

import android.content.DialogInterface;

import java.util.ArrayList;

final class SettingLockActivity$$Lambda$30 implements DialogInterface.OnClickListener {
    private final SettingLockActivity arg$1;
    /**
     * Holds the list reference itself, so entries added or removed before the click are what the
     * handler sees.
     */
    private final ArrayList arg$2;

    private SettingLockActivity$$Lambda$30(SettingLockActivity activity, ArrayList arrayList) {
        this.arg$1 = activity;
        this.arg$2 = arrayList;
    }

    public static DialogInterface.OnClickListener lambdaFactory$(SettingLockActivity activity, ArrayList arrayList) {
        return new SettingLockActivity$$Lambda$30(activity, arrayList);
    }

    /**
     * The int index can be matched against positions in the held list.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        this.arg$1._lambda$null$228(this.arg$2, dialogInterface, i);
    }
}
