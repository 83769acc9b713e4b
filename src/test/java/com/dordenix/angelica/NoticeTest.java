/*
 * Checks that a server notice is shown once, in a dialog at launch, and not again on a later sync.
 * The served folder holds a version answer, an empty file manifest and one notice. The test reads
 * the dialog's texts through GameHost.screen and dismisses the dialog with its positive button. It
 * then runs a second DataUpdater and expects no new dialog.
 */
package com.dordenix.angelica;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class NoticeTest {
    @After
    public void end() {
        // JUnit calls @After methods after every test, also after one that failed.
        Game.end();
    }

    @Test
    public void eachNoticeIsShownOnce() throws Exception {
        File cdn = Game.folder();
        Game.write(new File(cdn, "api/version.php"), "{\"ok\": true}");
        Game.write(new File(cdn, "manifest.json"), "{\"files\": []}");
        // The notice has id 7. The dialog below is expected to show its title, time and body, in
        // that order.
        Game.write(new File(cdn, "api/notice.php"), "{\"notices\": [{\"id\": 7, \"title\": \"Bảo trì\","
                + " \"time\": \"10:00\", \"body\": \"Máy chủ nghỉ 1 giờ\"}]}");
        Game.cdn(cdn);

        AngelicaActivity act = Game.launch();
        Game.until(act, "notice", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        String shown = GameHost.screen(d.getWindow().getDecorView());
        // The dialog must show a heading and then the title, time and body, each on its own line.
        // The shown text is the failure message, so a mismatch prints what the dialog held.
        assertTrue(shown, shown.contains("Thông báo") && shown.contains("Bảo trì\n10:00\nMáy chủ nghỉ 1 giờ"));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Game.playing(act);

        // the next sync meets the same notice and shows nothing
        AtomicBoolean ready = new AtomicBoolean();
        // The callback only sets ready, which the wait below polls; the second sync has finished
        // once it is true.
        new DataUpdater(act, () -> ready.set(true)).start();
        Game.until(act, "second sync", ready::get);
        // assertSame compares identity, so a new dialog with the same texts would still fail here.
        assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
    }
}
