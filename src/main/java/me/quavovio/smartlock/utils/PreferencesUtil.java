/*
 * Static wrappers over one private SharedPreferences file, found by PREFERENCES_NAME from
 * PreferencesDefine. The getters return the given default when the key is absent. The putters
 * write through apply, which updates memory at once and saves to disk in the background.
 */
package me.quavovio.smartlock.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the app's settings in the preference file {@link PreferencesDefine#PREFERENCES_NAME}.
 */
public class PreferencesUtil implements PreferencesDefine {

    public static SharedPreferences getSharedPreferences(final Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void putString(final Context context, final String key, final String value) {
        // apply returns before the disk write ends, but a read right after it already sees the new
        // value.
        getSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static String getString(final Context context, final String key, final String defValue) {
        return getSharedPreferences(context).getString(key, defValue);
    }

    public static void putInt(final Context context, final String key, final int value) {
        getSharedPreferences(context).edit().putInt(key, value).apply();
    }

    /**
     * A key stored with another type makes the SharedPreferences getter throw ClassCastException
     * rather than return the default.
     */
    public static int getInt(final Context context, final String key, final int defValue) {
        return getSharedPreferences(context).getInt(key, defValue);
    }

    public static long getLong(final Context context, final String key, final long defValue) {
        return getSharedPreferences(context).getLong(key, defValue);
    }

    public static boolean getBoolean(final Context context, final String key, final boolean defValue) {
        return getSharedPreferences(context).getBoolean(key, defValue);
    }
}
