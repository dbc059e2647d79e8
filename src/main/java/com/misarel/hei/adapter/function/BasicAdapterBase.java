/*
 * Implements every ILifecycle method with an empty body, so a channel subclass overrides only the
 * hooks it needs and calling super from an override adds nothing. onBackPressed is not part of
 * ILifecycle and is reachable only through a BasicAdapterBase type.
 */
package com.misarel.hei.adapter.function;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.misarel.hei.adapter.ILifecycle;

/**
 * Default basic adapter: lifecycle hooks that a channel overrides where it has work to do.
 */
public class BasicAdapterBase implements ILifecycle {

    @Override
    public void onCreateApplication(Application application) {
    }

    @Override
    public void attachBaseContextApplication(Application application, Context base) {
    }

    @Override
    public void onCreate(Activity activity) {
    }

    @Override
    public void onStart(Activity activity) {
    }

    @Override
    public void onResume(Activity activity) {
    }

    @Override
    public void onPause(Activity activity) {
    }

    @Override
    public void onRestart(Activity activity) {
    }

    @Override
    public void onStop(Activity activity) {
    }

    @Override
    public void onDestroy(Activity activity) {
    }

    /**
     * requestCode and resultCode come back untouched here; a subclass that starts activities for
     * results matches them in its override.
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onBackPressed(Activity activity) {
    }
}
