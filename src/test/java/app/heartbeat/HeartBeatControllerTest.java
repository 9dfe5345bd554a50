/*
 * Checks the heartbeat payload. Three beats are stored for two user agents, and the payload is
 * read off the main thread. It is then decoded as URL-safe Base64 of gzip-compressed JSON before
 * the days recorded per agent are compared.
 */
package app.heartbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.rennenia.laserlevel.TestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class HeartBeatControllerTest {
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void payloadHoldsTheRecordedDaysPerUserAgentAndEmptiesTheStorage() throws Exception {
        Context context = TestSupport.context();
        // A minimal FirebaseApp is enough for its component registry to return the HeartBeatInfo
        // implementation.
        FirebaseApp app = FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                .setApplicationId("1:1234567890:android:0123456789abcdef").setApiKey("test-key").setProjectId("laser-level").build());
        HeartBeatInfo info = app.get(HeartBeatInfo.class);
        assertTrue(info instanceof HeartBeatController);

        // Uses the app's persistence key, so the controller reads the same storage the test fills.
        HeartBeatStorage storage = new HeartBeatStorage(context, app.getPersistenceKey());
        storage.storeHeartBeat(0, "agent-a");
        storage.storeHeartBeat(DAY, "agent-a");
        // One minute after DAY still falls on the second day, so agent-a has the first two days
        // after the epoch and agent-b only the second.
        storage.storeHeartBeat(DAY + 60_000, "agent-b");

        // Tasks.await must not run on the main thread, hence offMainThread.
        String payload = (String) TestSupport.offMainThread(() -> Tasks.await(info.getHeartBeatPayload()));
        GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(payload, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP)));
        ByteArrayOutputStream json = new ByteArrayOutputStream();
        gzip.transferTo(json);
        JSONObject decoded = new JSONObject(json.toString("UTF-8"));
        assertEquals("2", decoded.getString("version"));
        JSONArray heartbeats = decoded.getJSONArray("heartbeats");
        assertEquals(2, heartbeats.length());
        for (int i = 0; i < 2; i++) {
            JSONObject heartbeat = heartbeats.getJSONObject(i);
            String dates = heartbeat.getJSONArray("dates").toString();
            assertEquals(heartbeat.getString("agent"), heartbeat.getString("agent").equals("agent-a")
                    ? "[\"1970-01-01\",\"1970-01-02\"]" : "[\"1970-01-02\"]", dates);
        }
        // Reading the payload clears what was stored.
        assertTrue(storage.getStoredResults().isEmpty());
    }
}
