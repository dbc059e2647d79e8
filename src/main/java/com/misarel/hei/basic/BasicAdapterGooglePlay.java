/*
 * Connects the Google Play pay and account adapters to the host application's and activity's
 * lifecycle callbacks. onCreateApplication looks up the channel adapter by the lowercased channel
 * code and keeps typed references to its pay and account adapters. onCreate initialises payment
 * and registers a process-wide foreground observer, onResume and onActivityResult forward to the
 * adapters, and onDestroy removes the observer and tears payment down. onCreateApplication must
 * run before any activity callback, because those callbacks use the stored fields directly.
 */
package com.misarel.hei.basic;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.misarel.hei.account.AccountAdapterGooglePlay;
import com.misarel.hei.adapter.ChannelAdapterBase;
import com.misarel.hei.adapter.ChannelAdapterFactory;
import com.misarel.hei.adapter.function.BasicAdapterBase;
import com.misarel.hei.pay.PayAdapterGooglePlay;

public class BasicAdapterGooglePlay extends BasicAdapterBase {
    private AccountAdapterGooglePlay accountAdapter;
    private PayAdapterGooglePlay payAdapter;
    private LifecycleObserver foregroundObserver;

    @Override
    public void onCreateApplication(final Application application) {
        ChannelAdapterBase adapter = ChannelAdapterFactory
                .getInstance()
                .getChannelAdapter(SdkConfigGoogle.CHANNEL_CODE.toLowerCase());
        // Each instanceof check leaves its field null when the channel supplies an adapter of
        // another type.
        if (adapter.getPayAdapter() instanceof PayAdapterGooglePlay) {
            payAdapter = (PayAdapterGooglePlay) adapter.getPayAdapter();
        }
        if (adapter.getAccountAdapter() instanceof AccountAdapterGooglePlay) {
            accountAdapter = (AccountAdapterGooglePlay) adapter.getAccountAdapter();
        }
    }

    @Override
    public void attachBaseContextApplication(Application application, Context baseContext) {
    }

    @Override
    public void onCreate(final Activity activity) {
        // Payment is initialised before the observer is added, so the first ON_START query runs
        // against an initialised pay adapter.
        payAdapter.init(activity);
        // Observes the process lifecycle, so ON_START fires when the whole app returns to the
        // foreground, not per activity; purchases are re-queried each time. onDestroy removes it.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(foregroundObserver = new LifecycleObserver() {
            @OnLifecycleEvent(Lifecycle.Event.ON_START)
            void onForeground() {
                //从后台切换到前台
                payAdapter.queryPurchases(activity);
            }

            // Background transitions are observed but nothing is done for them.
            @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
            void onBackground() {
                //从前台切换到后台
            }
        });
    }

    @Override
    public void onResume(Activity activity) {
        payAdapter.resume(activity);
    }

    @Override
    public void onStart(Activity activity) {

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
        // The observer is removed through the reference stored in onCreate, so the instance added
        // there is the one removed.
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(foregroundObserver);
        payAdapter.destory(activity);
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {

    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Only the account adapter receives activity results; the pay adapter is not passed them.
        accountAdapter.onActivityResult(activity, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {

    }
}
