package com.dordenix.angelica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchShowsTheGameViewAndHandsTheHelpersToTheEngine() throws Exception {
        AngelicaActivity a = Game.started();
        assertSame(a, AngelicaActivity.mThis);
        assertSame(a.mView, ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0));
        Game.until(a, "launch screen gone", () -> Game.screen(a).isEmpty());
        assertTrue(Engine.said("nativeSetMessageBoxHelperObject(" + MessageBoxHelper.mThis));
        assertTrue(Engine.said("nativeSetMediaPlayerObject(" + AMediaPlayer.mThis));
        assertTrue(Engine.said("nativeSetEditBoxHelperObject(" + AUIEditBoxHelper.mThis));
        assertEquals(1.0f, AngelicaActivity.mResolutionScale, 0);
    }
}
