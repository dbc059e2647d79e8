// Stand-in for the Breakpad native crash reporter: native code cannot run here, so it only keeps (creates)
// the folder where minidumps would be written.
package com.misarel.hei.breakpad;

import com.misarel.hei.android.utils.HeLog;

import java.io.File;

public class BreakpadHelper {

    public static void initBreakpad(String dumpPath) {
        File dumpDir = new File(dumpPath);
        if (!dumpDir.isDirectory() && !dumpDir.mkdirs()) {
            HeLog.e("Breakpad dump folder cannot be made: " + dumpPath);
            return;
        }
        HeLog.d("Breakpad dump folder: " + dumpDir.getAbsolutePath());
    }
}
