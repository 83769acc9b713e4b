package com.dordenix.angelica;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Instant;
import java.util.concurrent.FutureTask;

import javax.microedition.khronos.opengles.GL10;

/**
 * The start: runs the app in its host, Robolectric, as a person meets it (mvn -q test
 * -Dtest=GameHost). The CDN stand-in serves stubs/cdn (or -Dcdn.folder) on the port that the apk's
 * cdn.json names; the launch screen's texts are printed as they change and dialogs are answered
 * with their positive button. Then the game view's renderer is driven as a GL host would drive it,
 * and the app goes to the background and back. Screens are saved under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land") // as the manifest holds the activity
public class GameHost {
    @Test
    public void run() throws Exception {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli()); // a device's wall clock, not 1970's
        CdnServer cdn = CdnServer.start(new File(System.getProperty("cdn.folder", "stubs/cdn")), 18080);
        try {
            // a plain window first loads the host's window and graphics code, so that the app's
            // start does not outlast the data sync and hide its texts
            Robolectric.buildActivity(Activity.class).setup().pause().stop().destroy();
            ActivityController<AngelicaActivity> c = Robolectric.buildActivity(AngelicaActivity.class).setup();
            AngelicaActivity a = c.get();
            sync(a);
            play(a);
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
            c.pause().stop();
            System.out.println("app hidden");
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (started != null && started != service) {
                KeepAliveService s = Robolectric.buildService(KeepAliveService.class, started)
                        .create().startCommand(0, 1).get();
                Bundle n = shadowOf(s).getLastForegroundNotification().extras;
                System.out.println("notification: " + n.getString(Notification.EXTRA_TITLE)
                        + " / " + n.getString(Notification.EXTRA_TEXT));
            }
            c.start().resume();
            idle();
            System.out.println("app shown again; frames stepped: " + Engine.frames.get());
        } finally {
            cdn.stop();
        }
    }

    /** Idles while DataUpdater works, printing the screen as it changes, until the game view shows. */
    private static void sync(AngelicaActivity a) throws Exception {
        String last = "";
        boolean saved = false;
        AlertDialog answered = null;
        long end = Instant.now().toEpochMilli() + 180000;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (a.mView == null || !screen(a).isEmpty()) {
            // one task at a time, so that each text the launch screen shows is seen
            if (main.isIdle()) {
                Thread.sleep(20);
                SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli()); // time goes on
            } else main.runOneTask();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (d != null && d != answered && d.isShowing()) {
                System.out.println("dialog: " + screen(d.getWindow().getDecorView()));
                d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                answered = d;
                continue;
            }
            String s = screen(a);
            if (!s.equals(last)) System.out.println("screen: " + (last = s));
            if (!saved && s.contains("%")) saved = save(a, "target/screen-sync.png");
            if (s.contains("Thử lại") || Instant.now().toEpochMilli() > end) fail(s);
        }
    }

    /** Drives the renderer on the view's GL thread: surface created and changed, then frames. */
    private static void play(AngelicaActivity a) throws Exception {
        GL10 gl = GlStandIn.create();
        AngelicaRenderer r = a.mView.mRenderer;
        FutureTask<Void> frames = new FutureTask<>(() -> {
            r.onSurfaceCreated(gl, null);
            Point p = a.getRenderSize();
            r.onSurfaceChanged(gl, p.x, p.y);
            for (int i = 0; i < 30; i++) r.onDrawFrame(gl);
            return null;
        });
        a.mView.queueEvent(frames);
        while (!frames.isDone()) {
            idle();
            Thread.sleep(10);
        }
        frames.get();
        System.out.println("game view up; frames stepped: " + Engine.frames.get());
        save(a, "target/screen-game.png");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean save(Activity a, String name) throws Exception {
        View v = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(name)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + name);
        return true;
    }

    /** The texts that the activity's window shows, separated by " | ". */
    static String screen(Activity a) {
        return screen(a.getWindow().getDecorView());
    }

    static String screen(View v) {
        StringBuilder sb = new StringBuilder();
        texts(v, sb);
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            sb.append(sb.length() > 0 ? " | " : "").append(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }
}
