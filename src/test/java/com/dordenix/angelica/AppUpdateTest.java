/*
 * Drives AppUpdater end to end under Robolectric. Each test writes a version.php into a served
 * folder offering versionCode 2, launches the activity and accepts the update dialog. It then
 * checks what reaches the package installer, what is left under apk/ and what the launch screen
 * shows. Installer sessions are observed through a session callback, and the installer's answer is
 * simulated by sending the committed PendingIntent by hand. A second launch through Game.reopen
 * exercises the retry paths AppUpdater.download takes on a whole or partial APK left from an
 * earlier try.
 */
package com.dordenix.angelica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    /**
     * The served APK body: its length and md5 go into the offer, and tests compare the saved
     * apk/2.apk against it byte for byte.
     */
    private final byte[] apk = "the new version's apk".getBytes(StandardCharsets.UTF_8);

    @After
    public void end() {
        Game.end();
    }

    /**
     * The served folder of the last offer; tests overwrite files in it after offer() to change
     * what the download receives while the offered size and md5 stay the same.
     */
    private File cdn;

    /** version.php offers versionCode 2 (ours is 1) with this size (0: none) and md5, forced or not. */
    private AngelicaActivity offer(long size, String md5, boolean force) throws Exception {
        cdn = Game.folder();
        Game.write(new File(cdn, "app/game.apk"), apk);
        // The size key is left out of the JSON when size is 0, so the length is not checked; the
        // md5 key is always written, so an empty md5 argument would switch that check off too.
        Game.write(new File(cdn, "api/version.php"), "{\"ok\": true, \"app\": {\"versionCode\": 2, \"versionName\":"
                + " \"1.1\", \"url\": \"app/game.apk\", " + (size > 0 ? "\"size\": " + size + ", " : "")
                + "\"md5\": \"" + md5 + "\", \"force\": " + force + "}}");
        // An empty file list, so the data sync has nothing to fetch and only the app update is in
        // play.
        Game.write(new File(cdn, "manifest.json"), "{\"files\": []}");
        Game.cdn(cdn);
        return Game.launch();
    }

    private static AlertDialog dialog(AngelicaActivity act, String title) throws Exception {
        // Polls until the latest dialog is showing and its rendered text contains the title; the
        // isShowing check skips a dialog that was already dismissed.
        Game.until(act, "dialog " + title, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && GameHost.screen(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains(title));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Session ids created (positive) and finished (negative), as the installer reports them. */
    private static List<Integer> watch(AngelicaActivity act) {
        List<Integer> ids = new ArrayList<>();
        // A created session adds its id and a finished one adds the negated id, so one commit that
        // the installer completes adds two entries in that order.
        act.getPackageManager().getPackageInstaller().registerSessionCallback(new PackageInstaller.SessionCallback() {
            public void onCreated(int id) { ids.add(id); }
            public void onBadgingChanged(int id) {}
            public void onActiveChanged(int id, boolean active) {}
            public void onProgressChanged(int id, float progress) {}
            public void onFinished(int id, boolean success) { ids.add(-id); }
        });
        return ids;
    }

    @Test
    public void anAcceptedUpdateIsInstalledAndAFailedInstallLetsTheGameStartAndIsRetriedOnTheNextStart() throws Exception {
        // Size 0 leaves the length unchecked, so only the md5 guards the APK here.
        AngelicaActivity act = offer(0, Game.md5(apk), false);
        List<Integer> ids = watch(act);
        dialog(act, "Có phiên bản mới 1.1").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Game.until(act, "committed session", () -> ids.size() == 2);
        // The finished entry must be the negation of the created one, proving the same session was
        // both opened and committed.
        assertEquals(-ids.get(0), (int) ids.get(1));
        assertEquals(apk.length, new File(Game.root(), "apk/2.apk").length());
        // FLAG_NO_CREATE returns null unless a PendingIntent with this request code and Intent
        // already exists; AppUpdater.install created one with the session id as request code when
        // it committed.
        PendingIntent answer = PendingIntent.getBroadcast(act, ids.get(0), new Intent(act, InstallResultReceiver.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        assertNotNull("committed with a receiver for the answer", answer);

        // the system installer's answer, its extras filled in
        answer.send(act, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_TEST"));
        // A status other than success or pending user action sends onInstallResult to fail(),
        // which shows the reason and runs onDone; Game.playing then confirms that the optional
        // update let the game start.
        Game.until(act, "reason", () -> Game.screen(act).contains("Cài đặt bản cập nhật thất bại: INSTALL_FAILED_TEST"));
        Game.playing(act);

        // the APK kept from this try is whole: the next start checks it and installs it again
        AngelicaActivity next = Game.reopen();
        // On reopen, download() finds 2.apk with no .part beside it, renames it to the part and
        // only checks size and md5 before installing. Four entries are two create/finish pairs.
        dialog(next, "Có phiên bản mới 1.1").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Game.until(next, "second committed session", () -> ids.size() == 4);
    }

    @Test
    public void aBodyCutShortIsResumedWithARangeRequestOnTheNextTry() throws Exception {
        // half is the cut point: the first try stores half the bytes in 2.apk.part and fails the
        // size check with half/apk.length.
        int half = apk.length / 2;
        AngelicaActivity act = offer(apk.length, Game.md5(apk), false);
        // Overwriting after offer() keeps the offered size and md5 of the whole APK while the
        // served body is only half of it.
        Game.write(new File(cdn, "app/game.apk"), Arrays.copyOf(apk, half)); // the body ends early
        List<Integer> ids = watch(act);
        dialog(act, "Có phiên bản mới 1.1").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Because the part is shorter than the offered size, download() keeps it for the next try
        // rather than deleting it.
        Game.until(act, "size error", () -> Game.screen(act)
                .contains("Tải bản cập nhật thất bại: sai kích thước (" + half + "/" + apk.length + ")"));
        Game.playing(act);

        // only bytes from half on are right now: a download from the start fails its md5
        byte[] served = apk.clone();
        // A download from byte 0 would now carry 'x' bytes and fail the md5. Success proves fetch
        // sent Range bytes=half- and appended the 206 body to the kept part.
        Arrays.fill(served, 0, half, (byte) 'x');
        Game.write(new File(cdn, "app/game.apk"), served);
        AngelicaActivity next = Game.reopen();
        dialog(next, "Có phiên bản mới 1.1").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Game.until(next, "committed session", () -> ids.size() == 2);
        assertTrue(Arrays.equals(apk, Files.readAllBytes(new File(Game.root(), "apk/2.apk").toPath())));
    }

    @Test
    public void anMd5MismatchNeverReachesTheInstaller() throws Exception {
        // The md5 of other bytes makes download() delete the part and throw 'sai MD5', so
        // install() is never reached.
        AngelicaActivity act = offer(apk.length, Game.md5("other".getBytes()), false);
        List<Integer> ids = watch(act);
        dialog(act, "Có phiên bản mới 1.1").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Game.until(act, "md5 error", () -> Game.screen(act).contains("Tải bản cập nhật thất bại: sai MD5"));
        Game.playing(act);
        // No installer session was created and the rename to 2.apk never happened.
        assertTrue(ids.isEmpty());
        assertFalse(new File(Game.root(), "apk/2.apk").exists());
    }

    @Test
    public void theForcedGateKeepsTheGameFromStarting() throws Exception {
        // A forced offer shows its own title and buttons and, unlike the optional one, must not
        // let the game start.
        AngelicaActivity act = offer(apk.length, Game.md5(apk), true);
        dialog(act, "Cần cập nhật phiên bản 1.1");
        String s = Game.screen(act);
        assertTrue(s, s.contains("Cần cập nhật phiên bản 1.1") && s.contains("Cập nhật") && s.contains("Tải bằng trình duyệt"));
        // Waiting a second and then letting queued work run gives a wrongly started game time to
        // create its view before mView is checked.
        Thread.sleep(1000);
        Game.until(act, "idle", () -> true);
        assertNull(act.mView);
    }

    @Test
    public void cleanupDropsApksNotNewerThanTheInstalledOne() throws Exception {
        // cleanup parses the text before the first dot, so 1.apk.part counts as version 1 just
        // like 1.apk. Both are not newer than the installed 1 and are deleted, while 3.apk stays.
        File dir = new File(Game.root(), "apk");
        Game.write(new File(dir, "1.apk"), apk);
        Game.write(new File(dir, "1.apk.part"), apk);
        Game.write(new File(dir, "3.apk"), apk);
        Game.started();
        assertFalse(new File(dir, "1.apk").exists());
        assertFalse(new File(dir, "1.apk.part").exists());
        assertTrue(new File(dir, "3.apk").exists());
    }
}
