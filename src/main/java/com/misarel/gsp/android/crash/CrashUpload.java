/*
 * Periodically uploads crash and log files. init picks the CN or oversea endpoints by the DC
 * server node and starts a Handler loop. Every 30 seconds the loop starts a thread that flushes
 * ErrorLogHelper's cache; every fourth pass also uploads each file in CrashConfig's report
 * directory with device and user query parameters, deleting each file that gets a 2xx response.
 */
package com.misarel.gsp.android.crash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.misarel.gsp.android.GspMetaHive;
import com.misarel.gsp.android.GspMetaInfo;
import com.misarel.gsp.android.config.GspResConfig;
import com.misarel.gsp.android.dc.model.DcServerNode;
import com.misarel.hei.android.utils.FileUtils;
import com.misarel.hei.android.crash.ErrorLogHelper;
import com.misarel.hei.android.utils.HeLog;
import com.misarel.hei.android.utils.HttpUtils;
import com.misarel.hei.android.utils.NetworkUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CrashUpload {
    private static final String TAG = "CrashUpload";

    private static final String CRASH_ROPORT_CN = "https://crashlog-cn.example/crashreport.php";
    private static final String CRASH_ROPORT_OVERSEA = "https://crashlog-global.example/crashreport.php";
    /**
     * Empty until init picks an endpoint; the same holds for LOG_SERVICE.
     */
    private static String CRASH_ROPORT = "";

    private static final String LOG_SERVICE_CN = "https://crashlog-cn.example/logservice.php";
    private static final String LOG_SERVICE_OVERSEA = "https://crashlog-global.example/logservice.php";
    private static String LOG_SERVICE = "";

    /**
     * 1*30*1000 = 30000 ms between passes.
     */
    private static int logInterval = 1*30*1000;  //30秒

    private static Handler handler;
    /**
     * Counts passes under the class lock. Uploads happen when index % 4 == 0, that is on passes 0,
     * 4, 8 and so on: at start, then about every 120 s.
     */
    private static int index = 0;

    /**
     * An instance field on the singleton, so init's work happens once per process.
     */
    private boolean hasInit = false;

    private Context context;

    private CrashUpload() {
    }

    public static CrashUpload getInstance() {
        return CrashUploadHolder.instance;
    }

    private static class CrashUploadHolder {
        private static CrashUpload instance = new CrashUpload();
    }

    /**
     * 该方法调用前需要调用 CrashConfig 中的方法进行初始化
     */
    public void init(Context context) {
        // Assigned before the guard, so a repeated init still replaces the context used for
        // parameters.
        this.context = context;
        //防止多次初始化
        if (hasInit) {
            HeLog.d("CrashUpload 只需要初始化一次");
            return;
        }
        hasInit = true;
        // Any node other than CN uses the oversea endpoints.
        if (GspResConfig.getDcServerNode(context) == DcServerNode.CN) {
            CRASH_ROPORT = CRASH_ROPORT_CN;
            LOG_SERVICE = LOG_SERVICE_CN;
        }else {
            CRASH_ROPORT = CRASH_ROPORT_OVERSEA;
            LOG_SERVICE = LOG_SERVICE_OVERSEA;
        }
        startLogService();
    }

    private Map<String, String> getUpParams() {
        // The device id falls back in order: getGoogleAid, then IMEI only on the CN node, then the
        // Android id.
        String udid = GspMetaInfo.getInstance().getGoogleAid();

        if (GspResConfig.getDcServerNode(context) == DcServerNode.CN && TextUtils.isEmpty(udid)) {
            udid = getImei(context);
        }
        if (TextUtils.isEmpty(udid)) {
            udid = getAndroidIdFromSystem(context);
        }
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("bundle_name", getPackageInfo(context).packageName);
        paramsMap.put("cpuabi", Build.CPU_ABI);
        paramsMap.put("ip", NetworkUtils.getIpAddress(context));
        paramsMap.put("lang", Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry());
        paramsMap.put("udid", udid);
        paramsMap.put("hardwareModel", Build.MODEL);
        paramsMap.put("osVersion", Build.VERSION.RELEASE);
        paramsMap.put("platform", GspResConfig.getDcPlatform(context));
        paramsMap.put("uid", GspMetaHive.getInstance().getGameUserId());
        paramsMap.put("version", getPackageInfo(context).versionName);
        return paramsMap;
    }

    /**
     * 上传目录中的全部文件
     */
    public void uploadCrashFile(String uploadUrl) {
        File path = new File(uploadUrl);

        if (!path.exists()) {
            HeLog.d("CrashUpload 上传文件夹不存在");
            return;
        }

        File[] flist = path.listFiles();
        HeLog.d("CrashUpload开始上传文件   待上传文件数量 ： "+flist.length);

        for (int i = 0; i < flist.length; i++) {
            String fileName = flist[i].getName();
            // A .dmp file is renamed, e.g. "abc.dmp" becomes "ANDROID_CC_abc.dmp.crash", and goes
            // to the crash endpoint. A .log file goes to the log service. A .crash file and any
            // other file go to the crash endpoint under their own name.
            String url = CRASH_ROPORT;
            if (fileName.endsWith(".dmp")) {
                fileName = "ANDROID_CC_" + fileName + ".crash";
            }else if (fileName.endsWith(".log")) {
                url = LOG_SERVICE;
            }else if (fileName.endsWith(".crash")) {
            }
            StringBuilder sb = new StringBuilder();
            boolean isFirst = true;
            // Parameters are rebuilt for each file; HashMap iteration gives no fixed order.
            for (Map.Entry<String, String> entry: getUpParams().entrySet()) {
                if (!isFirst) {
                    sb.append("&");
                }
                try {
                    sb.append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    HeLog.e(TAG, e.getMessage(), e);
                }
                isFirst = false;

            }
            String upUrl = url + "?file="+fileName+"&"+sb.toString();
            HeLog.d("CrashUpload 上传文件url ： " + upUrl);

            int status = 0;
            try {
                status = HttpUtils.postBytes(upUrl, FileUtils.readFileToBytes(flist[i]));
                // Only a 2xx status deletes the file; other statuses and exceptions leave it for a
                // later pass, and the loop continues with the next file.
                if (status >= 200 && status < 300) {
                    //上传成功后删除改文件
                    boolean result = flist[i].delete();
                    if (result) {
                        HeLog.d(fileName + " 文件已被删除！");
                    }
                    else {
                        HeLog.d(fileName + " 文件删除失败！");
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                HeLog.e(TAG, e.getMessage(), e);
            }
        }

    }

    private String getImei(Context context) {
        String imei="";
        try {
            // On any exception, such as a missing permission, it returns "", and the Android id
            // fallback then applies.
            imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        }catch (Exception e) {
            HeLog.e(TAG, e.getMessage(), e);
        }
        return imei;
    }

    /** 获取包信息*/
    private PackageInfo getPackageInfo(Context context) {
        PackageInfo packageInfo = null;
        try {
            // Returns null if the lookup throws.
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {

        }
        return packageInfo;
    }

    private String getAndroidIdFromSystem(Context context) {
        return Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Runs one pass at once, then schedules the repeating runnable. The no-argument Handler binds
     * to the calling thread's Looper, so init must run on a thread that has one.
     */
    private void startLogService() {
        logService();
        if (handler == null) {
            handler = new Handler();
        }
        handler.postDelayed(runnable, logInterval);
    }


    /**
     * Removes only the pending callback; a pass whose thread already started still finishes.
     */
    public void cancelLogService() {
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
    }

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Reposts before starting work, so the 30 s cadence does not depend on how long a pass
            // takes; each pass runs on its own thread, away from the Handler's thread.
            handler.postDelayed(this, logInterval);
            logService();
        }
    };

    private void logService() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // One pass at a time, so a slow upload and the next tick don't post the same files or lose a count.
                synchronized (CrashUpload.class) {
                    //搜集日志缓存中的日志信息
                    HeLog.d("CrashUpload startLogService  " + index);

                    try {
                        // The cache is flushed every pass, while uploads happen only every fourth
                        // pass.
                        ErrorLogHelper.getInstance().writeCache();
                        if (index % 4 == 0) {
                            //遍历目录中的文件进行上传
                            getInstance().uploadCrashFile(CrashConfig.getReportPath());
                        }
                        index++;
                    } catch (Exception e) {
                        HeLog.e(TAG ,e.getMessage(), e);
                    }
                }
            }
        }).start();

    }

}
