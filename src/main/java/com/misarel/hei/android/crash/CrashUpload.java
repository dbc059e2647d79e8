/*
 * Uploads crash and log files from the LogService report directory. init stores the context and
 * chooses between two pairs of endpoints from an assets config value. uploadCrashFile needs a
 * stored user id. It posts each file with device parameters in the query string and deletes the
 * file after a 2xx reply. logService runs one locked pass on a new thread: it flushes buffered
 * error logs and uploads only on every fourth pass.
 */
package com.misarel.hei.android.crash;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.misarel.hei.android.utils.FileUtils;
import com.misarel.hei.android.utils.HeLog;
import com.misarel.hei.android.utils.HeSharedPreferences;
import com.misarel.hei.android.utils.HttpUtils;
import com.misarel.hei.android.utils.NetworkUtils;
import com.misarel.hei.android.utils.PropertiesUtils;
import com.misarel.hei.android.utils.SysUtils;
import com.misarel.hei.android.utils.UDIDUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * crash日志上传
 */
public class CrashUpload {

    private static final String TAG = "[CrashUpload] ";

    private Context context;

    private String gsp_dc_serverNode;

    private String gsp_dc_platform;

    private static final String CRASH_ROPORT_CN = "http://log-cn.example/crashreport.php";

    private static final String LOG_SERVICE_CN = "http://log-cn.example/logservice.php";

    private static final String CRASH_ROPORT_OVERSEA = "http://log-intl.example/crashreport.php";

    private static final String LOG_SERVICE_OVERSEA = "http://log-intl.example/logservice.php";

    /**
     * These stay empty until init picks a region, so uploads made before init have no host.
     */
    private static String CRASH_ROPORT = "";
    private static String LOG_SERVICE = "";

    private CrashUpload() {

    }

    private static class CrashUploadHolder {
        private static CrashUpload instance = new CrashUpload();
    }

    public static CrashUpload getInstance() {
        return CrashUploadHolder.instance;
    }

    public Context getContext() {
        return context;
    }

    public void init(Context context) {
        this.context = context;
        gsp_dc_serverNode = PropertiesUtils.getInstance().getBasicConfigValueFromAssets(context, "gsp_dc_serverNode");
        gsp_dc_platform = PropertiesUtils.getInstance().getBasicConfigValueFromAssets(context, "gsp_dc_platform");
        // Only the exact value "CN" selects the CN endpoints; any other value selects the overseas
        // pair.
        if (gsp_dc_serverNode.equals("CN")) {
            CRASH_ROPORT = CRASH_ROPORT_CN;
            LOG_SERVICE = LOG_SERVICE_CN;
        } else {
            CRASH_ROPORT = CRASH_ROPORT_OVERSEA;
            LOG_SERVICE = LOG_SERVICE_OVERSEA;
        }
        HeLog.d(TAG + " 当前LogService缓存路径 ： " + CrashConfig.getReportPath());
    }


    /**
     * Rebuilt for every file. Empty values are dropped later when the query string is built.
     */
    private Map<String, String> getUpParams(String uid) {
        Map<String, String> params = new HashMap<>();
        params.put("bundle_name", SysUtils.getPackageName(context));
        params.put("cpuabi", Build.CPU_ABI);
        params.put("ip", NetworkUtils.getIpAddress(context));
        params.put("lang", Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry());
        params.put("udid", UDIDUtils.getAndroidId(context));
        params.put("hardwareModel", SysUtils.getPhoneVersion());
        params.put("osVersion", SysUtils.getOsVersion());
        params.put("platform", gsp_dc_platform);
        params.put("uid", uid);
        params.put("version", SysUtils.getVersionName(context));
        return params;
    }


    /**
     * 上传crash日志
     *
     * @param path
     */
    public void uploadCrashFile(String path) {
        // Without a stored user id nothing is uploaded, and the files stay on disk for a later
        // pass.
        String uId = HeSharedPreferences.getString(context, "he_userId");
        if (TextUtils.isEmpty(uId)) {
            HeLog.d(TAG + " 文件上传缺少必要参数  暂为获取到用户ID");
            return;
        }
        File parentDir = new File(path);
        if (!parentDir.exists()) {
            HeLog.d(TAG + " 上传文件夹不存在");
            return;
        }
        File[] files = parentDir.listFiles();
        if (files == null || files.length == 0) {
            HeLog.d(TAG + " 当前无待上传文件 ");
            return;
        }
        HeLog.d(TAG + "开始上传文件   待上传文件数量 ： " + files.length);
        for (int i = 0; i < files.length; i++) {
            String fileName = files[i].getName();
            String endpoint = CRASH_ROPORT;
            // Native dump files are renamed only in the query, e.g. "a.dmp" becomes
            // "ANDROID_CC_a.dmp.crash", and go to the crash endpoint. ".log" files go to the log
            // service endpoint; every other file keeps its name and uses the crash endpoint.
            if (fileName.endsWith(".dmp")) {
                fileName = "ANDROID_CC_" + fileName + ".crash";
            } else if (fileName.endsWith(".log")) {
                endpoint = LOG_SERVICE;
            } else {
                if (fileName.endsWith(".crash")) {
                }
            }
            StringBuilder url = new StringBuilder();
            boolean isfirst = true;

            for (Map.Entry<String, String> entry : getUpParams(uId).entrySet()) {
                //过滤null，只添加有值的参数
                if (!TextUtils.isEmpty(entry.getValue())) {
                    // The "&" separator goes only between parameters that were actually appended,
                    // so skipped empty values leave no stray separators.
                    if (!isfirst) {
                        url.append("&");
                    }
                    try {
                        url.append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        HeLog.e(TAG,e.getMessage(),e);
                    }
                    isfirst = false;
                }
            }

            // Final form is endpoint?file=<name>&<params>; only the parameter values are
            // URL-encoded, not the file name.
            url = new StringBuilder(endpoint).append("?file=").append(fileName).append("&").append(url);
            HeLog.d(TAG + " 上传文件url ： " + url);
            try {
                byte[] file = FileUtils.readFileToBytes(files[i]);
                if (file != null) {
                    int code = HttpUtils.postBytes(url.toString(), file);
                    // Only a 2xx reply deletes the file; any other status keeps it for a retry on
                    // a later upload.
                    if (code >= 200 && code < 300) {
                        if (files[i].delete()) {
                            HeLog.d(fileName + " 文件已被删除！");
                        } else {
                            HeLog.d(fileName + " 文件删除失败！");
                        }
                    }
                } else {
                    HeLog.d(fileName + " 文件不存在！");
                }
            } catch (Exception e) {
                e.printStackTrace();
                HeLog.e(TAG,e.getMessage(),e);
            }
        }
    }


    /**
     * 启动logservice 服务进行上传、写入缓存
     */
    private static int index = 0;

    public void logService() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // One pass at a time, so two threads don't upload the same files or lose a count.
                synchronized (CrashUpload.class) {
                    HeLog.d(TAG + " startLogService  " + index);
                    try {
                        ErrorLogHelper.getInstance().writeCache();

                        // 每四次调用才上传一次
                        if (index % 4 == 0) {
                            CrashUpload.getInstance().uploadCrashFile(CrashConfig.getReportPath());
                        }

                        index++;
                    } catch (Exception e) {
                        HeLog.e(TAG, e.getMessage(), e);
                    }
                }
            }
        }).start();
    }


}
