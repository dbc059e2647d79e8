/*
 * Relays Android application and activity lifecycle events to every channel adapter named in
 * HeSDKBuilder's SDK library list, through one lazily created instance. Each callback walks that
 * list in array order, looks each name up in ChannelAdapterFactory and skips names that have no
 * adapter. The application hooks also prepare the builder, push registration and BasicEnvironment.
 * The activity hooks add a network receiver, created in onCreate and released in onDestroy, and a
 * timer service that is started on resume and cancelled on pause.
 */
package com.misarel.hei.android.helper;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.misarel.gsp.android.BasicEnvironment;
import com.misarel.gsp.android.exception.GspException;
import com.misarel.hei.adapter.ChannelAdapterBase;
import com.misarel.hei.adapter.ChannelAdapterFactory;
import com.misarel.hei.adapter.ILifecycle;
import com.misarel.hei.android.HeSDKBuilder;
import com.misarel.hei.android.config.PaymentConfigManager;
import com.misarel.hei.android.observer.NetworkReceiver;
import com.misarel.hei.android.permissions.HePermissions;
import com.misarel.hei.android.observer.TimerObserver;
import com.misarel.hei.android.utils.HeLog;

public class HeSDKCoreHelper implements ILifecycle {

    private static final String TAG = "[HeSDKCoreHelper]  ";
    /**
     * Created on the first getInstance call and then reused; the private constructor leaves this
     * as the only instance.
     */
    private static HeSDKCoreHelper instance = null;
    /**
     * Set by registNetChange from onCreate; onDestroy unregisters it only when it is non-null, so
     * a destroy with no earlier create skips that step.
     */
    private NetworkReceiver networkReceiver;


    // 私有构造函数
    private HeSDKCoreHelper() {
    }

    public static HeSDKCoreHelper getInstance() {
        if (instance == null) {
            instance = new HeSDKCoreHelper();
        }
        return instance;
    }

    @Override
    public void onCreateApplication(Application application) {
        HeLog.d(TAG + " onCreateApplication start, the time is " + System.currentTimeMillis());

        // The factory has to be populated before the loop below looks adapters up by name.
        ChannelAdapterFactory.getInstance().initChannelAdapters(application);

        for (int i = 0; i < HeSDKBuilder.getInstance().getSdkLibs().length; i++) {
            ChannelAdapterBase channelAdapter = ChannelAdapterFactory.getInstance().getChannelAdapter(HeSDKBuilder.getInstance().getSdkLibs()[i]);
            if (channelAdapter != null) {
                channelAdapter.getBasicAdapter().onCreateApplication(application);
            }
        }

        // Push registration runs after each adapter has done its application setup, and it fetches
        // its own push adapter from the same factory.
        HeSDKPushHelper.getInstance().register(application);

        try {
            // Every value is read from HeSDKBuilder at this moment, so BasicEnvironment receives
            // whatever the builder holds now.
            BasicEnvironment.create(application, HeSDKBuilder.getInstance().getDcAppId(), HeSDKBuilder.getInstance().getDCServerNode(), HeSDKBuilder.getInstance().getDcAppId(),
                    HeSDKBuilder.getInstance().getDcPlatform(), HeSDKBuilder.getInstance().getSubPlatform(), HeSDKBuilder.getInstance().getZoneId(), HeSDKBuilder.getInstance().getServerId(),
                    HeSDKBuilder.getInstance().getServerName());
        } catch (GspException ex) {
            HeLog.e(TAG, "Unable to init hei Environment", ex);
            // A GspException counts as fatal and ends the process with exit status 1, while any
            // other exception from the call is only logged and startup goes on.
            System.exit(1);
        } catch (Exception ex) {
            HeLog.e(TAG, "Unable to read schema_meta_info", ex);
        }

        HeLog.d(TAG + " onCreateApplication end, the time is " + System.currentTimeMillis());
    }

    @Override
    public void attachBaseContextApplication(Application application, Context base) {
        ChannelAdapterFactory.getInstance().initChannelAdapters(application);
        // The builder is created after the adapter factory and before the loop, because the loop
        // reads the SDK library list from it.
        HeSDKBuilder.getInstance().create(application);
        for (int i = 0; i < HeSDKBuilder.getInstance().getSdkLibs().length; i++) {
            ChannelAdapterBase channelAdapter = ChannelAdapterFactory.getInstance().getChannelAdapter(HeSDKBuilder.getInstance().getSdkLibs()[i]);
            // Unlike the other hooks, a null base context skips every adapter instead of passing
            // null on.
            if (channelAdapter != null && base != null) {
                channelAdapter.getBasicAdapter().attachBaseContextApplication(application, base);
            }
        }
    }

    @Override
    public void onCreate(Activity activity) {
        HeLog.d(TAG + " Activity's onCreate start, the time is " + System.currentTimeMillis());
        // getSdkLibs is fetched again on each iteration; with an empty list no adapter is called
        // and only the network receiver below is set up.
        for (int i = 0; i < HeSDKBuilder.getInstance().getSdkLibs().length; i++) {
            ChannelAdapterBase channelAdapter = ChannelAdapterFactory.getInstance().getChannelAdapter(HeSDKBuilder.getInstance().getSdkLibs()[i]);
            if (channelAdapter != null) {
                channelAdapter.getBasicAdapter().onCreate(activity);
                String channelname = channelAdapter.getChannelName();
                String version = channelAdapter.getSDKVersion();
                // TextUtils.isEmpty treats both null and "" as unset, so either one logs the
                // no-version message.
                if (TextUtils.isEmpty(version)) {
                    HeLog.v(TAG + "渠道SDK[" + channelname + "]暂未设置版本号");
                } else {
                    HeLog.v(TAG + "渠道SDK[" + channelname + "]版本号为: " + version);
                }
            }
        }
        // Registered after every adapter's onCreate; each call replaces the stored receiver, so if
        // onCreate runs twice only the latest receiver is unregistered in onDestroy.
        registNetChange(activity);
        HeLog.d(TAG + " Activity's onCreate end, the time is " + System.currentTimeMillis());
    }

    @Override
    public void onStart(Activity activity) {
        for (int i = 0; i < HeSDKBuilder.getInstance().getSdkLibs().length; i++) {
            ChannelAdapterBase channelAdapter = ChannelAdapterFactory.getInstance().getChannelAdapter(HeSDKBuilder.getInstance().getSdkLibs()[i]);
            if (channelAdapter != null) {
                channelAdapter.getBasicAdapter().onStart(activity);
            }
        }
    }

    @Override
    public void onResume(Activity activity) {
        HeLog.d(TAG + " Activity's onResume call ...");
        for (int i = 0; i < HeSDKBuilder.getInstance().getSdkLibs().length; i++) {
            ChannelAdapterBase channelAdapter = ChannelAdapterFactory.getInstance().getChannelAdapter(HeSDKBuilder.getInstance().getSdkLibs()[i]);
            if (channelAdapter != null) {
                channelAdapter.getBasicAdapter().onResume(activity);
            }
        }


        // The background timer service runs only between resume and pause; onPause cancels it
        // after the adapters have paused.
        TimerObserver.getInstance().startBgService();
    }

    @Override
    public void onPause(Activity activity) {
        HeLog.d(TAG + " Activity's onPause call ...");
        for (int i = 0; i < HeSDKBuilder.getInstance().getSdkLibs().length; i++) {
            ChannelAdapterBase channelAdapter = ChannelAdapterFactory.getInstance().getChannelAdapter(HeSDKBuilder.getInstance().getSdkLibs()[i]);
            if (channelAdapter != null) {
                channelAdapter.getBasicAdapter().onPause(activity);
            }
        }
        TimerObserver.getInstance().cancelBgService();
    }

    @Override
    public void onRestart(Activity activity) {
        for (int i = 0; i < HeSDKBuilder.getInstance().getSdkLibs().length; i++) {
            ChannelAdapterBase channelAdapter = ChannelAdapterFactory.getInstance().getChannelAdapter(HeSDKBuilder.getInstance().getSdkLibs()[i]);
            if (channelAdapter != null) {
                channelAdapter.getBasicAdapter().onRestart(activity);
            }
        }
    }

    @Override
    public void onStop(Activity activity) {
        for (int i = 0; i < HeSDKBuilder.getInstance().getSdkLibs().length; i++) {
            ChannelAdapterBase channelAdapter = ChannelAdapterFactory.getInstance().getChannelAdapter(HeSDKBuilder.getInstance().getSdkLibs()[i]);
            if (channelAdapter != null) {
                channelAdapter.getBasicAdapter().onStop(activity);
            }
        }
    }

    @Override
    public void onDestroy(Activity activity) {
        HeLog.d(TAG + " Activity's onDestroy call ...");
        for (int i = 0; i < HeSDKBuilder.getInstance().getSdkLibs().length; i++) {
            ChannelAdapterBase channelAdapter = ChannelAdapterFactory.getInstance().getChannelAdapter(HeSDKBuilder.getInstance().getSdkLibs()[i]);
            if (channelAdapter != null) {
                channelAdapter.getBasicAdapter().onDestroy(activity);
            }
        }
        // Payment helper teardown comes after the adapters' onDestroy and before the network
        // receiver is released.
        HeSDKPayHelper.getInstance().onDestory();
        if (networkReceiver != null) {
            networkReceiver.unRegister(activity);
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        HeLog.d(TAG + " Activity's onActivityResult call ...");
        for (int i = 0; i < HeSDKBuilder.getInstance().getSdkLibs().length; i++) {
            ChannelAdapterBase channelAdapter = ChannelAdapterFactory.getInstance().getChannelAdapter(HeSDKBuilder.getInstance().getSdkLibs()[i]);
            if (channelAdapter != null) {
                channelAdapter.getBasicAdapter().onActivityResult(activity, requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        HeLog.d(TAG + " Activity's onNewIntent call ...");
        // After this, getIntent on the activity returns the new intent, including inside
        // HeSDKPushHelper.getLaunchIntent, instead of the one that launched the activity.
        activity.setIntent(intent);
        for (int i = 0; i < HeSDKBuilder.getInstance().getSdkLibs().length; i++) {
            ChannelAdapterBase channelAdapter = ChannelAdapterFactory.getInstance().getChannelAdapter(HeSDKBuilder.getInstance().getSdkLibs()[i]);
            if (channelAdapter != null) {
                channelAdapter.getBasicAdapter().onNewIntent(activity, intent);
            }
        }
        // The push payload is passed to the game only after every adapter has seen the intent; the
        // push helper ignores it when its switch is off or the extras are empty.
        HeSDKPushHelper.getInstance().getNewIntentData(intent);
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // Permission results go only to HePermissions; the channel adapters are not notified.
        HePermissions.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }

    public void onBackPressed(Activity activity) {
        for (int i = 0; i < HeSDKBuilder.getInstance().getSdkLibs().length; i++) {
            ChannelAdapterBase channelAdapter = ChannelAdapterFactory.getInstance().getChannelAdapter(HeSDKBuilder.getInstance().getSdkLibs()[i]);
            if (channelAdapter != null) {
                channelAdapter.getBasicAdapter().onBackPressed(activity);
            }
        }
    }

    private void registNetChange(final Activity activity) {
        // The callback captures this activity, so when the network comes back later the payment
        // dynamic config is reloaded with the activity from the latest onCreate.
        networkReceiver = new NetworkReceiver(activity, new NetworkReceiver.NetworkCallback() {
            @Override
            public void onAvailable() {
                HeLog.d(TAG + " 当前网络已连接");
                PaymentConfigManager.getInstance().initPaymentDynamicConfig(activity);
            }

            @Override
            public void onLost() {
                HeLog.d(TAG + " 当前网络断开链接");
            }
        });
    }
}
