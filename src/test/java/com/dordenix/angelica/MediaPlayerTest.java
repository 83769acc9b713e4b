/*
 * Checks video clips played over the game. AMediaPlayer.init and play run on the GL thread and
 * post their views to the main looper. The completion flag starts false for each clip and turns
 * true when the clip ends, when it is tapped, or when the file is missing, and the VideoView is
 * then removed.
 */
package com.dordenix.angelica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerTest {
    @After
    public void end() {
        Game.end();
    }

    /**
     * init must answer true. The main looper is idled because the views are only posted; find
     * returns null when no VideoView is shown.
     */
    private static VideoView play(AngelicaActivity act, String path) throws Exception {
        assertTrue(Game.gl(act, () -> AMediaPlayer.mThis.init(path)));
        Game.gl(act, () -> {
            AMediaPlayer.mThis.play();
            return null;
        });
        shadowOf(Looper.getMainLooper()).idle(); // the views that init and play posted
        return Game.find(act, VideoView.class);
    }

    @Test
    public void aClipPlaysOverTheGameUntilItEndsOrIsTapped() throws Exception {
        AngelicaActivity act = Game.started();
        // The file holds only text; Robolectric's VideoView shadow records the path and state
        // without decoding anything.
        String clip = Game.write(new File(Game.root(), "video/intro.mp4"), "clip").getAbsolutePath();
        VideoView v = play(act, clip);
        assertFalse(AMediaPlayer.isPlayCompletion());
        assertEquals(clip, shadowOf(v).getVideoPath());
        assertEquals(ShadowVideoView.START, shadowOf(v).getCurrentVideoState());
        // The completion listener is called directly, as the player would call it at the end of a
        // clip.
        shadowOf(v).getOnCompletionListener().onCompletion(null);
        assertTrue(AMediaPlayer.isPlayCompletion());
        assertEquals(null, Game.find(act, VideoView.class));

        v = play(act, clip);
        assertFalse(AMediaPlayer.isPlayCompletion());
        // A touch down on the clip ends it early, with the same result as completion.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(AMediaPlayer.isPlayCompletion());
        assertEquals(null, Game.find(act, VideoView.class));

        // The flag is cleared first, so the next check proves that the missing file set it again.
        AMediaPlayer.g_PlayCompletion = false;
        assertEquals(null, play(act, clip + ".missing"));
        assertTrue(AMediaPlayer.isPlayCompletion());
    }
}
