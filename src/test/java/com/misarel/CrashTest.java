/*
 * Tests crash and error-log handling through the public SdkClient calls and a real uncaught
 * exception, reading the files in CrashConfig.getReportPath and the uploads GameServer records.
 * NoExit replaces the JVM's exit with an exception and keeps the status, so the crash handler can
 * run to its end inside the test. The upload test drives the SDK's 30 s timer by moving the main
 * looper's clock forward, then waits for the upload thread it starts.
 */
package com.misarel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Process;

import com.misarel.cupid.core.Core;
import com.misarel.cupid.core.DefaultExceptionHandler;
import com.misarel.hei.android.crash.CrashConfig;
import com.misarel.hei.common.SdkClient;
import com.misarel.host.Host;
import com.misarel.stubs.GameServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.Arrays;

/** Crash and error-log files, and their upload. */
public class CrashTest extends AppCase {

    /** Keeps the test JVM alive: System.exit throws instead, and the status is kept. */
    private static final class NoExit extends SecurityManager {
        /**
         * Boxed, so null means the handler never called exit.
         */
        Integer status;

        /**
         * Every other permission is allowed, so installing this manager blocks nothing but exit.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            // The status is kept before the throw; the SecurityException is what stops the exit.
            this.status = status;
            throw new SecurityException("exit " + status);
        }
    }

    private static String[] reports(String prefix, String suffix) {
        // An empty prefix or suffix matches every name, so reports("", "") lists the whole
        // directory; File.list returns null when the directory does not exist.
        String[] names = new File(CrashConfig.getReportPath()).list((d, n) -> n.startsWith(prefix) && n.endsWith(suffix));
        // Sorted so index 0 is the same file on every run.
        Arrays.sort(names);
        return names;
    }

    private static String read(String dir, String name) throws IOException {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    /** The 30 s timer of the game in front runs once, and the upload thread it starts ends. */
    private static void timerRun() throws InterruptedException {
        // Moving the looper's clock by 30 s fires the timer's posted task exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Host.settle(500);
    }

    @Test
    public void uncaughtExceptionWritesTheCrashFileAfterPendingLogs() throws Exception {
        // This ERROR log is left buffered; the crash handler must write it to a .log file before
        // the crash file, as the last assertion checks.
        SdkClient.saveLogInfo("pending", "at Game.tick", "ERROR");
        NoExit noExit = new NoExit();
        System.setSecurityManager(noExit);
        try {
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("boom", new IOException("disk gone"));
            }, "worker-7");
            thread.start();
            // Waits at most 10 s for the handler to finish.
            thread.join(10000);
        } finally {
            // Removed in finally so a failing assertion does not leave exit blocked for later
            // tests.
            System.setSecurityManager(null);
        }
        assertEquals(Integer.valueOf(1), noExit.status);
        // The handler kills its own process as well as calling exit with status 1.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        String[] crashes = reports("ANDROID_JAVA_", ".crash");
        assertEquals(1, crashes.length);
        String text = read(CrashConfig.getReportPath(), crashes[0]);
        assertTrue(text.startsWith("worker-7 crashed\njava.lang.IllegalStateException: boom"));
        assertTrue(text.contains("Caused by: java.io.IOException: disk gone"));
        assertTrue(read(CrashConfig.getReportPath(), reports("", ".log")[0]).contains("\"content\":\"pending\""));
    }

    @Test
    public void saveCrashInfoWritesTheGamesCrash() throws Exception {
        // The type "lua" gives the ANDROID_LUA_ prefix, and the file is the message, "\nstack
        // traceback:\n", then the stack.
        SdkClient.saveCrashInfo("boom", "at Game.update", "lua");
        String[] crashes = reports("ANDROID_LUA_", ".crash");
        assertEquals(1, crashes.length);
        assertEquals("boom\nstack traceback:\nat Game.update", read(CrashConfig.getReportPath(), crashes[0]));
    }

    @Test
    public void errorLogsAreBufferedUntilTheTenth() throws Exception {
        // Nine ERROR logs stay in memory, and no .log file exists yet.
        for (int i = 1; i < 10; i++) {
            SdkClient.saveLogInfo("m" + i, "s" + i, "ERROR");
        }
        assertEquals(0, reports("", ".log").length);
        SdkClient.saveLogInfo("m10", "s10", "ERROR");
        String[] logs = reports("", ".log");
        assertEquals(1, logs.length);
        // Entries are split on NUL; each is a timestamp, "[error|ERROR]:" and the JSON of content
        // and stacktrace.
        String[] entries = read(CrashConfig.getReportPath(), logs[0]).split("\0");
        assertEquals(10, entries.length);
        assertTrue(entries[9].matches("\\d+ \\[error\\|ERROR\\]:\\{\"content\":\"m10\",\"stacktrace\":\"s10\"\\}"));
    }

    @Test
    public void timerUploadsOnTheFirstAndEveryFourthRunAndDeletesOnlyWhatTheServerTook() throws Exception {
        // This uid is sent as the uid query parameter of each upload.
        SdkClient.setGameUserIdForGSP("u1", "s1");
        SdkClient.saveCrashInfo("boom", "at Game.update", "lua");
        String crash = reports("ANDROID_LUA_", ".crash")[0];
        // An empty .dmp in the report directory is uploaded under the name ANDROID_CC_x.dmp.crash.
        new File(CrashConfig.getReportPath(), "x.dmp").createNewFile();
        // The count is taken first because uploads from earlier tests can already be in the list.
        int before = GameServer.start().getUploads().size();
        timerRun();
        java.util.List<GameServer.Upload> uploads = GameServer.start().getUploads();
        assertEquals(before + 2, uploads.size());
        for (GameServer.Upload up : uploads.subList(before, uploads.size())) {
            assertEquals("/crashreport.php", up.path());
            assertEquals("u1", up.query().get("uid"));
            assertEquals("googleplay", up.query().get("platform"));
        }
        assertTrue(uploads.stream().anyMatch(up -> crash.equals(up.query().get("file"))));
        assertTrue(uploads.stream().anyMatch(up -> "ANDROID_CC_x.dmp.crash".equals(up.query().get("file"))));
        // Once the server has taken both files, none is left in the report directory.
        assertArrayEquals(new String[0], reports("", ""));

        // Runs 2, 3 and 4 upload nothing, so the new crash is kept and the upload count stays at
        // before + 2.
        SdkClient.saveCrashInfo("again", "at Game.update", "lua");
        timerRun();
        timerRun();
        timerRun();
        assertEquals(1, reports("ANDROID_LUA_", ".crash").length);
        assertEquals(before + 2, GameServer.start().getUploads().size());
        GameServer.start().stop();
        try {
            // Run 5 is an upload run, but with the server stopped the file is not taken and so is
            // kept.
            timerRun();
            assertEquals(1, reports("ANDROID_LUA_", ".crash").length);
        } finally {
            GameServer.start();
        }
    }

    @Test
    public void cupidDefaultExceptionHandlerWritesItsCrashFile() throws Exception {
        NoExit noExit = new NoExit();
        System.setSecurityManager(noExit);
        try {
            // exit throws through NoExit; the catch takes the place of the process ending.
            new DefaultExceptionHandler(host.app).uncaughtException(Thread.currentThread(), new RuntimeException("cupid boom"));
        } catch (SecurityException exited) {
            // the process would end here
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals(Integer.valueOf(1), noExit.status);
        // This handler writes to Core's files directory under Crash, not to CrashConfig's report
        // path.
        String dir = Core.GetFilesDir() + "/Crash";
        String[] crashes = new File(dir).list();
        assertEquals(1, crashes.length);
        // The name is ANDROID_JAVA_ followed by digits only.
        assertTrue(crashes[0].matches("ANDROID_JAVA_\\d+\\.crash"));
        String text = read(dir, crashes[0]);
        assertTrue(text.startsWith(Thread.currentThread().getName() + " crashed\njava.lang.RuntimeException: cupid boom"));
    }
}
