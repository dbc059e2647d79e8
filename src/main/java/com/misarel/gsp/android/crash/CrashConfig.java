/*
 * Keeps a static Context and from it resolves the directory that holds files for crash upload,
 * creating the directory when absent. initConfig must run before getReportPath.
 */
package com.misarel.gsp.android.crash;

import android.content.Context;
import android.os.Environment;

import com.misarel.hei.android.utils.PropertiesUtils;

import java.io.File;

/**
 * 崩溃日志配置信息启动加载配置信息
 */
public class CrashConfig {

    private static Context mContext = null;

    public static void initConfig(Context context) {
        mContext = context;
    }

    /**
     * 获取上传上报的文件路径
     */
    public static String getReportPath(){
        // Test mode is on only when the asset value is exactly "true".
        String isTestMode = PropertiesUtils.getInstance().getBasicConfigValueFromAssets(mContext, "gts_testModule");
        File reportDir;
        File cacheDir = mContext.getCacheDir();
        File sdFileDir;
        if (isTestMode != null && !isTestMode.equals("") && isTestMode.equals("true")) {
            // Test mode uses external storage; otherwise the app cache directory is used.
            sdFileDir = Environment.getExternalStorageDirectory();
        } else {
            sdFileDir = cacheDir;
        }
        //上报地址
        reportDir = new File(sdFileDir, "LogService");
        // The path is returned whether or not mkdirs succeeds.
        if (!reportDir.exists()) {
            reportDir.mkdirs();
        }
        return reportDir.getAbsolutePath();
    }
}
