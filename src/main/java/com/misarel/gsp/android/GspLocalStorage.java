package com.misarel.gsp.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Strings kept across launches in the app's SharedPreferences, one per KEY.
 */
public class GspLocalStorage {

    public enum KEY {
        dc_user_load, dc_game_install, dc_game_start, install_key
    }

    private static final String PREFS_NAME = "gsp_local_storage";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Null when nothing is stored under the key.
     */
    public static String getStringValueByKey(Context context, KEY key) {
        return getPreferences(context).getString(key.name(), null);
    }

    /**
     * Written at once (commit), so the value survives a process that ends right after.
     */
    public static void setStringValueByKey(Context context, KEY key, String value) {
        getPreferences(context).edit().putString(key.name(), value).commit();
    }
}
