/*
 * Stores and reads string values in the private preferences file named preference; both methods
 * open that same file, so a value committed by one is read by the other.
 */
package me.quavovio.smartlock.lib.Util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharePref関連のUtilです。
 * 全てのメソッドでコンテキストを引数として取ります。
 */

public class SharedPrefUtil {

    /**
     * 指定したキーの値をStringでセットする
     * @param keyString 値をセットするキーの名前
     * @param value     セットする値
     */
    public static void commitString(Context context, String keyString, String value){
        SharedPreferences pref = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(keyString, value);
        // commit writes synchronously, so getString sees the value right after this returns.
        editor.commit();
    }

    /**
     * 指定したキーから値を取得する
     * @param keyString 値のキーの名前
     */
    public static String getString(Context context, String keyString){
        SharedPreferences pref = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // Returns null when the key has never been set.
        return  pref.getString(keyString, null);
    }

}
