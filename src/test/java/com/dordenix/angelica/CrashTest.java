package com.dordenix.angelica;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class CrashTest {
    @After
    public void end() {
        Game.end();
    }

    @Test
    public void aJavaCrashIsWrittenAndUploadedOnceTheServerAnswers() throws Exception {
        AngelicaActivity act = Game.started();
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("Worker"),
                new IllegalStateException("boom"));
        File dir = new File(act.getFilesDir(), "crash");
        File[] crashes = dir.listFiles();
        assertEquals(1, crashes.length);
        byte[] report = Files.readAllBytes(crashes[0].toPath());
        String text = new String(report, StandardCharsets.UTF_8);
        assertTrue(text, text.startsWith("JDCRASH 1\nkind: java\n") && text.contains("thread: Worker")
                && text.contains("IllegalStateException: boom"));

        File cdn = Game.folder();
        Game.write(new File(cdn, "api/version.php"), "{\"ok\": true}");
        Game.write(new File(cdn, "manifest.json"), "{\"files\": []}");
        CdnServer server = Game.cdn(cdn);
        AtomicBoolean ready = new AtomicBoolean();
        new DataUpdater(act, () -> ready.set(true)).start();
        Game.until(act, "upload", () -> ready.get() && dir.list().length == 0);
        File[] uploads = server.uploads().listFiles();
        assertEquals(1, uploads.length);
        assertArrayEquals(report, Files.readAllBytes(uploads[0].toPath()));
    }
}
