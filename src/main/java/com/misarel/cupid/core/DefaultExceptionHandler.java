/*
 * Turns an uncaught exception into a report made of the thread name and stack trace, logs it,
 * saves it as a file under a Crash folder in Core's files directory, then ends the process. The
 * file location comes from Core.GetFilesDir, so Core.Init must have run.
 */
package com.misarel.cupid.core;

import android.content.Context;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler
{
    Context context;

    public DefaultExceptionHandler(Context context) {
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        StringWriter contents = new StringWriter();

        contents.write(thread.getName());
        contents.write(" crashed\n");
        throwable.printStackTrace(new PrintWriter(contents));

        final String crashReport =
                contents.toString();

        Log.e(Core.TAG, crashReport);

        contents = new StringWriter();

        contents.write(Core.GetFilesDir());
        contents.write("/Crash/");
        contents.write("ANDROID_JAVA_");
        // The name uses whole seconds since the epoch, so a time of 1234 s gives
        // ANDROID_JAVA_1234.crash.
        contents.write(Long.toString(System.currentTimeMillis() / 1000));
        contents.write(".crash");
        final String outputName = contents.toString();

        try {
            FileUtils.makeDirs(outputName);
            FileUtils.writeFile(outputName, crashReport);

            Log.i(Core.TAG, "DefaultExceptionHandler.uncaughtException: Write crash file: " + outputName);
        } catch (Exception e) {
            Log.e(Core.TAG, "DefaultExceptionHandler.uncaughtException: Write crash file error: ", e);
        }

        // Status 1 ends the process here.
        System.exit(1);
    }
}
