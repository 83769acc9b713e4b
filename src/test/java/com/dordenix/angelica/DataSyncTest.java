/*
 * Tests the data sync that runs before the game view. Matching local files are kept, others are
 * downloaded or resumed from a .part, and md5 mismatches abort the launch. Unsafe paths are kept
 * out of the data root, a dead base URL falls back to another, and maintenance blocks the start.
 * Each test fills a served folder, launches, then checks the files under Game.root and whether the
 * game view was created.
 */
package com.dordenix.angelica;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DataSyncTest {
    /**
     * a is short text; b is a 300000-byte buffer that each test fills itself.
     */
    private final byte[] a = "alpha pack".getBytes(StandardCharsets.UTF_8), b = new byte[300000];

    @After
    public void end() {
        Game.end();
    }

    /**
     * Wraps Game.entry fragments in a format 1 manifest with dataVersion d1.
     */
    private static String manifest(String... entries) {
        return "{\"format\": 1, \"dataVersion\": \"d1\", \"files\": [" + String.join(", ", entries) + "]}";
    }

    @Test
    public void syncVerifiesPresentFilesDownloadsTheRestAndSavesTheState() throws Exception {
        Arrays.fill(b, (byte) 7);
        File cdn = Game.folder();
        Game.write(new File(cdn, "api/version.php"), "{\"ok\": true, \"data\": {\"manifest\": \"m1.json\"}}");
        Game.write(new File(cdn, "m1.json"), manifest(Game.entry("a.pck", a), Game.entry("sub/b.bin", b)));
        // The served a.pck differs from the local copy, so the assert on a.pck below would fail
        // had it been downloaded.
        Game.write(new File(cdn, "files/a.pck"), "another alpha"); // never fetched: the local copy verifies
        Game.write(new File(cdn, "files/sub/b.bin"), b);
        Game.write(new File(Game.root(), "a.pck"), a);
        Game.cdn(cdn);

        AngelicaActivity act = Game.launch();
        Game.playing(act);
        assertArrayEquals(a, Files.readAllBytes(new File(Game.root(), "a.pck").toPath()));
        assertArrayEquals(b, Files.readAllBytes(new File(Game.root(), "sub/b.bin").toPath()));
        // The sync writes its state to .data_manifest.json in the data root.
        JSONObject state = new JSONObject(new String(Files.readAllBytes(
                new File(Game.root(), ".data_manifest.json").toPath()), StandardCharsets.UTF_8));
        assertTrue(state.getBoolean("complete"));
        assertEquals("d1", state.getString("dataVersion"));
        // verified maps a path to "<size>:<md5>", here "300000:" plus the md5 of b.
        assertEquals(b.length + ":" + Game.md5(b), state.getJSONObject("verified").getString("sub/b.bin"));
    }

    @Test
    public void aPartialDownloadResumesFromItsPart() throws Exception {
        // the served first half differs from the local .part: only a resumed download matches
        for (int i = 0; i < b.length; i++) b[i] = (byte) i;
        // The served file's first 1000 bytes are wrong while the local part holds the right ones,
        // so a full download fails the md5 and only a Range request from byte 1000 yields b.
        byte[] served = b.clone();
        Arrays.fill(served, 0, 1000, (byte) 1);
        File cdn = Game.folder();
        Game.write(new File(cdn, "api/version.php"), "{\"ok\": true}");
        Game.write(new File(cdn, "manifest.json"), manifest(Game.entry("b.bin", b)));
        Game.write(new File(cdn, "files/b.bin"), served);
        Game.write(new File(Game.root(), "b.bin.part"), Arrays.copyOf(b, 1000));
        Game.cdn(cdn);

        AngelicaActivity act = Game.launch();
        Game.playing(act);
        assertArrayEquals(b, Files.readAllBytes(new File(Game.root(), "b.bin").toPath()));
    }

    @Test
    public void anMd5MismatchIsRetriedThenGivenUp() throws Exception {
        File cdn = Game.folder();
        Game.write(new File(cdn, "api/version.php"), "{\"ok\": true}");
        Game.write(new File(cdn, "manifest.json"), manifest(Game.entry("a.pck", a)));
        Game.write(new File(cdn, "files/a.pck"), "tampered!!");
        Game.cdn(cdn);

        AngelicaActivity act = Game.launch();
        // The served bytes can never match, so the sync ends with 'md5 mismatch a.pck', leaving
        // neither the file nor its part and no game view.
        Game.failed(act, "md5 mismatch a.pck");
        assertNull(act.mView);
        assertFalse(new File(Game.root(), "a.pck").exists());
        assertFalse(new File(Game.root(), "a.pck.part").exists());
    }

    @Test
    public void unsafeManifestPathsAreSkippedAndUnsafePatchEntriesRefused() throws Exception {
        File cdn = Game.folder();
        Game.write(new File(cdn, "api/version.php"), "{\"ok\": true, \"patch\": {\"latest\": 1}}");
        // Entries that climb out of the root, are absolute or carry a drive prefix are skipped,
        // while ok.txt still downloads.
        Game.write(new File(cdn, "manifest.json"), manifest(Game.entry("../escape.txt", a),
                Game.entry("/abs.txt", a), Game.entry("c:drive.txt", a), Game.entry("ok.txt", a)));
        Game.write(new File(cdn, "files/ok.txt"), a);
        // The patch list holds '../evil.txt'; unlike the manifest entries, this one fails the
        // whole sync with 'patchlist path invalid'.
        Game.write(new File(cdn, "patch/patchlist.json"), "{\"format\": 1, \"latest\": 1, \"versions\": [{\"v\": 1,"
                + " \"files\": [{\"path\": \"../evil.txt\", \"url\": \"v1/e.z\", \"md5\": \"" + Game.md5(a)
                + "\", \"zmd5\": \"" + Game.md5(a) + "\", \"size\": 10, \"zsize\": 10}]}]}");
        Game.cdn(cdn);

        AngelicaActivity act = Game.launch();
        Game.failed(act, "patchlist path invalid: ../evil.txt");
        assertTrue(new File(Game.root(), "ok.txt").isFile());
        assertFalse(new File(Game.root().getParentFile(), "escape.txt").exists());
        assertFalse(new File(Game.root(), "escape.txt").exists());
        assertFalse(new File(Game.root().getParentFile(), "evil.txt").exists());
    }

    @Test
    public void aDeadOriginFallsBackAndFilesComeFromTheDataUrl() throws Exception {
        // data holds the manifest and files, while api holds only a version.php whose dataUrl
        // points at data's server.
        File data = Game.folder(), api = Game.folder();
        Game.write(new File(data, "manifest.json"), manifest(Game.entry("a.pck", a)));
        Game.write(new File(data, "files/a.pck"), a);
        String dataUrl = Game.serve(data).baseUrl();
        Game.write(new File(api, "api/version.php"), "{\"ok\": true, \"dataUrl\": \"" + dataUrl + "\"}");
        String live = Game.serve(api).baseUrl();
        // Started and then stopped, so its URL refuses connections and the first base fails.
        CdnServer dead = Game.serve(Game.folder());
        String deadUrl = dead.baseUrl();
        dead.stop();
        Game.config("\"baseUrl\": \"" + deadUrl + "\", \"fallbackUrls\": [\"" + live + "\"]");

        AngelicaActivity act = Game.launch();
        Game.playing(act);
        assertArrayEquals(a, Files.readAllBytes(new File(Game.root(), "a.pck").toPath()));
        // After the fallback answered, apiBases lists the live URL ahead of the dead one.
        assertEquals(live + "\n" + deadUrl, DataUpdater.apiBases().trim());
    }

    @Test
    public void maintenanceKeepsTheGameFromStarting() throws Exception {
        File cdn = Game.folder();
        // The maintenanceMessage is what the launch screen shows; the game view is never created.
        Game.write(new File(cdn, "api/version.php"),
                "{\"ok\": true, \"maintenance\": true, \"maintenanceMessage\": \"Bảo trì đến 10h\"}");
        Game.cdn(cdn);

        AngelicaActivity act = Game.launch();
        Game.failed(act, "Bảo trì đến 10h");
        assertNull(act.mView);
    }
}
