package com.dordenix.angelica;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Instant;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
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

    /** A new folder for the CDN stand-in to serve; its uploads/ lands beside it. */
    static File folder() throws Exception {
        return new File(Files.createTempDirectory("cdn").toFile(), "cdn");
    }

    /** A manifest or patchlist entry for the bytes b. */
    static String entry(String path, byte[] b) throws Exception {
        return "{\"path\": \"" + path + "\", \"size\": " + b.length + ", \"md5\": \"" + md5(b) + "\"}";
    }

    /** Serves folder with the CDN stand-in and points the data root's cdn.json at it. */
    static CdnServer cdn(File folder) throws Exception {
        CdnServer s = serve(folder);
        config("\"baseUrl\": \"" + s.baseUrl() + "\"");
        return s;
    }

    static CdnServer serve(File folder) throws Exception {
        folder.mkdirs();
        CdnServer s = CdnServer.start(folder, 0);
        servers.add(s);
        return s;
    }

    /** The data root's cdn.json, enabled, with these settings. */
    static void config(String settings) throws Exception {
        write(new File(root(), "cdn.json"), "{\"enabled\": true, " + settings + "}");
    }

    static final List<CdnServer> servers = new ArrayList<>();
    private static final List<ActivityController<AngelicaActivity>> started = new ArrayList<>();

    static AngelicaActivity launch() {
        // Robolectric's wall clock starts at 1970 + 100 ms: set it to the real time, as a device's is
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        ActivityController<AngelicaActivity> c = Robolectric.buildActivity(AngelicaActivity.class).setup();
        started.add(c);
        return c.get();
    }

    /** The activity launched last ends, and the app is opened again in the same process. */
    static AngelicaActivity reopen() {
        last().pause().stop().destroy();
        return launch();
    }

    /** After each test: the activities end, the servers stop and the launch screen goes. */
    static void end() {
        for (ActivityController<AngelicaActivity> c : started) if (!c.get().isDestroyed()) c.pause().stop().destroy();
        for (CdnServer s : servers) s.stop();
        started.clear();
        servers.clear();
        LaunchScreen.hide();
        Engine.lines.clear();
        Engine.frames.set(0);
    }

    /** Syncs again, as a new start does, against a healthy CDN with no data; returns that CDN. */
    static CdnServer syncAgain(AngelicaActivity a) throws Exception {
        File cdn = folder();
        write(new File(cdn, "api/version.php"), "{\"ok\": true}");
        write(new File(cdn, "manifest.json"), "{\"files\": []}");
        CdnServer server = cdn(cdn);
        AtomicBoolean ready = new AtomicBoolean();
        new DataUpdater(a, () -> ready.set(true)).start();
        until(a, "data ready", ready::get);
        return server;
    }

    /** The controller of the activity launched last. */
    static ActivityController<AngelicaActivity> last() {
        return started.get(started.size() - 1);
    }

    static void playing(AngelicaActivity a) throws Exception {
        until(a, "game view", () -> a.mView != null);
    }

    /** Waits for the launch screen's error with its retry button. */
    static void failed(AngelicaActivity a, String text) throws Exception {
        until(a, "error " + text, () -> screen(a).contains(text) && screen(a).contains("Thử lại"));
    }

    /** Launches with the data sync off and waits for the game view. */
    static AngelicaActivity started() throws Exception {
        write(new File(root(), "cdn.json"), "{\"enabled\": false}");
        AngelicaActivity a = launch();
        until(a, "game view", () -> a.mView != null && a.mView.getParent() != null);
        return a;
    }

    /** Runs the main looper, one task at a time, until cond holds (20 s at most, by the real clock:
     *  Robolectric stops System.currentTimeMillis in this package). */
    static void until(Activity a, String what, BooleanSupplier cond) throws Exception {
        long end = Instant.now().toEpochMilli() + 20000;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (!cond.getAsBoolean()) {
            if (Instant.now().toEpochMilli() > end) fail("no " + what + "; screen: " + screen(a));
            if (main.isIdle()) Thread.sleep(5);
            else main.runOneTask();
        }
    }

    /** Presses the visible button with this label. */
    static void click(Activity a, String label) {
        click(a.getWindow().getDecorView(), label);
    }

    private static void click(View v, String label) {
        if (v instanceof Button && v.isShown() && ((Button) v).getText().toString().equals(label)) v.performClick();
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) click(((ViewGroup) v).getChildAt(i), label);
    }

    static String screen(Activity a) {
        return GameHost.screen(a);
    }

    /** Starts c on the game view's GL thread, as the engine calls the app. */
    static <T> FutureTask<T> onGl(AngelicaActivity a, Callable<T> c) {
        FutureTask<T> t = new FutureTask<>(c);
        a.mView.queueEvent(t);
        return t;
    }

    /** Calls c on the GL thread, running the main looper meanwhile, and returns its answer. */
    static <T> T gl(AngelicaActivity a, Callable<T> c) throws Exception {
        FutureTask<T> t = onGl(a, c);
        until(a, "answer from the GL thread", t::isDone);
        return t.get();
    }

    /** The first shown view of this type in the activity's window, or null. */
    static <T extends View> T find(Activity a, Class<T> type) {
        return find(a.getWindow().getDecorView(), type);
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (!v.isShown()) return null;
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }
}
