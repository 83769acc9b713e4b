package com.dordenix.angelica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PerfTest {
    @After
    public void end() {
        Game.end();
    }

    @Test
    public void samplesReachTheEngineAndSessionsAreUploaded() throws Exception {
        AngelicaActivity act = Game.started();
        assertTrue("environment sample on resume", Engine.said("nativePerfSetEnv("));
        Game.gl(act, () -> {
            // The renderer calls run inside Game.gl, and null is passed as the EGLConfig.
            act.mView.mRenderer.onSurfaceCreated(GlStandIn.create(), null);
            act.mView.mRenderer.onDrawFrame(GlStandIn.create());
            return null;
        });
        assertTrue("sleep sample of a frame", Engine.said("nativePerfSleep("));

        // The session file name carries the number 1000, and the file holds vc 1 and one segment
        // with fps 60.
        File session = Game.write(new File(act.getFilesDir(), "perf/perf_1000.json"),
                "{\"vc\": 1, \"segments\": [{\"fps\": 60}]}");
        CdnServer server = Game.syncAgain(act);
        // The upload is detected by the session file being deleted.
        Game.until(act, "upload", () -> !session.exists());
        File[] uploads = server.uploads().listFiles();
        assertEquals(1, uploads.length);
        // The stored body wraps the session with platform, version code and device fields. The
        // session's own segment is expected back unchanged.
        JSONObject sent = new JSONObject(new String(Files.readAllBytes(uploads[0].toPath()), StandardCharsets.UTF_8));
        assertEquals("android", sent.getString("platform"));
        assertEquals(1, sent.getLong("version_code"));
        assertEquals(60, sent.getJSONObject("session").getJSONArray("segments").getJSONObject(0).getInt("fps"));
        assertTrue(sent.getJSONObject("device").has("model"));
    }
}
