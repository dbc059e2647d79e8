/*
 * Static helpers that store and read typed values in one private preferences file. Every call
 * opens that file again from the given context. Each put commits synchronously. Each getter
 * returns a fixed default when the key is absent: null, 0, false, 0F or 0L.
 */
package com.misarel.hei.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class HeSharedPreferences {
    private static final String FILE_NAME = "sp_he_games";

    /**
     * commit writes to disk before returning. Its success flag is discarded, so a failed write is
     * not reported to the caller.
     */
    public static void put(Context context, String key, String value) {
        SharedPreferences preferences = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static void put(Context context, String key, boolean value) {
        SharedPreferences preferences = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static void put(Context context, String key, int value) {
        SharedPreferences preferences = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void put(Context context, String key, float value) {
        SharedPreferences preferences = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    public static void put(Context context, String key, long value) {
        SharedPreferences preferences = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * SharedPreferences throws ClassCastException when a key was stored with a different type than
     * the one requested.
     */
    public static String getString(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE);
        // Returns null when the key is absent.
        return preferences.getString(key, null);
    }

    public static int getInt(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE);
        // An absent key and a stored 0 both return 0 and cannot be told apart. The same holds for
        // the other numeric and boolean getters.
        return preferences.getInt(key, 0);
    }

    public static boolean getBoolean(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE);
        return preferences.getBoolean(key, false);
    }

    public static float getFloat(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE);
        return preferences.getFloat(key, 0F);
    }

    public static long getLong(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE);
        return preferences.getLong(key, 0L);
    }
}
