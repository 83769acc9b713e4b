/*
 * Checks that the chat field hides itself once the engine's heartbeat stops. After one beat the
 * field survives 2000 ms of main-looper time but is gone by 3000 ms, and the engine is told it
 * closed.
 */
package com.dordenix.angelica;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ChatWatchdogTest {
    @After
    public void end() {
        Game.end();
    }

    @Test
    public void theWatchdogHidesTheFieldOnceTheHeartbeatStops() throws Exception {
        AngelicaActivity act = Game.started();
        ChatFieldTest.beat(act);
        // idleFor advances the paused main looper's clock and runs whatever falls due, so the
        // timeout is probed without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(ChatField.isShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(ChatField.isShown());
        Game.until(act, "close", () -> Engine.said("ChatField.nativeOnClose()"));
    }
}
