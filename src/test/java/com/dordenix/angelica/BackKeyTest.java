/*
 * Checks the order in AngelicaActivity.onBackPressed: an open chat field takes back first, then an
 * open web page, and only with neither does the activity finish.
 */
package com.dordenix.angelica;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackKeyTest {
    @After
    public void end() {
        Game.end();
    }

    @Test
    public void backClosesTheChatFieldThenTheWebPageThenLeaves() throws Exception {
        AngelicaActivity act = Game.started();
        WebViewTest.open(act, "https://example.org/help");
        ChatFieldTest.beat(act);

        act.onBackPressed();
        // ChatField.onBack returned true, so the || short-circuits, WebViewController is never
        // asked and the page stays.
        Game.until(act, "chat close", () -> Engine.said("ChatField.nativeOnClose()"));
        assertNotNull("the page stays while the chat field takes back", Game.find(act, WebView.class));
        Game.gl(act, () -> { // the engine closes its chat
            ChatField.update(act, false, null, 0);
            return null;
        });
        Game.until(act, "chat hidden", () -> !ChatField.isShown());

        // With the chat hidden, onBack falls through to WebViewController, which closes the page
        // and consumes the key without finishing.
        act.onBackPressed();
        assertNull(Game.find(act, WebView.class));
        assertFalse(act.isFinishing());
        act.onBackPressed();
        assertTrue("back with nothing open leaves the game", act.isFinishing());
    }
}
