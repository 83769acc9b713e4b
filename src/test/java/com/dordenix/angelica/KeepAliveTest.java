/*
 * Checks what happens when the app goes to the background. Stopping the activity asks for
 * KeepAliveService, and the test then starts that service as the system would. The service shows a
 * foreground notification and holds a wake lock. After five minutes hidden, the engine hears
 * nativeBackgroundTimeout and the service stops. If the activity comes back sooner, a late start
 * makes the service stop itself with no timeout.
 */
package com.dordenix.angelica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {
    /**
     * Robolectric's shadow of this application records which services were started and stopped.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void end() {
        Game.end();
    }

    /** The app goes to the background; the system then starts the service that it asked for. */
    private KeepAliveService hide(ActivityController<AngelicaActivity> c) {
        // Only pause and stop: the service is asked for when the activity stops, not when it is
        // destroyed.
        c.pause().stop();
        Intent it = shadowOf(app).getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), it.getComponent().getClassName());
        // Robolectric does not run a requested service, so the test builds it from the recorded
        // intent and delivers start id 1.
        return Robolectric.buildService(KeepAliveService.class, it).create().startCommand(0, 1).get();
    }

    @Test
    public void aHiddenAppKeepsItsLinkFiveMinutesThenTheEngineIsTold() throws Exception {
        Game.started();
        KeepAliveService s = hide(Game.last());
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("XtremeJD Mobile đang chạy nền", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // One second short of five minutes the engine must not be told yet; the next second
        // crosses the mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5).minusSeconds(1));
        assertFalse(Engine.said("nativeBackgroundTimeout"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Engine.said("nativeBackgroundTimeout()"));
        // At the timeout the service also asks for its own stop.
        assertEquals(KeepAliveService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void comingBackSoonerStopsTheServiceWithoutATimeout() throws Exception {
        Game.started();
        ActivityController<AngelicaActivity> c = Game.last();
        c.pause().stop();
        // Four minutes hidden stays under the five-minute timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        c.start().resume();
        // the start that the system still owed arrives after the app came back
        Intent it = shadowOf(app).getNextStartedService();
        KeepAliveService s = Robolectric.buildService(KeepAliveService.class, it).create().startCommand(0, 1).get();
        // A start that arrives after the app is visible again makes the service stop itself.
        assertTrue(shadowOf(s).isStoppedBySelf());
        // Idling two more minutes passes the original five-minute mark, which proves the timer was
        // never armed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertFalse(Engine.said("nativeBackgroundTimeout"));
    }
}
