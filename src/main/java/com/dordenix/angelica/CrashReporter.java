/*
 * Records crashes as text files under <files>/crash and uploads them later. install() builds a
 * header of app version, device and Android details, then passes it to the native handler, which
 * may return a header that replaces it. install() also chains a Java default handler that writes
 * crash_<ms>_java.txt and then calls the previously installed handler. uploadAsync() starts one
 * daemon thread per process that deletes stale files, sorts the rest by the timestamp in their
 * names, and posts at most ten of them.
 */
package com.dordenix.angelica;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/** Crash capture + reporting.
 *  A native handler and a Java UncaughtExceptionHandler both write a
 *  single self-describing crash_<ms>_<kind>.txt into <files>/crash;
 *  uploadAsync() later posts pending files to the server's crash.php. */
final class CrashReporter {
    private static final String TAG = "CrashReporter";
    private static File sDir;
    private static String sCommon = "";
    /**
     * A re-entry guard: after the first Java crash, further calls to onJavaCrash write nothing.
     */
    private static boolean sInHandler;
    /**
     * Read and set under the class lock, so only the first qualifying uploadAsync call starts a
     * thread.
     */
    private static boolean sUploadStarted;
    private static Thread.UncaughtExceptionHandler sPrev;
    /**
     * Caps the size of a Java crash file. post() reads at most 262144 bytes of any file.
     */
    private static final int MAX_BYTES = 256000;
    /**
     * Counts files attempted per start, including ones held for later.
     */
    private static final int MAX_PER_START = 10;
    /**
     * 14 days, which is 1,209,600,000 ms.
     */
    private static final long MAX_AGE_MS = 14L * 24 * 3600 * 1000;

    private CrashReporter() {}

    /** Early: cheap install. Must never throw. */
    static void install(Context ctx, String filesDir) {
        try {
            sDir = new File(filesDir, "crash");
            sDir.mkdirs();
            PackageInfo pi;
            String ver = "?";
            long code = 0;
            try {
                pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                ver = pi.versionName != null ? pi.versionName : "?";
                // getLongVersionCode exists from API 28. Older releases only have the int
                // versionCode.
                code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? pi.getLongVersionCode() : pi.versionCode;
            } catch (Throwable ignored) {}
            // The native side gets the header without the abi line. The Java fallback adds that
            // line to sCommon below.
            String base = "version: " + one(ver) + "\n"
                + "version_code: " + code + "\n"
                + "device: " + one(Build.MANUFACTURER) + " " + one(Build.MODEL) + "\n"
                + "android: " + one(Build.VERSION.RELEASE)
                + " (sdk " + Build.VERSION.SDK_INT + ")\n";
            sCommon = base
                + "abi: " + (Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "?") + "\n";

            try {
                String hdr = nativeInstall(sDir.getAbsolutePath(), base);
                // A non-empty header from native replaces the Java-built one for Java crash files
                // too.
                if (hdr != null && hdr.length() > 0) sCommon = hdr;
            } catch (Throwable t) {
                Log.w(TAG, "native handler not installed: " + t);
            }

            // The previous handler is called after the file is written, so whatever it did on an
            // uncaught exception still happens.
            sPrev = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override public void uncaughtException(Thread t, Throwable e) {
                    onJavaCrash(t, e);
                    if (sPrev != null) sPrev.uncaughtException(t, e);
                }
            });
        } catch (Throwable t) {
            Log.w(TAG, "install failed: " + t);
        }
    }

    private static String one(String s) {
        // Newlines become spaces so each value stays on its own "key: value" header line.
        return s == null ? "?" : s.replace('\n', ' ').replace('\r', ' ').trim();
    }

    private static void onJavaCrash(Thread t, Throwable e) {
        // If install() never set a directory, nothing is written.
        if (sInHandler || sDir == null) return;
        sInHandler = true;
        try {
            long now = System.currentTimeMillis();
            StringBuilder hdr = new StringBuilder(4096);
            // The header time is in seconds, while the file name carries milliseconds.
            hdr.append("JDCRASH 1\nkind: java\ntime: ").append(now / 1000).append('\n');
            hdr.append(sCommon);
            hdr.append("thread: ").append(one(t != null ? t.getName() : "?"))
               .append(" (").append(t != null ? t.getId() : 0).append(")\n");
            byte[] ctxBlk = null, logTail = null;
            try { ctxBlk = nativeContext(); } catch (Throwable ignored) {}
            try { logTail = nativeLog(); } catch (Throwable ignored) {}
            if (ctxBlk != null) hdr.append(new String(ctxBlk, "UTF-8"));
            else hdr.append("server: -\nrole: -\nmap: -\nui: -\nlast_touch: - 0,0 - 0\n");
            hdr.append("---java\n").append(Log.getStackTraceString(e)).append('\n');
            hdr.append("---log\n");  // native log tail below
            byte[] h = hdr.toString().getBytes("UTF-8");

            ByteArrayOutputStream out = new ByteArrayOutputStream(h.length + (logTail != null ? logTail.length : 0) + 16);
            out.write(h, 0, h.length);
            // The log tail is added only if header plus tail fit in MAX_BYTES, otherwise it is
            // left out entirely. For example, a 3000-byte header with a 254000-byte tail gives
            // 257000, so the tail is omitted.
            if (logTail != null && h.length + logTail.length <= MAX_BYTES)
                out.write(logTail, 0, logTail.length);

            File f = new File(sDir, "crash_" + now + "_java.txt");
            FileOutputStream fo = new FileOutputStream(f);
            try {
                byte[] b = out.toByteArray();
                fo.write(b, 0, Math.min(b.length, MAX_BYTES));
                // Syncs to storage so the bytes survive the process dying right after.
                fo.getFD().sync();
            } finally { fo.close(); }
            f.setReadable(true, false);
        } catch (Throwable ignored) {
            // never let crash reporting itself crash the dying process
        }
    }

    /** Debug test hook. */
    static void testThrow() {
        // Posting to the main looper makes the exception uncaught on the main thread, so it goes
        // through the installed handler.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                throw new RuntimeException("JDCrash test: //jcrash");
            }
        });
    }

    /** Async upload, once per process: off the main thread, oldest
     *  timestamp first, file deleted only after the server says ok;
     *  404/408 = held for later, 429 = stop the batch for this start.
     *  Stale files past MAX_AGE are dropped unsent. */
    static void uploadAsync(final String crashApiBaseUrl) {
        try {
            // These early returns do not set sUploadStarted, so a later call with a usable URL can
            // still upload.
            if (sDir == null || crashApiBaseUrl == null || crashApiBaseUrl.length() == 0) return;
            synchronized (CrashReporter.class) {
                if (sUploadStarted) return;
                sUploadStarted = true;
            }
            // A base of "x" or "x/" becomes "x/api/crash.php".
            final String url = (crashApiBaseUrl.endsWith("/") ? crashApiBaseUrl : crashApiBaseUrl + "/")
                + "api/crash.php";
            Thread th = new Thread(new Runnable() {
                @Override public void run() {
                    try { uploadAll(url); } catch (Throwable ignored) {}
                }
            }, "CrashUpload");
            // As a daemon, the thread does not keep the process alive.
            th.setDaemon(true);
            th.start();
        } catch (Throwable ignored) {}
    }

    private static long stamp(File f) {
        String n = f.getName();  // crash_<ms>_<kind>.txt
        try {
            // For "crash_1700_java.txt", a is 6, b is 10, and the result is 1700. A name with no
            // second underscore makes substring throw, so the file's modification time is used
            // instead.
            int a = n.indexOf('_') + 1, b = n.indexOf('_', a);
            return Long.parseLong(n.substring(a, b));
        } catch (Throwable t) { return f.lastModified(); }
    }

    private static void uploadAll(String url) {
        File[] files = sDir.listFiles();
        if (files == null) return;
        long now = System.currentTimeMillis();
        ArrayList<File> pending = new ArrayList<File>();
        for (File f : files) {
            String n = f.getName();
            if (!f.isFile() || !n.startsWith("crash_") || !n.endsWith(".txt")) continue;
            // Age is judged by modification time, not by the name's timestamp.
            if (now - f.lastModified() > MAX_AGE_MS) { f.delete(); continue; }
            pending.add(f);
        }
        File[] arr = pending.toArray(new File[0]);
        Arrays.sort(arr, new Comparator<File>() {
            @Override public int compare(File a, File b) {
                return Long.compare(stamp(a), stamp(b));
            }
        });
        int sent = 0;
        for (File f : arr) {
            // The counter increments before the post, so held files use up the ten slots too.
            if (sent++ >= MAX_PER_START) break;
            int r = post(url, f);
            // A result of 0 keeps the file and moves on to the next one.
            if (r == 1) f.delete();
            else if (r < 0) return;  // transport/backoff: retry next start
        }
    }

    /** 1 done (delete file), 0 hold for later, -1 stop entirely. Success
     *  is a 200 whose body contains "ok": true. */
    private static int post(String url, File f) {
        HttpURLConnection c = null;
        try {
            // Reads at most 262144 bytes, and the array shrinks if fewer bytes are read.
            byte[] b = new byte[(int) Math.min(f.length(), 262144L)];
            FileInputStream in = new FileInputStream(f);
            try {
                int off = 0, n;
                while (off < b.length && (n = in.read(b, off, b.length - off)) > 0) off += n;
                if (off < b.length) b = Arrays.copyOf(b, off);
            } finally { in.close(); }

            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(15000);
            c.setUseCaches(false);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            c.setRequestProperty("X-JD-Crash", "1");
            // The body is streamed with a known length instead of being buffered by the
            // connection.
            c.setFixedLengthStreamingMode(b.length);
            OutputStream os = c.getOutputStream();
            try { os.write(b); } finally { os.close(); }
            int code = c.getResponseCode();
            String resp = "";
            try {
                InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
                if (is != null) {
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    byte[] tmp = new byte[1024];
                    int n;
                    while ((n = is.read(tmp)) > 0 && bo.size() < 4096) bo.write(tmp, 0, n);
                    is.close();
                    resp = bo.toString("UTF-8");
                }
            } catch (Throwable ignored) {}
            Log.i(TAG, "upload " + f.getName() + " -> " + code + " " + resp);
            // (?s) lets . match newlines, so "ok": true with any spacing anywhere in the body
            // counts as success.
            if (code == 200 && resp.matches("(?s).*\"ok\"\\s*:\\s*true.*")) return 1;
            if (code == 429) return -1;
            if (code == 404 || code == 408) return 0;     // hold for later
            // Any other 4xx deletes the file, while 5xx and other codes keep it.
            if (code >= 400 && code < 500) return 1;      // server rejected this file for good
            return 0;
        } catch (Throwable t) {
            // Any exception, including failing to read the file, stops the whole batch.
            return -1;  // transport failure: stop, retry next start
        } finally {
            if (c != null) try { c.disconnect(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Returns the header the native side will use, or null or empty to keep the Java one.
     */
    private static native String nativeInstall(String crashDir, String commonHdr);
    private static native byte[] nativeLog();
    private static native byte[] nativeContext();
}
