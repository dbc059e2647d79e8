/*
 * Checks that dc events reach GameServer's data-center endpoint with the fields the SDK adds to
 * each one, that game_start marks the first launch apart from later ones, and that events kept
 * while the server is down survive in the on-disk queue and are sent once it answers. received
 * reads every event the server decoded and keeps those of one type from the current launch.
 */
package com.misarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.misarel.gsp.android.GspMetaInfo;
import com.misarel.gsp.android.dc.DataQueue;
import com.misarel.gsp.android.dc.GspDcAgent;
import com.misarel.hei.android.utils.UDIDUtils;
import com.misarel.hei.common.SdkClient;
import com.misarel.host.Host;
import com.misarel.stubs.GameServer;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Dc events reach the data-center stand-in with their common fields. */
public class DcTest extends AppCase {

    /** The events of this launch (its dc session) of that type the stand-in decoded. */
    private static List<JSONObject> received(String acType) {
        // Events are matched on both _ac_type and the current dcsession_id, so events from earlier
        // launches in the same JVM are left out.
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject e : GameServer.start().getDcEvents()) {
            if (e.optString("_ac_type").equals(acType)
                    && e.optString("dcsession_id").equals(GspMetaInfo.getInstance().getSessionUuid())) {
                found.add(e);
            }
        }
        return found;
    }

    @Test
    public void customEventReachesTheServerWithItsCommonFields() throws Exception {
        // Sent before any user id is set, so this event carries _user_id "0".
        SdkClient.dc("custom_event", "{\"k\":\"v\",\"n\":\"2\"}");
        Host.settle(300);
        // Events after this carry u1 as _user_id and s1 as keyword_server.
        SdkClient.setGameUserIdForGSP("u1", "s1");
        SdkClient.dc("custom_event", null);
        Host.settle(300);

        List<JSONObject> events = received("custom_event");
        assertEquals("each event is sent once: a sent batch leaves the queue", 2, events.size());
        JSONObject first = events.get(0);
        assertEquals("v", first.getString("k"));
        assertEquals("2", first.getString("n"));
        // Each event also carries these fixed fields from the SDK, next to the game's k and n.
        assertEquals("1.0", first.getString("_schema_cver"));
        assertEquals("dc10001", first.getString("_uniq_key"));
        assertEquals("0", first.getString("_user_id"));
        assertEquals("googleplay", first.getString("platform"));
        assertEquals("en_US", first.getString("lang"));
        assertEquals("1", first.getString("gameversion"));
        assertEquals(UDIDUtils.getGAdId(), first.getString("google_aid"));
        assertFalse(first.getString("google_aid").isEmpty());
        assertTrue(first.getString("clientpixel").matches("\\d+x\\d+"));
        assertTrue(first.getString("client_time").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        JSONObject second = events.get(1);
        assertEquals("u1", second.getString("_user_id"));
        assertEquals("s1", second.getString("keyword_server"));
        assertFalse(second.has("k"));
        // seq_id grows from one event to the next.
        assertTrue(second.getLong("seq_id") > first.getLong("seq_id"));

        Map<String, String> untyped = new HashMap<>(); // no _ac_type: only logged, the event still goes
        // The call fills the common fields into the map passed in, so platform can be read back
        // from it.
        assertEquals("success", GspDcAgent.getInstance().dc(untyped, null));
        assertEquals("googleplay", untyped.get("platform"));
    }

    @Test
    public void gameStartIsCategory11OnTheFirstLaunchThen2() throws Exception {
        // The app's first launch reports category 11.
        assertEquals("11", received("game_start").get(0).getString("category"));

        // Starting the launch activity again counts as a later launch: category 2, with the
        // install_key unchanged.
        Host.start(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
        Host.settle(300);
        List<JSONObject> starts = received("game_start");
        assertEquals(2, starts.size());
        assertEquals("2", starts.get(1).getString("category"));
        assertEquals(starts.get(0).getString("install_key"), starts.get(1).getString("install_key"));
    }

    @Test
    public void eventsStayQueuedWhileTheServerIsDownAndGoWhenItAnswers() throws Exception {
        // With the server stopped, sending fails and the event stays queued.
        GameServer.start().stop();
        try {
            SdkClient.dc("custom_event", "{\"k\":\"offline\"}");
            File file = new File(host.app.getFilesDir(), "gsp_dc_queue");
            // Polls at most 80 times 100 ms, 8 s in all, which is longer than the 5 s between
            // flushes.
            for (int i = 0; i < 80 && !(file.exists() && new String(Files.readAllBytes(file.toPath())).contains("offline")); i++) {
                Host.settle(100); // the queue is flushed to its file every 5 s
            }
            // A new DataQueue reads only the file, so finding the event here shows it was written
            // to disk.
            DataQueue restarted = new DataQueue(host.app);
            assertTrue(restarted.hasData());
            assertTrue(restarted.getSendData().get(0).data.contains("\"k\":\"offline\""));
        } finally {
            // Restarted in finally so later tests have a server even if an assertion fails.
            GameServer.start();
        }
        SdkClient.dc("custom_event", "{\"k\":\"online\"}");
        Host.settle(300);
        List<JSONObject> events = received("custom_event");
        // The queued offline event is delivered together with the new one, ahead of it, and each
        // of them only once.
        assertEquals(2, events.size());
        assertEquals("offline", events.get(0).getString("k"));
        assertEquals("online", events.get(1).getString("k"));
    }
}
