/*
 * Runs SDK start-up only in the app's main process: attachBaseContext and onCreate both compare
 * the current process name with the package name and skip their work in any other process. In the
 * main process, onCreate loads configuration through HeSDKBuilder, then sets up crash upload,
 * native breakpad reporting into CrashConfig's report path and the crash helper, then device-id
 * setup chosen by server node, and last notifies HeSDKCoreHelper. Because it extends
 * MultiDexApplication, super.attachBaseContext installs the secondary dex files before the helper
 * is called.
 */
package com.misarel.hei.android;

import android.app.Application;
import android.content.Context;

import com.misarel.gsp.android.dc.model.DcServerNode;
import com.misarel.hei.android.crash.CrashConfig;
import com.misarel.hei.android.crash.CrashHelper;
import com.misarel.hei.android.crash.CrashUpload;
import com.misarel.hei.android.helper.HeSDKCoreHelper;
import com.misarel.hei.android.utils.HeLog;
import com.misarel.hei.android.utils.SysUtils;
import com.misarel.hei.android.utils.UDIDUtils;
import com.misarel.hei.breakpad.BreakpadHelper;
import androidx.multidex.MultiDexApplication;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class HeSDKApplication extends MultiDexApplication {
    private static final String TAG = "[HeSDKApplication] ";

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        String processName = SysUtils.getProcessName(this, android.os.Process.myPid());
        if (this.getPackageName().equals(processName)) {
            HeSDKCoreHelper.getInstance().attachBaseContextApplication(this, base);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        String processName = SysUtils.getProcessName(this, android.os.Process.myPid());
        if (this.getPackageName().equals(processName)) {
            // Must run first, because initMiit reads the server node from the builder and only
            // create fills it in.
            HeSDKBuilder.getInstance().create(this);
            CrashUpload.getInstance().init(this);
            BreakpadHelper.initBreakpad(CrashConfig.getReportPath());
            CrashHelper.getInstance().init();
            initMiit(this);
            HeSDKCoreHelper.getInstance().onCreateApplication(this);
        }
    }
    /**
     * CN 节点通过反射初始化 DeviceIdHelper.initMiit，其他节点在后台线程获取 Google 广告 ID
     * */
    private void initMiit(Application application) {
        // A missing gsp_dc_serverNode, or one that is not exactly a constant name, is not CN.
        if (DcServerNode.CN.name().equals(HeSDKBuilder.getInstance().getServerNode())) {
            try {
                HeLog.d(TAG + "initMiit");
                // The class is loaded by name so builds without it still start; each reflection
                // failure below is only logged, and start-up continues.
                Class<?> aClass = Class.forName("com.misarel.hei.android.DeviceIdHelper");
                Method initMiit = aClass.getMethod("initMiit", Application.class);
                // The target is null because the method is invoked as a static method.
                initMiit.invoke(null, application);
            } catch (ClassNotFoundException e) {
                HeLog.d(TAG + e.getMessage());
            } catch (NoSuchMethodException e) {
                HeLog.d(TAG + e.getMessage());
            } catch (IllegalAccessException e) {
                HeLog.d(TAG + e.getMessage());
            } catch (InvocationTargetException e) {
                HeLog.d(TAG + e.getMessage());
            }
        } else {
            UDIDUtils.getGAdIdInThread(application);
        }
    }
}
