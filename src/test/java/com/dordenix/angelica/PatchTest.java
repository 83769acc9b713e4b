/*
 * Checks how the patches in patch/patchlist.json are applied after a data sync. A loose file is
 * written under the data root, and an entry is added to an existing pck through the native pck
 * writer. The applied version and its base are then recorded in .patch_state.json. cdn() builds a
 * served folder for data version d1 with one pck and a patch v1 holding one item of each kind, and
 * item() compresses each item and describes it. The second test starts from local state where v1
 * was applied on another base, and expects v1 to be applied again.
 */
package com.dordenix.angelica;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.DeflaterOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PatchTest {
    private final byte[] pck = "configs pack".getBytes(StandardCharsets.UTF_8);
    private final byte[] loose = "patched loose file".getBytes(StandardCharsets.UTF_8);
    private final byte[] item = "patched pck entry".getBytes(StandardCharsets.UTF_8);

    @After
    public void end() {
        Game.end();
    }

    /** A patch item: the zlib layer served under patch/, described as patchlist.json wants it. */
    private static String item(File cdn, String url, String where, byte[] raw) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // DeflaterOutputStream writes the zlib format: a header, deflate data and an Adler-32
        // trailer. The stream is closed before bo is read, so the trailer is included in zb.
        try (DeflaterOutputStream z = new DeflaterOutputStream(bo)) {
            z.write(raw);
        }
        byte[] zb = bo.toByteArray();
        Game.write(new File(cdn, "patch/" + url), zb);
        // md5 and size are taken over the raw bytes, while zmd5 and zsize are taken over the
        // compressed file written to patch/url.
        return "{" + where + ", \"url\": \"" + url + "\", \"md5\": \"" + Game.md5(raw) + "\", \"zmd5\": \""
                + Game.md5(zb) + "\", \"size\": " + raw.length + ", \"zsize\": " + zb.length + "}";
    }

    /** Data d1 with configs.pck; patch v1: a loose file and an entry of configs.pck. */
    private File cdn() throws Exception {
        File cdn = Game.folder();
        Game.write(new File(cdn, "api/version.php"), "{\"ok\": true}");
        Game.write(new File(cdn, "manifest.json"),
                "{\"dataVersion\": \"d1\", \"files\": [" + Game.entry("configs.pck", pck) + "]}");
        Game.write(new File(cdn, "files/configs.pck"), pck);
        // base d1 matches the manifest's dataVersion. In Java the text configs\\\\item.txt becomes
        // the JSON text configs\\item.txt, which parses to configs\item.txt with a single
        // backslash.
        Game.write(new File(cdn, "patch/patchlist.json"), "{\"format\": 1, \"base\": \"d1\", \"latest\": 1,"
                + " \"versions\": [{\"v\": 1, \"files\": [" + item(cdn, "v1/loose.z", "\"path\": \"cfg/loose.txt\"", loose)
                + ", " + item(cdn, "v1/item.z", "\"pck\": \"configs.pck\", \"entry\": \"configs\\\\item.txt\"", item)
                + "]}]}");
        Game.cdn(cdn);
        return cdn;
    }

    @Test
    public void patchesWriteLooseFilesAndPckEntries() throws Exception {
        cdn();
        AngelicaActivity act = Game.launch();
        Game.playing(act);

        assertArrayEquals(loose, Files.readAllBytes(new File(Game.root(), "cfg/loose.txt").toPath()));
        ByteArrayOutputStream want = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(want);
        out.write(pck);
        out.writeUTF("configs\\item.txt");
        out.writeLong(item.length);
        out.write(item);
        assertArrayEquals(want.toByteArray(), Files.readAllBytes(new File(Game.root(), "configs.pck").toPath()));
        // said matches by prefix, so only the pck's absolute path and the names array are checked,
        // not the file paths that follow them.
        assertTrue(Engine.said("nativePckWrite(\"" + new File(Game.root(), "configs.pck").getAbsolutePath()
                + "\", [configs\\item.txt]"));
        JSONObject state = new JSONObject(new String(Files.readAllBytes(
                new File(Game.root(), ".patch_state.json").toPath()), StandardCharsets.UTF_8));
        // patchVersion 1 is the latest version, and patchBase is the d1 that patchlist.json names
        // as its base.
        assertEquals(1, state.getInt("patchVersion"));
        assertEquals("d1", state.getString("patchBase"));
    }

    @Test
    public void aChangedPatchBaseReappliesEveryVersion() throws Exception {
        cdn();
        // v1 was applied on another base of the same data
        Game.write(new File(Game.root(), "configs.pck"), pck);
        // The local manifest marks d1 as complete, with configs.pck at 12 bytes and a verified
        // record of size and md5.
        Game.write(new File(Game.root(), ".data_manifest.json"), "{\"dataVersion\": \"d1\", \"complete\": true,"
                + " \"sizes\": {\"configs.pck\": 12}, \"verified\": {\"configs.pck\": \"12:" + Game.md5(pck) + "\"}}");
        // The version is already 1, but patchBase "old" differs from the served base d1.
        Game.write(new File(Game.root(), ".patch_state.json"),
                "{\"patchVersion\": 1, \"patchBase\": \"old\", \"manifest\": \"d1\", \"patched\": {}}");
        AngelicaActivity act = Game.launch();
        Game.playing(act);

        assertArrayEquals(loose, Files.readAllBytes(new File(Game.root(), "cfg/loose.txt").toPath()));
        // A pck write is logged, so v1 was applied again even though patchVersion was already 1.
        assertTrue(Engine.said("nativePckWrite("));
    }
}
