/*
 * Reads the user's current locale from a context's resources.
 */
package com.misarel.hei.android.utils;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

public class LocaleUtils {

    /**
     * The first locale of the context's configuration.
     */
    public static Locale getCurrentLocale(Context context) {
        // From Android 7.0 the configuration holds a ranked locale list; older releases use the
        // single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().getLocales().get(0);
        }
        return context.getResources().getConfiguration().locale;
    }
}
