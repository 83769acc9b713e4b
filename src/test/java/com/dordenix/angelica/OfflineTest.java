/*
 * Covers launches where the server address has nothing listening on it. When local data is marked
 * complete and each file has its recorded size, the app starts offline. When a file is shorter
 * than its recorded size, a connection error is shown, and it is shown again after back and a
 * reopen. The retry button then syncs, once a server is started on the same port.
 */
package com.dordenix.angelica;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
    @After
    public void end() {
        Game.end();
    }

    /** cdn.json names an origin where nothing listens; returns its port. */
    private static int noServer() throws Exception {
        // The server is started on an empty folder and stopped at once. Its port stays the one the
        // app was pointed at, and the second test reuses it later.
        CdnServer s = Game.cdn(Game.folder());
        s.stop();
        return s.port();
    }

    @Test
    public void completeLocalDataStartsOffline() throws Exception {
        // "ten bytes!" is exactly 10 bytes, the size the manifest records for a.pck, so the local
        // data counts as complete.
        Game.write(new File(Game.root(), "a.pck"), "ten bytes!");
        Game.write(new File(Game.root(), ".data_manifest.json"),
                "{\"complete\": true, \"sizes\": {\"a.pck\": 10}, \"verified\": {}}");
        noServer();

        AngelicaActivity act = Game.launch();
        Game.until(act, "offline start", () -> Game.screen(act).contains("chạy chế độ offline"));
        Game.playing(act);
    }

    @Test
    public void incompleteDataShowsAnErrorAgainOnReopeningAndTheRetryButtonSyncsAgain() throws Exception {
        // "short" is 5 bytes against the recorded 10, so the same manifest now describes
        // incomplete data.
        Game.write(new File(Game.root(), "a.pck"), "short");
        Game.write(new File(Game.root(), ".data_manifest.json"),
                "{\"complete\": true, \"sizes\": {\"a.pck\": 10}, \"verified\": {}}");
        int port = noServer();

        AngelicaActivity first = Game.launch();
        Game.failed(first, "Không kết nối được máy chủ và dữ liệu chưa đầy đủ");
        // The game view is not created when the start fails.
        assertNull(first.mView);
        first.onBackPressed();
        AngelicaActivity act = Game.reopen();
        Game.failed(act, "Không kết nối được máy chủ và dữ liệu chưa đầy đủ");

        File cdn = Game.folder();
        Game.write(new File(cdn, "api/version.php"), "{\"ok\": true}");
        Game.write(new File(cdn, "manifest.json"), "{\"files\": [" + Game.entry("a.pck", "ten bytes!".getBytes()) + "]}");
        Game.write(new File(cdn, "files/a.pck"), "ten bytes!");
        // The new server must listen on the old port, because the app still uses the address it
        // was first given.
        Game.servers.add(CdnServer.start(cdn, port));
        Game.click(act, "Thử lại");
        Game.playing(act);
        // After the retry, a.pck holds all 10 served bytes instead of the 5 local ones.
        assertEquals(10, new File(Game.root(), "a.pck").length());
    }
}
