/*
 * Installs itself as the process-wide uncaught exception handler. On a crash it writes the thread
 * name and the full cause chain to a timestamped .crash file in the report directory. It then
 * waits two seconds and kills the process. init must run before any crash for this to take effect;
 * it keeps the previous handler. That handler is used only when the throwable is null.
 */
package com.misarel.hei.android.crash;

import com.misarel.hei.android.utils.FileUtils;
import com.misarel.hei.android.utils.HeLog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * 捕获程序异常，做相应日志收集行为
 */
public class CrashHelper implements Thread.UncaughtExceptionHandler {


    private static final String TAG = "[CrashHandler] ";

    private static CrashHelper INSTANCE = new CrashHelper();

    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHelper() {
    }
    private Map<String, String> infos = new HashMap<>();

    public static CrashHelper getInstance() {
        return INSTANCE;
    }

    public void init() {
        // The previous default is saved before replacing it, so it can still be called from
        // uncaughtException.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // With a null throwable and a saved default, the crash goes to the old handler. Every
        // other case, including null with no default, writes the file and ends the process.
        if (!handleException(thread, ex) && mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        } else {
            try {
                //程序退出线程同步机制
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                //nothing to do
            }
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }

    private boolean handleException(Thread thread, Throwable ex) {
        if (ex == null) {
            return false;
        }
        saveCrashInfo2File(thread, ex);
        HeLog.i("程序出错，即将退出。");
        return true;
    }

    /**
     * 保存错误信息到文件中
     *
     * @param ex
     */
    private void saveCrashInfo2File(Thread thread, Throwable ex) {
        StringWriter sw = new StringWriter();
        sw.write(thread.getName() + " crashed" + "\n");
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        // printStackTrace already prints the causes. This loop prints each cause again starting
        // from itself, so nested causes appear more than once in the file.
        Throwable cause = ex.getCause();
        // 循环着把所有的异常信息写入writer中
        while (cause != null) {
            cause.printStackTrace(pw);
            cause = cause.getCause();
        }
        pw.close();
        saveCrashMsg(sw.toString(), "JAVA");
    }

    /**
     * 保存错误信息到文件中
     *
     * @param crashMsg 错误信息
     * @param tag 标识
     */
    public void saveCrashMsg(String crashMsg,String tag) {
        // Flushes buffered error logs to their own file first, so they are written before the
        // process is killed.
        ErrorLogHelper.getInstance().writeCache();
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        // For example, tag "JAVA" gives "ANDROID_JAVA_<unix seconds>.crash"; two crashes in the
        // same second share a name.
        String fileName = "ANDROID_"+tag+"_" + time + ".crash";
        fileName = CrashConfig.getReportPath() + "/" + fileName;
        HeLog.d(TAG + " CrashMsg 将缓存到 ： " + fileName);
        FileUtils.writeFilesToCache(crashMsg, fileName);
    }
}
