/*
 * Reads and writes string and boolean values in one private preferences file named by PREF_NAME,
 * for any context passed in. Writes use commit, so each put or remove blocks until the value is
 * stored, and the boolean result is ignored.
 */
package app.collection;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * @desc SharedPreferences 的保存
 */

public class SharedPrefs {

    public static final String PREF_NAME = "collectionsData";

    /*存储数据*/
    public static void putString(Context context, String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(key, value).commit();
    }
    /*Boolean*/
    public static boolean getBoolean(Context context, String key) {
        // A key never written reads as false, so a missing key and a stored false look the same.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(key, false);
    }
    /*获取数据*/
    public static String getString(Context context, String key) {
        // A key never written returns the empty default, not null, so callers need no null check.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(key, "");
    }
    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(key, value).commit();
    }
    /*清除数据*/
    public static void remove(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit().remove(key).commit();
    }
}
