/*
 * Exercises ChatField as the engine drives it. A heartbeat call from the GL thread shows the field
 * at a rect, typed text is filtered and sent to the engine, and back closes it. After the activity
 * is reopened, the field shows again in the new game view.
 */
package com.dordenix.angelica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatFieldTest {
    @After
    public void end() {
        Game.end();
    }

    /** The engine's heartbeat: the field visible at its rect. */
    static EditText beat(AngelicaActivity act) throws Exception {
        // update runs on the GL thread, as the engine would call it; the array is the field's
        // rect.
        Game.gl(act, () -> {
            ChatField.update(act, true, new int[]{20, 400, 420, 440}, 18);
            return null;
        });
        Game.until(act, "chat field", ChatField::isShown);
        return Game.find(act, EditText.class);
    }

    @Test
    public void chatSendsTextWithoutEmojiAndBackClosesIt() throws Exception {
        AngelicaActivity act = Game.started();
        EditText e = beat(act);
        assertEquals("Nhập tin nhắn...", e.getHint().toString());
        // The surrogate pair is an emoji; the field drops it on input, leaving 'chào bạn'.
        e.setText("chào \uD83D\uDE00bạn");
        assertEquals("chào bạn", e.getText().toString());
        e.onEditorAction(EditorInfo.IME_ACTION_SEND);
        Game.until(act, "send", () -> Engine.said("ChatField.nativeOnSend()"));
        // The engine receives the filtered text, not what was set.
        assertTrue(Engine.said("ChatField.nativeOnText(\"chào bạn\")"));

        act.onBackPressed();
        Game.until(act, "close", () -> Engine.said("ChatField.nativeOnClose()"));
        // Back was consumed by the chat field, so the activity is not finishing.
        assertFalse(act.isFinishing());

        // the engine hides the field; out of the game and in again: it shows in the new game view
        Game.gl(act, () -> {
            ChatField.update(act, false, null, 0);
            return null;
        });
        // Reopening builds a new activity and game view; a fresh heartbeat must find an EditText
        // there too.
        AngelicaActivity again = Game.reopen();
        Game.playing(again);
        assertNotNull(beat(again));
    }
}
