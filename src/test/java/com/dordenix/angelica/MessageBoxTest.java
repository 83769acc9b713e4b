/*
 * Checks the blocking message box the engine opens from the GL thread. The call runs as a
 * FutureTask on that thread while the main looper shows the dialog. A button press gives that
 * button's answer. Back does not close the dialog, and when the timeout runs out the answer is NO.
 */
package com.dordenix.angelica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class MessageBoxTest {
    /**
     * The pending GL call; it is kept in a field so end() can cancel it if a test fails first.
     */
    private FutureTask<Integer> answer;

    @After
    public void end() {
        if (answer != null) answer.cancel(true); // a wait that does not end is interrupted, not left to hang the run
        Game.end();
    }

    /** Starts the engine's blocking call on the GL thread (its answer), and waits for the dialog it shows. */
    private void ask(AngelicaActivity act, int style, int timeout) throws Exception {
        // createMessageBox blocks the GL thread until it is answered, so it is started with onGl
        // and not awaited here.
        answer = Game.onGl(act,
                () -> MessageBoxHelper.mThis.createMessageBox("Thoát game", "Bạn muốn thoát?", style, timeout));
        Game.until(act, "message box", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    @Test
    public void aButtonPressAnswersTheEngine() throws Exception {
        AngelicaActivity act = Game.started();
        // Style goes in as the enum's ordinal, with a timeout of 60000 ms that never runs out
        // during this test.
        ask(act, MessageBoxHelper.AMessageStyle.AMessageStyle_YES_NO.ordinal(), 60000);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        String shown = GameHost.screen(d.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Thoát game") && shown.contains("Bạn muốn thoát?") && shown.contains("Yes | No"));
        // The positive button gives the YES ordinal, which ends the blocked call.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Game.until(act, "answer", answer::isDone);
        assertEquals(MessageBoxHelper.AMessageReturn.AMessageReturn_YES.ordinal(), (int) answer.get());
    }

    @Test
    public void backLeavesTheDialogAndATimeoutAnswersNo() throws Exception {
        AngelicaActivity act = Game.started();
        ask(act, MessageBoxHelper.AMessageStyle.AMessageStyle_OK.ordinal(), 3000);
        // Back is handled but leaves the dialog showing.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Moving the looper's clock by the 3000 ms timeout makes the box answer by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        Game.until(act, "answer", answer::isDone);
        // A timeout answers NO even for an OK-style box.
        assertEquals(MessageBoxHelper.AMessageReturn.AMessageReturn_NO.ordinal(), (int) answer.get());
    }
}
