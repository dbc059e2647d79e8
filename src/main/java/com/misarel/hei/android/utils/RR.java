package com.misarel.hei.android.utils;

import android.content.Context;

/**
 * Looks resources up by name in the app's package.
 */
public class RR {

    private static int getId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * The string resource called name, or "" when there is none.
     */
    public static String string(Context context, String name) {
        int id = getId(context, name, "string");
        return id == 0 ? "" : context.getString(id);
    }

    public static int layout(Context context, String name) {
        return getId(context, name, "layout");
    }
}
