/*
 * Android application entry point that first runs the parent SDK application's onCreate, then
 * initializes Core with this application, logging after each step.
 */
package com.misarel.cupid.gp;

import android.util.Log;

import com.misarel.cupid.core.Core;
import com.misarel.hei.android.HeSDKApplication;

public class CupidMainApplication extends HeSDKApplication {
    private static final String TAG = "Unity";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "CupidMainApplication.onCreate: HeSDK init success !");
        // Runs only after super.onCreate has returned, so the SDK setup always comes before
        // Core.Init.
        initCupidCore();
        Log.i(TAG, "CupidMainApplication.onCreate: Cupid gp core init success !");
    }

    private void initCupidCore() {
        Core.Init(this);
    }
}
