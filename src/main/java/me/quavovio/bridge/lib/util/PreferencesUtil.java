/*
 * Keeps string settings in one private preference file, so a value written by putString is read
 * back by getString under the same key.
 */
package me.quavovio.bridge.lib.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the bridge library's settings in the preference file {@link PreferencesDefine#PREFERENCES_NAME}.
 */
public class PreferencesUtil implements PreferencesDefine {

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void putString(Context context, String key, String value) {
        // apply returns before the disk write ends, but a later getString already sees the new
        // value.
        getSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        // Returns defValue when the key was never written.
        return getSharedPreferences(context).getString(key, defValue);
    }
}
