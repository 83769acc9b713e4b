/*
 * Each replaced call is recorded twice: once in the shared lines list and once on standard output.
 * Test code checks them with said(), which matches by prefix and holds the list's lock while it
 * iterates, because calls can arrive from the GL thread while the test reads. Game.end clears
 * lines and frames after each test. The pck writer builds all entries in memory before it appends,
 * so a file it cannot read returns an error and leaves the pck untouched.
 */
package com.dordenix.angelica;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN for the game engine, the native library that the app loads and that can't be had here.
 * Robolectric shadows (listed in robolectric.properties) replace the static initializers that load
 * the libraries and the natives that the Java side calls. Each call prints one line,
 * "engine: name(arguments)"; nativeStep only counts frames; natives that return data return null.
 */
public final class Engine {
    /** Every line printed, in order, for a host or a test to read. */
    public static final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
    public static final AtomicInteger frames = new AtomicInteger();

    private Engine() {}

    static void call(String name, Object... args) {
        StringBuilder sb = new StringBuilder("engine: ").append(name).append('(');
        for (int i = 0; i < args.length; i++) {
            Object a = args[i];
            if (i > 0) sb.append(", ");
            if (a instanceof String) sb.append('"').append(a).append('"');
            else if (a instanceof Object[]) sb.append(Arrays.toString((Object[]) a));
            else sb.append(a);
        }
        String line = sb.append(')').toString();
        lines.add(line);
        System.out.println(line);
    }

    /** True once a line that starts with the given text was printed. */
    public static boolean said(String start) {
        synchronized (lines) {
            for (String l : lines) if (l.startsWith("engine: " + start)) return true;
        }
        return false;
    }

    // extends ShadowActivity: Robolectric drives the activity through it
    @Implements(AngelicaActivity.class)
    public static class Activity extends org.robolectric.shadows.ShadowActivity {
        @Implementation
        protected static void __staticInitializer__() {}

        @Implementation
        protected static void nativeInit(int width, int height, AssetManager am, String baseDir) {
            call("nativeInit", width, height, am, baseDir);
            // no intro clip to play: the engine reports it finished at once
            AMediaPlayer.nativeOnPlayCompletion();
        }

        @Implementation
        protected static void nativeStep() { frames.incrementAndGet(); }

        @Implementation
        protected static void nativeBackgroundTimeout() { call("nativeBackgroundTimeout"); }
    }

    /** The pck writer: appends each entry as its name (UTF), its length (long), its bytes. */
    @Implements(PckNative.class)
    public static class Pck {
        @Implementation
        protected static void __staticInitializer__() {}

        @Implementation
        protected static String nativePckWrite(String pck, String[] names, String[] files) {
            call("nativePckWrite", pck, names, files);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bo);
            for (int i = 0; i < names.length; i++) {
                try {
                    byte[] b = Files.readAllBytes(new File(files[i]).toPath());
                    out.writeUTF(names[i]);
                    out.writeLong(b.length);
                    out.write(b);
                } catch (Exception e) {
                    return "cannot read " + files[i];
                }
            }
            try (FileOutputStream fo = new FileOutputStream(pck, true)) {
                fo.write(bo.toByteArray());
            } catch (Exception e) {
                return "cannot write " + pck + ": " + e;
            }
            return null;
        }
    }

    @Implements(MessageBoxHelper.class)
    public static class MessageBox {
        @Implementation
        protected static void nativeSetMessageBoxHelperObject(MessageBoxHelper h) {
            call("nativeSetMessageBoxHelperObject", h);
        }
    }

    @Implements(AMediaPlayer.class)
    public static class MediaPlayer {
        @Implementation
        protected static void nativeSetMediaPlayerObject(AMediaPlayer p) {
            call("nativeSetMediaPlayerObject", p);
        }
    }

    @Implements(AUIEditBoxHelper.class)
    public static class EditBox {
        @Implementation
        protected static void nativeSetEditBoxHelperObject(AUIEditBoxHelper h) {
            call("nativeSetEditBoxHelperObject", h);
        }
    }

    @Implements(AngelicaSensorManager.class)
    public static class Sensors {
        @Implementation
        protected static void nativeAccelTick() { call("nativeAccelTick"); }

        @Implementation
        protected static void nativeMotionTick() { call("nativeMotionTick"); }
    }

    @Implements(ChatField.class)
    public static class Chat {
        @Implementation
        protected static void nativeOnText(String s) { call("ChatField.nativeOnText", s); }

        @Implementation
        protected static void nativeOnSend() { call("ChatField.nativeOnSend"); }

        @Implementation
        protected static void nativeOnClose() { call("ChatField.nativeOnClose"); }

        @Implementation
        protected static void nativeOnIme(int bottomPx) { call("ChatField.nativeOnIme", bottomPx); }
    }

    @Implements(LoginFields.class)
    public static class Login {
        @Implementation
        protected static void nativeOnText(int which, String text) { call("LoginFields.nativeOnText", which, text); }

        @Implementation
        protected static void nativeOnSubmit() { call("LoginFields.nativeOnSubmit"); }

        @Implementation
        protected static void nativeOnIme(int height) { call("LoginFields.nativeOnIme", height); }
    }

    @Implements(CrashReporter.class)
    public static class Crash {
        @Implementation
        protected static String nativeInstall(String crashDir, String commonHdr) {
            call("nativeInstall", crashDir, commonHdr.trim().replace('\n', ';'));
            return null;
        }

        @Implementation
        protected static byte[] nativeLog() {
            call("nativeLog");
            return null;
        }

        @Implementation
        protected static byte[] nativeContext() {
            call("nativeContext");
            return null;
        }
    }

    @Implements(PerfReporter.class)
    public static class Perf {
        @Implementation
        protected static void nativePerfInit(String dir, int versionCode) { call("nativePerfInit", dir, versionCode); }

        @Implementation
        protected static void nativePerfSetEnv(int thermal, int batteryTemp, boolean lowMem, int headroom) {
            call("nativePerfSetEnv", thermal, batteryTemp, lowMem, headroom);
        }

        @Implementation
        protected static void nativePerfSleep(int waitUs) { call("nativePerfSleep", waitUs); }

        @Implementation
        protected static void nativePerfFlush() { call("nativePerfFlush"); }
    }
}
