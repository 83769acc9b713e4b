/*
 * Measures the real time that ten renderer frames take at several rates, all run on the GL thread.
 * The renderer's static setFps decides how long each onDrawFrame takes. The test also checks that
 * each frame reaches the engine's frame counter.
 */
package com.dordenix.angelica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.time.Instant;

@RunWith(RobolectricTestRunner.class)
public class FpsTest {
    @After
    public void end() {
        Game.end();
    }

    /** Real milliseconds that ten frames take at this rate, on the GL thread. */
    private static long tenFrames(AngelicaActivity act, int fps) throws Exception {
        return Game.gl(act, () -> {
            // setFps is static, so the rate applies to every renderer until it is set again.
            AngelicaRenderer.setFps(fps);
            Instant start = Instant.now();
            for (int i = 0; i < 10; i++) act.mView.mRenderer.onDrawFrame(GlStandIn.create());
            return Duration.between(start, Instant.now()).toMillis();
        });
    }

    @Test
    public void framesAreSteppedAtTheSetRate() throws Exception {
        AngelicaActivity act = Game.started();
        Game.gl(act, () -> {
            act.mView.mRenderer.onSurfaceCreated(GlStandIn.create(), null);
            return null;
        });
        // These run in order on one renderer, so each rate replaces the one before it.
        long at15 = tenFrames(act, 15), at30 = tenFrames(act, 30), at60 = tenFrames(act, 60), at45 = tenFrames(act, 45);
        String times = at15 + " " + at30 + " " + at60 + " " + at45;
        // The bounds come from ten frames per rate: at 15 that is about 667 ms (660 or more), at
        // 30 about 333 ms, and at 60 about 167 ms (160 or more).
        assertTrue(times, at15 >= 660 && at30 >= 330 && at30 < 660 && at60 >= 160 && at60 < 330);
        assertTrue("any other rate is 60: " + times, at45 >= 160 && at45 < 330);
        // Four rates of ten frames each make 40 frames; Game.end resets the counter after each
        // test.
        assertEquals(40, Engine.frames.get());
    }
}
