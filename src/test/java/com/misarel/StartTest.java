package com.misarel;

import static org.junit.Assert.assertEquals;

import com.misarel.hei.common.SdkClient;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;

public class StartTest extends AppCase {
    @Test
    public void startsTheGameAndAnswersExit() throws Exception {
        assertEquals(UnityPlayerActivity.class, host.game.get().getClass());
        SdkClient.exit();
        host.settle(200);
        assertEquals("SdkCallback.onExit(0, true)", lastCall("onExit"));
    }
}
