/*
 * Static lookups of device and app details from Build, ActivityManager and PackageManager for the
 * given context.
 */
package com.misarel.hei.android.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.List;

public class SysUtils {
    private static final String TAG = "[SysUtils] ";

    /**
     * The name of the process with this pid, or null when it is not one of the app's processes.
     */
    public static String getProcessName(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The list may be null; then no pid can match and the method returns null.
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return null;
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getPhoneVersion() {
        // Returns the device model name, not an OS version.
        return Build.MODEL;
    }

    public static String getOsVersion() {
        // Returns the user-visible release string, not the API level.
        return Build.VERSION.RELEASE;
    }

    public static String getVersionName(Context context) {
        try {
            // The version name comes from the app's manifest; a missing package is logged and
            // gives "".
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            HeLog.e(TAG, "getVersionName failed", e);
            return "";
        }
    }

    public static String getAppName(Context context) {
        // The label is loaded and turned into a plain String, so resource-based and literal labels
        // come back the same way.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
