/*
 * Checks the native-side edit box from the engine's calls through to the Android view. Each engine
 * call is queued on the GL thread with Game.gl, and its effect on the view only shows once the
 * main looper has run, so each step waits with Game.until. The tests cover creating, setting,
 * reading and destroying the box, cutting text at the length limit, and a two-line layout.
 */
package com.dordenix.angelica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditBoxTest {
    @After
    public void end() {
        Game.end();
    }

    /**
     * The engine creates the box at 10,20, 300 wide, 80 high for multi lines or else 40, holding
     * "abc". The view appears only after the main looper runs, so this waits for the first shown
     * EditText and returns it.
     */
    private static EditText create(AngelicaActivity act, int maxLength, boolean multiLines) throws Exception {
        Game.gl(act, () -> {
            AUIEditBoxHelper.mThis.createEditText(10, 20, 300, multiLines ? 80 : 40, "abc", 0xffffffff, 24f, false,
                    multiLines, maxLength);
            return null;
        });
        Game.until(act, "edit box", () -> Game.find(act, EditText.class) != null);
        return Game.find(act, EditText.class);
    }

    @Test
    public void theEngineCreatesSetsReadsAndDestroysAnEditBox() throws Exception {
        AngelicaActivity act = Game.started();
        EditText e = create(act, 32, false);
        // The box is wrapped in one container, and that container sits under the same parent as
        // the game view.
        assertSame(act.mView.getParent(), e.getParent().getParent());
        assertEquals("abc", Game.gl(act, () -> AUIEditBoxHelper.mThis.getEditText()));
        Game.gl(act, () -> {
            AUIEditBoxHelper.mThis.setEditText("xin chào");
            return null;
        });
        // setEditText reaches the view later, so the read-back waits for the view first.
        Game.until(act, "new text", () -> e.getText().toString().equals("xin chào"));
        assertEquals("xin chào", Game.gl(act, () -> AUIEditBoxHelper.mThis.getEditText()));
        Game.gl(act, () -> {
            AUIEditBoxHelper.mThis.destroyEditText();
            return null;
        });
        Game.until(act, "no edit box", () -> Game.find(act, EditText.class) == null);
        assertNull(e.getParent());
    }

    @Test
    public void typingPastTheLimitIsCut() throws Exception {
        AngelicaActivity act = Game.started();
        EditText e = create(act, 5, false);
        e.getText().append("123456789");
        // The limit of 5 counts the whole text: "abc" keeps 3 and only "12" of the append fits.
        assertEquals("abc12", e.getText().toString());
        assertEquals("abc12", Game.gl(act, () -> AUIEditBoxHelper.mThis.getEditText()));

        // a text set by the engine is cut too, the cursor at its end
        Game.gl(act, () -> {
            AUIEditBoxHelper.mThis.setEditText("xin chào bạn");
            return null;
        });
        // "xin chào bạn" is cut to its first 5 characters, "xin c", and the cursor ends at 5.
        Game.until(act, "the engine's text", () -> e.getText().toString().equals("xin c"));
        assertEquals(5, e.getSelectionEnd());
    }

    @Test
    public void aTextAlreadyPastTheLimitTakesNoMoreAndLosesNothing() throws Exception {
        AngelicaActivity act = Game.started();
        EditText e = create(act, 1, false); // "abc" is not cut when the box is made
        // The limit is 1 but the text is 3 long, so an insert is refused while a delete still
        // works.
        e.getText().insert(0, "x");
        assertEquals("abc", e.getText().toString());
        e.getText().delete(2, 3);
        assertEquals("ab", e.getText().toString());
    }

    @Test
    public void aMultiLineBoxShowsTwoLines() throws Exception {
        AngelicaActivity act = Game.started();
        EditText e = create(act, 32, true);
        e.getText().append("\ndef");
        // The line count settles only after layout on the main looper, so this waits for it.
        Game.until(act, "two lines", () -> e.getLineCount() == 2);
        assertTrue(e.getHeight() >= 80);
    }
}
