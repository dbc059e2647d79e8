/*
 * Gathers device and app facts for the data center. The constructor reads the install key once,
 * creating it if needed, along with the ANDROID_ID, the version code and the APK's zip comment,
 * and keeps them for the life of the instance. The other getters read the platform on each call,
 * so locale, time zone or screen values follow the device as it changes. Most of the hardware-ID
 * getters catch failures and return "" instead of throwing.
 */
package com.misarel.gsp.android;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.misarel.gsp.android.config.GspResConfig;
import com.misarel.hei.android.utils.HeLog;
import com.misarel.hei.android.utils.UDIDUtils;

import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipFile;

/**
 * Device and app facts for the data center, read from the Android APIs. The session id is new on
 * each launch; the install key is made on the first launch and kept.
 */
public class GspMetaInfo {
    private static final String TAG = "GspMetaInfo";

    private final Application app;
    private final String sessionUuid = UUID.randomUUID().toString();
    /**
     * Starts at 0, so the first getSeq_id returns 1; incrementAndGet keeps the numbers distinct
     * across threads.
     */
    private final AtomicLong seqId = new AtomicLong();
    private final String installKey;
    private final String udid;
    private final String apkCommentChannelId;
    /**
     * Not final because it is set inside the try; it stays 0 when the version cannot be read.
     */
    private int apkVersion;

    public GspMetaInfo(BasicEnvironment env) {
        app = env.getApplication();
        // A key is created only when none is stored or the stored one is empty. It is written with
        // commit before use, so later launches read the same key; clearing the app's data makes a
        // new one.
        String key = GspLocalStorage.getStringValueByKey(app, GspLocalStorage.KEY.install_key);
        if (TextUtils.isEmpty(key)) {
            key = UUID.randomUUID().toString();
            GspLocalStorage.setStringValueByKey(app, GspLocalStorage.KEY.install_key, key);
        }
        installKey = key;
        // A missing ANDROID_ID becomes "", so getUdid never returns null.
        udid = orEmpty(UDIDUtils.getAndroidId(app));
        try {
            apkVersion = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            HeLog.e(TAG, "Unable to read the version code", e);
        }
        apkCommentChannelId = readApkComment(app);
    }

    public static GspMetaInfo getInstance() {
        return BasicEnvironment.getInstance().getMetaInfo();
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * The comment a channel packer writes into the APK file (its zip comment), "" when none.
     */
    private static String readApkComment(Context context) {
        // sourceDir is the path of the installed APK. The try closes the zip, and any failure to
        // open or read it yields "".
        try (ZipFile apk = new ZipFile(context.getApplicationInfo().sourceDir)) {
            return orEmpty(apk.getComment()).trim();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns "" when there is no telephony service or no operator name.
     */
    public static String getCarrier(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? "" : orEmpty(tm.getNetworkOperatorName());
    }

    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public String getCountry() {
        return Locale.getDefault().getCountry();
    }

    public String getGoogleAid() {
        return UDIDUtils.getGAdId();
    }

    public String getApkCommentPlatform() {
        return GspResConfig.getDcPlatform(app);
    }

    public String getApkCommentSubPlatform() {
        return GspResConfig.getDcSubPlatform(app);
    }

    public String getApkCommentChannelId() {
        return apkCommentChannelId;
    }

    /**
     * Rises by one on each call, starting at 1 on each launch.
     */
    public long getSeq_id() {
        return seqId.incrementAndGet();
    }

    /**
     * Offset of the device's time zone from UTC, in whole hours.
     */
    public int getTimeZone() {
        // getOffset is in milliseconds and includes daylight time at this moment. Integer division
        // drops the minutes toward zero, so UTC+5:30 gives 19,800,000 / 3,600,000 = 5 and UTC-3:30
        // gives -3.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (60 * 60 * 1000);
    }

    public String getBeijingTimeStr() {
        // A new formatter is made on each call, since a SimpleDateFormat must not be shared
        // between threads without locking.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // A fixed offset of eight hours, with no daylight time.
        format.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        return format.format(new Date());
    }

    public String getResolution() {
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Screen diagonal in inches.
     */
    public String getClientsize() {
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        // Pixels divided by dots per inch give inches per side. For example, 1080 / 400 = 2.7 and
        // 2340 / 400 = 5.85, so the diagonal is sqrt(7.29 + 34.2225) ≈ 6.44, shown as "6.4";
        // Locale.US keeps the dot as the decimal sign.
        double width = dm.widthPixels / dm.xdpi;
        double height = dm.heightPixels / dm.ydpi;
        return String.format(Locale.US, "%.1f", Math.sqrt(width * width + height * height));
    }

    public int getApkVersion() {
        return apkVersion;
    }

    public String getSessionUuid() {
        return sessionUuid;
    }

    /**
     * The device's ANDROID_ID.
     */
    public String getUdid() {
        return udid;
    }

    public String getEquipment() {
        return Build.MANUFACTURER;
    }

    public String getMacAddress() {
        try {
            // Null when there is no wlan0 interface; getHardwareAddress can also return null, and
            // both cases end in "".
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            byte[] mac = wlan == null ? null : wlan.getHardwareAddress();
            if (mac != null) {
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    // A colon goes before every byte but the first. %02x prints a negative byte as
                    // its unsigned value, so {0x02, (byte) 0xAB} gives "02:ab".
                    sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            HeLog.e(TAG, "Unable to read the mac address", e);
        }
        return "";
    }

    public String getWifiMac() {
        try {
            WifiManager wifi = (WifiManager) app.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // A null address or any exception yields "".
            return orEmpty(wifi.getConnectionInfo().getMacAddress());
        } catch (Exception e) {
            return "";
        }
    }

    public String getImei() {
        try {
            // getDeviceId throws when the app lacks the needed permission; that exception, like
            // any other, gives "".
            return orEmpty(((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId());
        } catch (Exception e) {
            return "";
        }
    }

    public String getInstallKey() {
        return installKey;
    }

    public String getSerialNumber() {
        try {
            // Build.getSerial exists from API 26 (O) on; earlier releases read the Build.SERIAL
            // field.
            return orEmpty(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Build.getSerial() : Build.SERIAL);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Wall-clock time at which the device booted.
     */
    public long getBootTimeMillis() {
        // Current time minus the time since boot: at 1,000,000 ms with 250,000 ms elapsed, this
        // gives 750,000. Changing the wall clock moves the result.
        return System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

    public String getBrowserUserAgent() {
        return System.getProperty("http.agent", "");
    }

    public boolean isAndroidEmulator() {
        // True when any one of these build markers matches; a device that shows none of them is
        // reported as no emulator.
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || "goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE);
    }
}
