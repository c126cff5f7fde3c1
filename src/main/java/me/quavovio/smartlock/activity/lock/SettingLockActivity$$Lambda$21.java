/*
 * Defers a call to _lambda$editLockInfo$255 on the bound SettingLockActivity, carrying a String
 * and a File captured at creation.
 */
package me.quavovio.smartlock.activity.lock;

import java.io.File;

final class SettingLockActivity$$Lambda$21 implements Runnable {
    private final SettingLockActivity arg$1;
    private final String arg$2;
    private final File arg$3;

    private SettingLockActivity$$Lambda$21(SettingLockActivity activity, String str, File file) {
        this.arg$1 = activity;
        this.arg$2 = str;
        this.arg$3 = file;
    }

    public static Runnable lambdaFactory$(SettingLockActivity activity, String str, File file) {
        return new SettingLockActivity$$Lambda$21(activity, str, file);
    }

    /**
     * Arguments are passed in the same order they were captured, String first, then File.
     */
    @Override
    public void run() {
        this.arg$1._lambda$editLockInfo$255(this.arg$2, this.arg$3);
    }
}
