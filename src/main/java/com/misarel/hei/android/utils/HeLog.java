package com.misarel.hei.android.utils;

import android.util.Log;

/**
 * SDK logging over android.util.Log. v/d/i/w print only when both debug mode and log output are
 * switched on (HeSDKBuilder does so for gts_testModule=true); e always prints.
 */
public class HeLog {
    private static final String TAG = "HeSDK";
    private static boolean debugMode = false;
    private static boolean onLog = false;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void setOnLog(boolean log) {
        onLog = log;
    }

    private static boolean isLog() {
        return debugMode && onLog;
    }

    public static void v(String msg) {
        if (isLog()) Log.v(TAG, msg);
    }

    public static void d(String msg) {
        if (isLog()) Log.d(TAG, msg);
    }

    public static void i(String msg) {
        if (isLog()) Log.i(TAG, msg);
    }

    public static void w(String msg) {
        if (isLog()) Log.w(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(TAG, tag + " " + msg, tr);
    }
}
