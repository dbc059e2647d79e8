/*
 * Buffers error log entries in a static list and writes them to a timestamped .log file in the
 * report directory. The file is written once ten entries build up, or whenever writeCache is
 * called directly, as the crash and upload code do. Both methods are synchronized on the
 * singleton, so adding and flushing don't interleave.
 */
package com.misarel.hei.android.crash;

import android.util.Log;

import com.misarel.hei.android.utils.FileUtils;
import com.misarel.hei.android.utils.HeLog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorLogHelper {

    private static final String TAG = "[ErrorLogHelper] ";

    private static ArrayList<StringBuffer> arrayList = new ArrayList<>();

    private static class ErrorLogHolder {
        private static ErrorLogHelper instance = new ErrorLogHelper();
    }

    private ErrorLogHelper() {
    }

    public static ErrorLogHelper getInstance() {
        return ErrorLogHelper.ErrorLogHolder.instance;
    }

    public void saveErrorLog(String content, Throwable e) {

        String str = "";

        if (e != null) {
            // A null throwable gives an empty stack trace, not a missing field.
            str = Log.getStackTraceString(e);
        }

        saveErrorLog(content, str, "java");
    }

    public synchronized void saveErrorLog(String content, String stackTrace, String tag) {

        JSONObject o = new JSONObject();

        try {
            o.put("content", content);
            o.put("stacktrace", stackTrace);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringBuffer st = new StringBuffer();
        // Entry format is "<unix seconds> [tag|ERROR]:{json}", with content and stacktrace in the
        // JSON object.
        st.append(System.currentTimeMillis() / 1000).append(" [" + tag + "|ERROR]:").append(o.toString());
        HeLog.d(TAG + " 当前body信息：" + st.toString());
        // Character.MIN_VALUE is the NUL character, which marks the end of each entry once entries
        // are joined into one file.
        StringBuffer result = new StringBuffer().append(st.toString()).append(Character.MIN_VALUE);
        arrayList.add(result);

        // The flush happens on the tenth buffered entry, when the size reaches 10.
        if (arrayList.size() > 9) {
            writeCache();
        }
    }

    public synchronized void writeCache() {

        if (arrayList == null || arrayList.size() == 0) {
            HeLog.d(TAG + " 内存中暂无 errorLog");
            return;
        }

        String time = String.valueOf(System.currentTimeMillis() / 1000);
        String fileName = time + ".log";

        HeLog.d(TAG + " fileName：" + fileName);

        fileName = CrashConfig.getReportPath() + "/" + fileName;

        StringBuffer bodySb = new StringBuffer();

        for (int i = 0; i < arrayList.size(); i++) {
            bodySb.append(arrayList.get(i));
        }

        // The buffer is cleared before the write, so entries are dropped from memory even if
        // writing the file fails.
        arrayList.clear();

        FileUtils.writeFilesToCache(bodySb.toString(), fileName);

    }
}
