package com.misarel.account;

import com.misarel.AppCase;
import com.misarel.host.Host;
import com.misarel.stubs.GameServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Account tests: wait for the game's callbacks, and can put a probe on the user center's address. */
public abstract class UserCenterCase extends AppCase {
    /** The api/ requests the probe got, by path. */
    protected final List<String> probed = new CopyOnWriteArrayList<>();
    private HttpServer probe;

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

    /** Stops the probe and starts the game-server stand-in again. */
    @After
    public void standInBack() {
        if (probe != null) {
            probe.stop(0);
            probe = null;
            GameServer.start();
        }
    }

    /** Lets the looper and the request threads run until the game got that callback (5 s at most). */
    protected static String await(String method) throws InterruptedException {
        for (int i = 0; i < 100 && lastCall(method) == null; i++) {
            Host.settle(50);
        }
        return lastCall(method);
    }
}
