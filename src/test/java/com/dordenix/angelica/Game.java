package com.dordenix.angelica;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

/** Test helper: the app as Android starts it, against the CDN stand-in. */
final class Game {
    private Game() {}

    /** The data root, as AngelicaActivity computes it. */
    static File root() {
        File f = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        return f != null ? f : RuntimeEnvironment.getApplication().getFilesDir();
    }

    static File write(File f, String text) throws Exception {
        return write(f, text.getBytes(StandardCharsets.UTF_8));
    }

    static File write(File f, byte[] b) throws Exception {
        f.getAbsoluteFile().getParentFile().mkdirs();
        Files.write(f.toPath(), b);
        return f;
    }

    static String md5(byte[] b) throws Exception {
        return DataUpdater.hex(MessageDigest.getInstance("MD5").digest(b));
    }

    /** Serves folder with the CDN stand-in and points the data root's cdn.json at it. */
    static CdnServer cdn(File folder) throws Exception {
        folder.mkdirs();
        CdnServer s = CdnServer.start(folder, 0);
        write(new File(root(), "cdn.json"), "{\"enabled\": true, \"baseUrl\": \"" + s.baseUrl() + "\"}");
        return s;
    }

    static AngelicaActivity launch() {
        return Robolectric.buildActivity(AngelicaActivity.class).setup().get();
    }

    /** Launches with the data sync off and waits for the game view. */
    static AngelicaActivity started() throws Exception {
        write(new File(root(), "cdn.json"), "{\"enabled\": false}");
        AngelicaActivity a = launch();
        until(a, "game view", () -> a.mView != null && a.mView.getParent() != null);
        return a;
    }

    /** Runs the main looper until cond holds (20 s at most). */
    static void until(Activity a, String what, BooleanSupplier cond) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("no " + what + "; screen: " + screen(a));
            Thread.sleep(10);
        }
    }

    static String screen(Activity a) {
        return GameHost.screen(a);
    }

    /** Calls c on the game view's GL thread, as the engine does, idling the main looper meanwhile. */
    static <T> T gl(AngelicaActivity a, Callable<T> c) throws Exception {
        FutureTask<T> t = new FutureTask<>(c);
        a.mView.queueEvent(t);
        until(a, "answer from the GL thread", t::isDone);
        return t.get();
    }
}
