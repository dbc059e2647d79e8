package com.misarel.hei.android.utils;

import android.content.Context;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class UDIDUtils {
    private static final String TAG = "[UDIDUtils] ";
    private static volatile String gAdId = "";

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Fetches the Google advertising id off the main thread and keeps it for getGAdId.
     */
    public static void getGAdIdInThread(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                    if (id != null) {
                        gAdId = id;
                    }
                    HeLog.d(TAG + "google ad id : " + gAdId);
                } catch (Exception e) {
                    HeLog.e(TAG, "Unable to get the google ad id", e);
                }
            }
        }).start();
    }

    /**
     * The advertising id kept by getGAdIdInThread, "" until it has arrived.
     */
    public static String getGAdId() {
        return gAdId;
    }
}
