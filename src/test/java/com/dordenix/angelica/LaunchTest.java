/*
 * Covers startup and the renderer's life. Launch puts the game view as the first child of the
 * content view, clears the launch screen and hands the helper objects to the engine. The renderer
 * calls nativeInit once, on the first surface. A second onSurfaceCreated, which means the GL
 * context was lost, starts the activity again in a new task and kills the process rather than
 * initialising twice.
 */
package com.dordenix.angelica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @After
    public void end() {
        Game.end();
    }

    @Test
    public void launchShowsTheGameViewAndHandsTheHelpersToTheEngine() throws Exception {
        AngelicaActivity a = Game.started();
        assertSame(a, AngelicaActivity.mThis);
        // The game view is the first child of android.R.id.content.
        assertSame(a.mView, ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0));
        // The launch screen is gone once the text dump of the screen is empty.
        Game.until(a, "launch screen gone", () -> Game.screen(a).isEmpty());
        // Engine.said matches on the recorded call text, so each helper is named by its own
        // toString.
        assertTrue(Engine.said("nativeSetMessageBoxHelperObject(" + MessageBoxHelper.mThis));
        assertTrue(Engine.said("nativeSetMediaPlayerObject(" + AMediaPlayer.mThis));
        assertTrue(Engine.said("nativeSetEditBoxHelperObject(" + AUIEditBoxHelper.mThis));
        assertEquals(1.0f, AngelicaActivity.mResolutionScale, 0);
    }

    @Test
    public void theRendererInitsTheEngineOnceAndANewSurfaceRestartsTheApp() throws Exception {
        AngelicaActivity act = Game.started();
        Point size = act.getRenderSize();
        AngelicaRenderer r = act.mView.mRenderer;
        // The surface callbacks run by hand on the GL thread, in the order a device gives them:
        // created, changed, then frames.
        Game.gl(act, () -> {
            r.onSurfaceCreated(GlStandIn.create(), null);
            r.onSurfaceChanged(GlStandIn.create(), size.x, size.y);
            r.onDrawFrame(GlStandIn.create());
            r.onDrawFrame(GlStandIn.create());
            return null;
        });
        // nativeInit gets the larger side first, then the smaller, so a 1920x1080 render size is
        // sent as 1920, 1080 whatever the orientation.
        assertTrue(Engine.said("nativeInit(" + Math.max(size.x, size.y) + ", " + Math.min(size.x, size.y)
                + ", " + act.getAssets() + ", \"" + AngelicaActivity.mSDCardRootDir + "\")"));
        assertEquals(2, Engine.frames.get());

        Game.gl(act, () -> {
            // A second surface creation means the GL context was lost.
            r.onSurfaceCreated(GlStandIn.create(), null); // the GL context was lost
            return null;
        });
        Intent relaunch = shadowOf(act.getApplication()).getNextStartedActivity();
        assertEquals(AngelicaActivity.class.getName(), relaunch.getComponent().getClassName());
        // Only the two task flags are masked out and compared; any other flags may be present.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                relaunch.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        // Engine.lines still holds the whole run, so exactly one nativeInit line proves the new
        // surface did not initialise again.
        assertEquals(1, Engine.lines.stream().filter(l -> l.startsWith("engine: nativeInit(")).count());
    }
}
