/*
 * Checks crash reporting for Java exceptions. The default uncaught handler present after start
 * writes one report under files/crash, and a later sync uploads it unchanged and empties the
 * folder.
 */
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

@RunWith(RobolectricTestRunner.class)
public class CrashTest {
    @After
    public void end() {
        Game.end();
    }

    @Test
    public void aJavaCrashIsWrittenAndUploadedOnceTheServerAnswers() throws Exception {
        AngelicaActivity act = Game.started();
        // The handler is called directly instead of throwing, so the test process survives; the
        // thread name must show up in the report.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("Worker"),
                new IllegalStateException("boom"));
        File dir = new File(act.getFilesDir(), "crash");
        File[] crashes = dir.listFiles();
        assertEquals(1, crashes.length);
        byte[] report = Files.readAllBytes(crashes[0].toPath());
        String text = new String(report, StandardCharsets.UTF_8);
        // The report starts with a fixed header line and a kind line, followed by the thread name
        // and the exception.
        assertTrue(text, text.startsWith("JDCRASH 1\nkind: java\n") && text.contains("thread: Worker")
                && text.contains("IllegalStateException: boom"));

        // A second sync reaches the server, and that is when the pending report is sent and
        // removed locally.
        CdnServer server = Game.syncAgain(act);
        Game.until(act, "upload", () -> dir.list().length == 0);
        File[] uploads = server.uploads().listFiles();
        assertEquals(1, uploads.length);
        assertArrayEquals(report, Files.readAllBytes(uploads[0].toPath()));
    }
}
