/*
 * Filters directory entries by delegating each file and name pair to the static
 * _lambda$isUpdateForce$244, whose boolean result decides whether the entry is accepted.
 */
package me.quavovio.smartlock.activity.lock;

import java.io.File;
import java.io.FilenameFilter;

final class SettingLockActivity$$Lambda$16 implements FilenameFilter {
    /**
     * Holds no state, so this single instance is shared by every lambdaFactory$ call.
     */
    private static final SettingLockActivity$$Lambda$16 instance = new SettingLockActivity$$Lambda$16();

    private SettingLockActivity$$Lambda$16() {
    }

    public static FilenameFilter lambdaFactory$() {
        return instance;
    }

    @Override
    public boolean accept(File file, String str) {
        return SettingLockActivity._lambda$isUpdateForce$244(file, str);
    }
}
