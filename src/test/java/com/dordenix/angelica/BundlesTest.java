/*
 * Checks format 2 manifest delivery: a zip bundle whose members become separate files in the data
 * root, and a large file assembled from ranged parts, one served plain and one zipped, each with
 * its own size and md5. The zips are built in memory and served with a manifest describing both.
 * After the game starts, every resulting file is compared with its source bytes.
 */
package com.dordenix.angelica;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BundlesTest {
    @After
    public void end() {
        Game.end();
    }

    /**
     * names[i] is paired with members[i]; try-with-resources closes the stream, which writes the
     * central directory before toByteArray reads the buffer.
     */
    static byte[] zip(String[] names, byte[]... members) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bo)) {
            for (int i = 0; i < names.length; i++) {
                z.putNextEntry(new ZipEntry(names[i]));
                z.write(members[i]);
            }
        }
        return bo.toByteArray();
    }

    /**
     * A JSON fragment giving url, size and md5 of b, shared by bundle and part entries.
     */
    private static String blob(String url, byte[] b) throws Exception {
        return "\"url\": \"" + url + "\", \"size\": " + b.length + ", \"md5\": \"" + Game.md5(b) + "\"";
    }

    @Test
    public void bundleMembersAreExtractedAndRangedPartsAssembled() throws Exception {
        byte[] one = "member one".getBytes(StandardCharsets.UTF_8), two = "member two".getBytes(StandardCharsets.UTF_8);
        byte[] big = new byte[200000];
        // The bytes follow a pattern that varies with position, so a part written at the wrong
        // offset would change the assembled file.
        for (int i = 0; i < big.length; i++) big[i] = (byte) (i * 31);
        // Split at 120000: head is served plain at offset 0 and tail is zipped and placed at
        // offset 120000, so 120000 + 80000 make up the 200000 bytes.
        byte[] head = Arrays.copyOf(big, 120000), tail = Arrays.copyOfRange(big, 120000, big.length);
        byte[] bundle = zip(new String[]{"x/one.txt", "two.txt"}, one, two);
        byte[] tailZip = zip(new String[]{"big.p001"}, tail);
        File cdn = Game.folder();
        Game.write(new File(cdn, "api/version.php"), "{\"ok\": true}");
        Game.write(new File(cdn, "packs/b1.zip"), bundle);
        Game.write(new File(cdn, "packs/big.p000"), head);
        Game.write(new File(cdn, "packs/big.p001.zip"), tailZip);
        // The zipped part carries the member's own size and md5 plus zipSize and zipMd5 for the
        // archive itself, so both the download and the extracted bytes can be checked.
        Game.write(new File(cdn, "manifest.json"), "{\"format\": 2, \"dataVersion\": \"d2\", \"bundles\": [{"
                + blob("packs/b1.zip", bundle) + ", \"files\": [{\"path\": \"x/one.txt\"}, {\"path\": \"two.txt\"}]}],"
                + " \"files\": [" + Game.entry("x/one.txt", one) + ", " + Game.entry("two.txt", two) + ", "
                + Game.entry("big.pck", big).replace("}", ", \"parts\": [{" + blob("packs/big.p000", head)
                + ", \"offset\": 0}, {\"url\": \"packs/big.p001.zip\", \"offset\": 120000, \"size\": " + tail.length
                + ", \"md5\": \"" + Game.md5(tail) + "\", \"zipMd5\": \"" + Game.md5(tailZip) + "\", \"zipSize\": "
                + tailZip.length + "}]}") + "]}");
        Game.cdn(cdn);

        AngelicaActivity act = Game.launch();
        Game.playing(act);
        assertArrayEquals(one, Files.readAllBytes(new File(Game.root(), "x/one.txt").toPath()));
        assertArrayEquals(two, Files.readAllBytes(new File(Game.root(), "two.txt").toPath()));
        assertArrayEquals(big, Files.readAllBytes(new File(Game.root(), "big.pck").toPath()));
        // The sync leaves no .dl entry behind in the data root.
        assertFalse(new File(Game.root(), ".dl").exists());
    }
}
