/*
 * Returns a "LogService" directory inside the app cache dir, creating it if needed; requires
 * CrashUpload.init first.
 */
package com.misarel.hei.android.crash;

import java.io.File;

public class CrashConfig {
    public static String getReportPath() {

        File file = new File(CrashUpload.getInstance().getContext().getCacheDir(), "LogService");
        if (!file.exists()) file.mkdirs();
        return file.getAbsolutePath();
    }

}
