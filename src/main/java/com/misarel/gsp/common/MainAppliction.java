/*
 * Runs the app's start-up sequence. It first turns on debug logging when the gts_testModule asset
 * setting is exactly "true". It then sets up crash configuration, native crash capture and the
 * crash helper, creates the GSP environment, and finally calls an optional device-id initialiser.
 * Crash handling is in place before the SDK starts. Failing to create the environment ends the
 * process. A missing schema asset or a missing device-id class is only logged.
 */
package com.misarel.gsp.common;

import android.app.Application;
import android.text.TextUtils;

import com.misarel.gsp.android.BasicEnvironment;
import com.misarel.gsp.android.GspEnvironment;
import com.misarel.gsp.android.config.GspResConfig;
import com.misarel.gsp.android.crash.CrashConfig;
import com.misarel.gsp.android.crash.CrashHelper;
import com.misarel.gsp.android.dc.GspDcAgent;
import com.misarel.gsp.android.dc.model.DcServerNode;
import com.misarel.gsp.android.exception.GspException;
import com.misarel.gsp.android.utils.HeLog;
import com.misarel.gsp.android.utils.PropertiesUtils;
import com.misarel.gsp.breakpad.BreakpadHelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MainAppliction extends Application {
    private static final String TAG = "MainApplication";

    @Override
    public void onCreate() {
        super.onCreate();
        String isDebug = PropertiesUtils.getInstance().getBasicConfigValueFromAssets(this, "gts_testModule");
        // A missing, empty or differently cased value leaves the logging defaults unchanged.
        if (!TextUtils.isEmpty(isDebug) && isDebug.equals("true")) {
            HeLog.setDebugMode(true);
            HeLog.setOnLog(true);
            HeLog.d("开启debug 日志模式");
        }
        CrashConfig.initConfig(this);
        // The report path comes from CrashConfig, so initConfig must run before this.
        BreakpadHelper.initBreakpad(CrashConfig.getReportPath());
        CrashHelper.getInstance().init();
        initGSPSDK();
        initMiit(this);
    }

    /**
     * Runs only for the CN server node. The method is looked up by name and invoked as a static
     * initMiit(Application). If the class or method is absent, or the call throws, the error is
     * logged and start-up goes on.
     */
    private void initMiit(Application application) {
        DcServerNode serverNode = GspResConfig.getDcServerNode(BasicEnvironment.getInstance().getApplication());
        if (serverNode == DcServerNode.CN) {
            try {
                HeLog.d("MainAppliction initMiit");
                Class<?> clazz = Class.forName("com.misarel.gsp.android.DeviceIdHelper");
                Method method = clazz.getMethod("initMiit", Application.class);
                method.invoke(null, application);
            } catch (ClassNotFoundException e) {
                HeLog.e(TAG, e.getMessage(), e);
            } catch (NoSuchMethodException e) {
                HeLog.e(TAG, e.getMessage(), e);
            } catch (IllegalAccessException e) {
                HeLog.e(TAG, e.getMessage(), e);
            } catch (InvocationTargetException e) {
                HeLog.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * 初始化gsp sdk
     */
    private void initGSPSDK() {
        try {
            // A GspException here ends the process with status 1. A failure to read the schema
            // asset is only logged, and the created environment is kept.
            GspEnvironment.create(this);
            try {
                String metaContent = extractAssetsToString("schema_meta_info");
                GspDcAgent.getInstance().updateSchemaContentString(metaContent);
            } catch (IOException e) {
                HeLog.e(TAG, "Unable to read gts_schema_meta_info", e);
            }
        } catch (GspException ge) {
            HeLog.e(TAG, "Unable to init Gsp Environment", ge);
            System.exit(1);
        }
    }

    /**
     * Sizes the buffer from available(), fills it with one read call, and decodes the bytes as
     * UTF-8.
     */
    private String extractAssetsToString(String assetsName)
            throws IOException {
        InputStream stream = this.getAssets().open(assetsName);
        byte[] buffer = new byte[stream.available()];
        stream.read(buffer);
        stream.close();
        return new String(buffer, "utf-8");
    }

}
