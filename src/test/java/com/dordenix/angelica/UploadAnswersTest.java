/*
 * Checks how CrashReporter and PerfReporter act on each HTTP status and that files past the 14-day
 * limit are dropped without being sent. serve() starts a local server whose status for each post
 * is the number after "answer" in the body, so each file chooses its own answer. Files are named
 * with ascending numbers, plus one numbered 999 and dated 15 days back. After each upload run, the
 * test waits for the post count and the remaining file count, then compares the sorted names that
 * are left.
 */
package com.dordenix.angelica;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** How crash and perf uploads treat each answer of the server, and their 14-day expiry. */
@RunWith(RobolectricTestRunner.class)
public class UploadAnswersTest {
    private HttpServer server;

    @After
    public void end() {
        server.stop(0);
        Game.end();
    }

    /** A server that answers each upload with the status its body names ("answer": N). */
    private AtomicInteger serve() throws Exception {
        AtomicInteger posts = new AtomicInteger();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The optional quote after answer matches both the crash text (answer: 200) and the
            // perf JSON ("answer": 200). find() must run before group(1), which throws
            // IllegalStateException when nothing matched.
            Matcher m = Pattern.compile("answer\"?:\\s*(\\d+)").matcher(
                    new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            m.find();
            byte[] body = "{\"ok\": true}".getBytes(StandardCharsets.UTF_8);
            // The response is always the same small JSON body; only the status code changes.
            ex.sendResponseHeaders(Integer.parseInt(m.group(1)), body.length);
            ex.getResponseBody().write(body);
            ex.close();
            // The post is counted only after the answer has been sent and the exchange closed, so
            // the waits below see finished exchanges.
            posts.incrementAndGet();
        });
        server.start();
        return posts;
    }

    private static String left(File dir) {
        // TreeSet sorts the names, so the order in which the file system lists them does not
        // matter, and toString gives the form "[a, b]".
        return new TreeSet<>(Arrays.asList(dir.list())).toString();
    }

    @Test
    public void eachAnswerDeletesHoldsOrStopsAndOldFilesExpire() throws Exception {
        AngelicaActivity act = Game.started();
        AtomicInteger posts = serve();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        // crash files go oldest first: 200 ok deletes, 404 holds, 400 deletes, 429 stops the batch
        File crash = new File(act.getFilesDir(), "crash");
        String[] crashAnswers = {"200", "404", "400", "429", "200"};
        for (int i = 0; i < crashAnswers.length; i++)
            Game.write(new File(crash, "crash_" + (1000 + i) + "_java.txt"), "answer: " + crashAnswers[i]);
        File old = Game.write(new File(crash, "crash_999_java.txt"), "answer: 200");
        // The file is dated 15 days back, past the 14-day limit, so it should be deleted without
        // being posted.
        old.setLastModified(Instant.now().toEpochMilli() - 15L * 24 * 3600 * 1000);
        CrashReporter.uploadAsync(base);
        // Trace: 1000 (200) is deleted, 1001 (404) is kept, 1002 (400) is deleted, and 1003 (429)
        // is kept and stops the batch, so 1004 is never sent. File 999 expires. That gives 4 posts
        // and 3 files left.
        Game.until(act, "crash uploads", () -> posts.get() == 4 && crash.list().length == 3);
        assertEquals("[crash_1001_java.txt, crash_1003_java.txt, crash_1004_java.txt]", left(crash));

        // perf sessions: 200 ok and 400 delete, 429 keeps the file and stops
        File perf = new File(act.getFilesDir(), "perf");
        String[] perfAnswers = {"200", "400", "429", "200"};
        for (int i = 0; i < perfAnswers.length; i++)
            Game.write(new File(perf, "perf_" + (1000 + i) + ".json"),
                    "{\"answer\": " + perfAnswers[i] + ", \"segments\": [1]}");
        old = Game.write(new File(perf, "perf_999.json"), "{\"answer\": 200, \"segments\": [1]}");
        old.setLastModified(Instant.now().toEpochMilli() - 15L * 24 * 3600 * 1000);
        PerfReporter.uploadAsync(base);
        // Trace: 1000 (200) and 1001 (400) are deleted, 1002 (429) is kept and stops the batch,
        // 1003 stays unsent, and 999 expires. That gives 3 more posts, 7 in all, and 2 files left.
        Game.until(act, "perf uploads", () -> posts.get() == 7 && perf.list().length == 2);
        assertEquals("[perf_1002.json, perf_1003.json]", left(perf));
    }
}
