package com.misarel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.misarel.host.Host;
import com.misarel.stubs.GameServer;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** A test that starts the app as a device does, with the game-server stand-in running. */
@RunWith(AppTestRunner.class)
public abstract class AppCase {
    protected Host host;
    /** The api/ requests the probe got, by path. */
    protected final List<String> probed = new CopyOnWriteArrayList<>();
    private HttpServer probe;

    @Before
    public void startApp() throws Exception {
        GameServer.start();
        UnityPlayerActivity.CALLS.clear();
        host = new Host().boot();
    }

    /** The last SdkCallback call of that method the game got, or null. */
    protected static String lastCall(String method) {
        String found = null;
        for (String call : UnityPlayerActivity.CALLS) {
            if (call.startsWith("SdkCallback." + method + "(")) {
                found = call;
            }
        }
        return found;
    }

    /** Lets real threads and the main looper run until the condition holds (at most 5 s); the looper's clock stays. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits until the game got that callback (5 s at most) and returns it. */
    protected static String await(String method) throws InterruptedException {
        await(() -> lastCall(method) != null);
        return lastCall(method);
    }

    /** Stops the game-server stand-in; a probe takes its address, keeps each api/ path and answers every request with json. */
    protected void probeAnswers(String json) throws IOException {
        GameServer.start().stop();
        byte[] answer = json.getBytes(StandardCharsets.UTF_8);
        probe = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        probe.createContext("/", ex -> {
            if (ex.getRequestURI().getPath().contains("api/")) {
                probed.add(ex.getRequestURI().getPath());
            }
            ex.getRequestBody().readAllBytes();
            ex.sendResponseHeaders(200, answer.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(answer);
            }
        });
        probe.start();
    }

    /** Stops the probe, if any, and has the game-server stand-in running again. */
    @After
    public void standInBack() {
        if (probe != null) {
            probe.stop(0);
            probe = null;
        }
        GameServer.start();
    }
}
