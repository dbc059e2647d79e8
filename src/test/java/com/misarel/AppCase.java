package com.misarel;

import com.misarel.host.Host;
import com.misarel.stubs.GameServer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.runner.RunWith;

/** A test that starts the app as a device does, with the game-server stand-in running. */
@RunWith(AppTestRunner.class)
public abstract class AppCase {
    protected Host host;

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
}
