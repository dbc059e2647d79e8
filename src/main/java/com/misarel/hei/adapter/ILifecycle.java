/*
 * Declares twelve callbacks that mirror Android's Application and Activity lifecycle, each
 * carrying the Application or Activity it concerns so one implementer can serve every screen;
 * BasicAdapterBase implements all of them with empty bodies.
 */
package com.misarel.hei.adapter;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

/**
 * Application and activity lifecycle calls that the SDK hands on to the channel adapters.
 */
public interface ILifecycle {

    void onCreateApplication(Application application);

    void attachBaseContextApplication(Application application, Context base);

    void onCreate(Activity activity);

    void onStart(Activity activity);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onRestart(Activity activity);

    void onStop(Activity activity);

    void onDestroy(Activity activity);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void onNewIntent(Activity activity, Intent intent);

    /**
     * permissions and grantResults are parallel arrays, as in Activity.onRequestPermissionsResult.
     */
    void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);
}
