/*
 * Drives the native login fields that the engine places over the game view. Engine calls on the GL
 * thread show the account and password fields, place them and set their text. Typing and the Go
 * action send nativeOnText and nativeOnSubmit back, and the keyboard height is reported. A tap on
 * the game view hides the keyboard. After the app is reopened, the fields attach to the new game
 * view.
 */
package com.dordenix.angelica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginFieldsTest {
    @After
    public void end() {
        Game.end();
    }

    @Test
    public void theLoginFieldsTypeSubmitAndLoseFocusOnATapOnTheGame() throws Exception {
        AngelicaActivity act = Game.started();
        Game.gl(act, () -> {
            // Eight numbers for two fields; the check below shows the first, 100, becoming the
            // account field's left margin.
            LoginFields.update(act, true, new int[]{100, 100, 300, 130, 100, 150, 300, 180}, 20);
            LoginFields.setText(act, 0, "from the game");
            return null;
        });
        Game.until(act, "login fields", () -> Game.find(act, EditText.class) != null);
        // Both fields share one parent: child 0 is the account field, child 1 the password field.
        ViewGroup root = (ViewGroup) Game.find(act, EditText.class).getParent();
        EditText account = (EditText) root.getChildAt(0), password = (EditText) root.getChildAt(1);
        assertEquals("Tài khoản", account.getHint().toString());
        assertEquals("Mật khẩu", password.getHint().toString());
        assertEquals(100, ((ViewGroup.MarginLayoutParams) account.getLayoutParams()).leftMargin);
        Game.until(act, "the game's text", () -> account.getText().toString().equals("from the game"));
        Game.gl(act, () -> {
            LoginFields.setText(act, 0, "x".repeat(70));
            return null;
        });
        // Text set by the game is cut to 64 characters, so 70 x's leave 64.
        Game.until(act, "the game's text cut to 64", () -> account.length() == 64);

        account.setText("player1");
        password.setText("secret");
        // Go on the password field submits, and each field's text is sent with its index, 0 or 1.
        password.onEditorAction(EditorInfo.IME_ACTION_GO);
        Game.until(act, "submit", () -> Engine.said("LoginFields.nativeOnSubmit()"));
        assertTrue(Engine.said("LoginFields.nativeOnText(0, \"player1\")"));
        assertTrue(Engine.said("LoginFields.nativeOnText(1, \"secret\")"));
        // Only text typed in the view is reported; text the game set is not echoed back.
        assertFalse("the game's own text is not sent back", Engine.said("LoginFields.nativeOnText(0, \"from the game\")"));
        // No keyboard is shown at this point, so the height reported is 0.
        Game.until(act, "keyboard height", () -> Engine.said("LoginFields.nativeOnIme(0)"));

        // a tap on the account field: it takes the focus and the keyboard shows
        assertTrue(account.requestFocus());
        // Robolectric's getCurrentFocus returns what the shadow was given, not what requestFocus
        // chose.
        shadowOf(act).setCurrentFocus(account); // Robolectric's getCurrentFocus answers this
        InputMethodManager imm = act.getSystemService(InputMethodManager.class);
        imm.showSoftInput(account, 0);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        // A touch down at 5,5 on the game view hides the keyboard that was shown.
        act.mView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertFalse(shadowOf(imm).isSoftInputVisible());

        Game.gl(act, () -> {
            // Hiding sets the container to GONE but keeps it, so the same root can be checked.
            LoginFields.update(act, false, null, 0);
            return null;
        });
        Game.until(act, "fields hidden", () -> root.getVisibility() == View.GONE);

        // logged in, out of the game by Back and in again: the fields show in the new game view
        AngelicaActivity again = Game.reopen();
        Game.playing(again);
        Game.gl(again, () -> {
            LoginFields.update(again, true, new int[]{100, 100, 300, 130, 100, 150, 300, 180}, 20);
            return null;
        });
        Game.until(again, "login fields again", () -> Game.find(again, EditText.class) != null);
    }
}
