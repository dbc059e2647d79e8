package com.misarel.gsp.android.utils;

import android.content.Context;

public class ContextUtils {

    /**
     * Id of the resource of the given type ("drawable", "layout", ...) and name in the app's
     * package, or 0 when there is none.
     */
    public static int getResIdByString(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
