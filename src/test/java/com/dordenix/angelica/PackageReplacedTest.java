/*
 * Sends the package-replaced broadcast to the app's own package. It checks that a notification
 * with the update title is posted and that AngelicaActivity is started in a new task. It then
 * checks that starting the game leaves no notification behind.
 */
package com.dordenix.angelica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageReplacedTest {
    @After
    public void end() {
        Game.end();
    }

    @Test
    public void anUpdatedAppPostsUpdatedAndReopensItself() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        // The broadcast is delivered on the main looper, so the looper must be idled before its
        // results can be read.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getNotification(PackageReplacedReceiver.NOTIF_ID);
        assertEquals("XtremeJD Mobile đã cập nhật", n.extras.getString(Notification.EXTRA_TITLE));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(AngelicaActivity.class.getName(), opened.getComponent().getClassName());
        // Starting an activity from a context that is not an activity, such as a receiver,
        // requires FLAG_ACTIVITY_NEW_TASK on Android.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        Game.started(); // the app, opened, clears the notice
        // Zero means the update notification is gone once the game has started.
        assertEquals(0, shadowOf(nm).size());
    }
}
