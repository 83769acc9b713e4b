/*
 * Opens web pages through WebViewController.OpenUrl and checks the overlay built for them. The
 * page must load the given URL, and a spinner shows until progress reaches 100. The close button
 * removes the page, and back closes a page without finishing the activity.
 */
package com.dordenix.angelica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    @After
    public void end() {
        Game.end();
    }

    static WebView open(AngelicaActivity act, String url) throws Exception {
        // OpenUrl runs inside Game.gl, and the WebView is looked for only after a wait until it
        // appears.
        Game.gl(act, () -> {
            WebViewController.OpenUrl(url);
            return null;
        });
        Game.until(act, "web page", () -> Game.find(act, WebView.class) != null);
        return Game.find(act, WebView.class);
    }

    @Test
    public void aPageOpensOverTheGameAndClosesByItsButtonOrBack() throws Exception {
        AngelicaActivity act = Game.started();
        WebView page = open(act, "https://example.org/news");
        assertEquals("https://example.org/news", shadowOf(page).getLastLoadedUrl());
        // The page's grandparent holds the spinner at index 1, and the page's own parent holds the
        // close button at index 0.
        View spinner = ((ViewGroup) page.getParent().getParent()).getChildAt(1);
        assertTrue(spinner instanceof ProgressBar && spinner.isShown());
        // Reporting progress 100 through the page's chrome client must hide the spinner.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100); // the page has loaded
        assertFalse(spinner.isShown());
        ((ViewGroup) page.getParent()).getChildAt(0).performClick(); // its close button
        assertNull(Game.find(act, WebView.class));

        open(act, "https://example.org/event");
        act.onBackPressed();
        assertNull(Game.find(act, WebView.class));
        // Back removed only the page; the activity itself keeps running.
        assertFalse(act.isFinishing());
    }
}
