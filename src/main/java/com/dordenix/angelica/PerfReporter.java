/*
 * Collects performance data for a session through native calls and uploads files from earlier
 * sessions to a server. install must run first: it stores the application context, the output
 * directory and the start time, and sets sNativeOk only if the native init succeeds, so
 * reportSleep, flush and startEnv do nothing until then. While the app runs, reportSleep and a
 * main-thread timer started by startEnv pass sleep times and device conditions to the native side.
 * uploadAsync, once per process, starts a thread that posts JSON files stamped before this start,
 * oldest first, each wrapped with a device description built from Build, system services and the
 * values saved by saveGlInfo.
 */
package com.dordenix.angelica;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

// 性能上报模块:
//   - install():  创建输出目录并初始化原生缓冲
//   - reportSleep(): 上报一次 sleep 时长(微秒)
//   - flush(): 让原生层落盘
//   - uploadAsync(): 后台线程上传本次启动之前落盘的会话文件
final class PerfReporter {
    private static final String TAG = "PerfReporter";
    private static final String PREFS = "jd_perf";
    /**
     * Largest session file read for upload, in bytes; post discards bigger files without reading
     * them.
     */
    private static final int MAX_FILE = 32768;
    /**
     * Largest serialized upload body in bytes; a file under MAX_FILE can still be dropped once it
     * is wrapped with device data and passes this size.
     */
    private static final int MAX_BODY = 32768;
    private static final int MAX_PER_START = 5;             // 单次启动最多上传的文件数
    /**
     * Files whose modification time is older than this are deleted by uploadAll, whether or not
     * they would have been uploaded.
     */
    private static final long MAX_AGE_MS = 14L * 24 * 3600 * 1000; // 14 天
    private static final long ENV_PERIOD_MS = 10000L;       // 环境轮询周期

    /**
     * Set only after nativePerfInit returns; reportSleep clears it on failure, so one failing
     * native call turns off later sleep reports, flushes and env starts.
     */
    private static boolean sNativeOk = false;
    /**
     * Wall-clock time of install; uploadAll sends only files whose name stamp is earlier than
     * this.
     */
    private static long sStartMs;
    private static long sVersionCode;
    /**
     * Guarded by the class lock in uploadAsync so that at most one upload thread starts per
     * process.
     */
    private static boolean sUploadStarted = false;
    private static Context sCtx;
    private static File sDir;
    private static Handler sHandler;

    private PerfReporter() {}

    static void install(Context ctx, String perfDir) {
        // The context, directory and start time are set before the native init, so even if the
        // native call throws (caught as Throwable), saveGlInfo and uploadAsync still work while
        // sNativeOk stays false.
        try {
            sCtx = ctx.getApplicationContext();
            sDir = new File(perfDir, "perf");
            // The mkdirs result is ignored; if the directory cannot be made, listFiles in
            // uploadAll returns null and the upload ends there.
            sDir.mkdirs();
            sStartMs = System.currentTimeMillis();
            sVersionCode = versionCode(ctx);
            nativePerfInit(sDir.getAbsolutePath(), (int) sVersionCode);
            sNativeOk = true;
        } catch (Throwable e) { Log.w(TAG, "install failed: " + e); }
    }

    private static long versionCode(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // API 28 added the long version code, and older releases only have the int field; any
            // failure yields 0, which post treats as unknown.
            return Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode;
        } catch (Throwable e) { return 0; }
    }

    // sleep 上报, 单位换算为微秒并封顶 1 秒
    static void reportSleep(long requestNs) {
        if (!sNativeOk) return;
        // Example: 2,500,000 ns becomes 2500 µs, and 3,000,000,000 ns is capped at 1,000,000. A
        // native failure clears sNativeOk, so later calls return at once.
        try { nativePerfSleep((int) Math.min(requestNs / 1000L, 1_000_000L)); }
        catch (Throwable e) { sNativeOk = false; }
    }

    static void flush() {
        if (!sNativeOk) return;
        // Unlike reportSleep, a failing flush leaves sNativeOk set.
        try { nativePerfFlush(); } catch (Throwable e) {}
    }

    // 保存 GL 字符串与渲染分辨率; sCtx 未初始化时直接 return
    static void saveGlInfo(String gpu, int w, int h) {
        try {
            if (sCtx == null) return;
            // Mode 0 is private; deviceInfo reads these values back during an upload, which may
            // happen in a later process.
            SharedPreferences.Editor ed = sCtx.getSharedPreferences(PREFS, 0).edit();
            ed.putString("gpu", gpu != null ? gpu : "");
            ed.putInt("res_w", w);
            ed.putInt("res_h", h);
            ed.apply();
        } catch (Throwable e) {}
    }

    // ******************************** 环境轮询 ********************************
    static void startEnv() {
        try {
            // Needs a successful install, because pushEnv uses sCtx and the native call.
            if (!sNativeOk || sCtx == null) return;
            if (sHandler == null) sHandler = new Handler(Looper.getMainLooper());
            // Removing before posting keeps repeated startEnv calls from running two
            // self-rescheduling chains at once.
            sHandler.removeCallbacks(sEnvTick);
            sHandler.post(sEnvTick);
        } catch (Throwable e) {}
    }

    static void stopEnv() {
        // Drops only the pending tick; the handler is kept so that startEnv can resume the loop.
        try { if (sHandler != null) sHandler.removeCallbacks(sEnvTick); } catch (Throwable e) {}
    }

    private static final Runnable sEnvTick = new Runnable() {
        @Override public void run() {
            pushEnv();
            // The tick reschedules itself, so after startEnv it repeats every ENV_PERIOD_MS on the
            // main thread until stopEnv removes the pending post.
            if (sHandler != null) sHandler.postDelayed(this, ENV_PERIOD_MS);
        }
    };

    private static void pushEnv() {
        // -1 is sent for any value the platform cannot supply, for example thermal status below
        // API 29 or headroom below API 30.
        int thermal = -1, headroom = -1;
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                PowerManager pm = (PowerManager) sCtx.getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    thermal = pm.getCurrentThermalStatus();
                    if (Build.VERSION.SDK_INT >= 30) {
                        float h = pm.getThermalHeadroom(10); // 预测 10s 后的热余量
                        // Example: a headroom of 0.85 becomes 85, and 12.0 is clamped to 9.99 and
                        // sent as 999; NaN or a negative value keeps -1.
                        if (!Float.isNaN(h) && h >= 0)
                            headroom = Math.round(Math.min(h, 9.99f) * 100f); // 0..999, -1 表示不可用
                    }
                }
            }
            int batT = -1;
            // Registering a null receiver for the sticky battery broadcast just returns the last
            // battery intent; its temperature extra is in tenths of a degree Celsius.
            Intent bi = sCtx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (bi != null) batT = bi.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
            boolean lowMem = false;
            ActivityManager am = (ActivityManager) sCtx.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) { ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo(); am.getMemoryInfo(mi); lowMem = mi.lowMemory; }
            // Any exception skips this push entirely; the next tick still gets posted and tries
            // again.
            nativePerfSetEnv(thermal, batT, lowMem, headroom);
        } catch (Throwable e) {}
    }

    // ******************************** 上传 ********************************
    static void uploadAsync(final String apiBase) {
        try {
            // Bad arguments return before the flag is set, so a later call with a valid base can
            // still start the upload.
            if (sDir == null || sCtx == null || apiBase == null || apiBase.length() == 0) return;
            synchronized (PerfReporter.class) {
                if (sUploadStarted) return;
                sUploadStarted = true;
            }
            // A trailing slash is added only when it is missing, so "base" and "base/" both give
            // "base/api/perf.php".
            final String endpoint = (apiBase.endsWith("/") ? apiBase : apiBase + "/") + "api/perf.php";
            Thread t = new Thread(new Runnable() {
                @Override public void run() {
                    try { uploadAll(endpoint); } catch (Throwable e) {}
                }
            }, "PerfUpload");
            // A daemon thread does not keep the process alive, and the network work stays off the
            // caller's thread.
            t.setDaemon(true);
            t.start();
        } catch (Throwable e) {}
    }

    // 取文件名中 '_' 与 '.' 之间的时间戳; 解析失败时退回修改时间
    private static long stamp(File f) {
        String n = f.getName();
        try {
            // Example: "perf_12345.json" gives 12345. A name with no '.' after the '_' makes
            // substring throw, and a non-numeric part makes parseLong throw; both fall back to the
            // modification time.
            int a = n.indexOf('_'), b = n.indexOf('.', a + 1);
            return Long.parseLong(n.substring(a + 1, b));
        } catch (Throwable e) { return f.lastModified(); }
    }

    private static void uploadAll(String endpoint) {
        final File[] listed = sDir.listFiles();
        if (listed == null) return;
        long now = System.currentTimeMillis();
        ArrayList<File> files = new ArrayList<File>();
        for (File f : listed) {
            final String name = f.getName();
            if (!f.isFile() || !name.startsWith("perf_")) continue;
            // Expiry uses the modification time, not the name stamp, and applies to every perf_
            // file, including non-JSON ones.
            if (now - f.lastModified() > MAX_AGE_MS) { f.delete(); continue; }   // 过期清理
            if (name.endsWith(".json") && stamp(f) < sStartMs) files.add(f);     // 只传本次启动之前的
        }
        if (files.isEmpty()) return;
        File[] arr = files.toArray(new File[0]);
        // Sorted oldest first by name stamp, so with the per-start limit the earliest sessions go
        // out before newer ones.
        Arrays.sort(arr, new Comparator<File>() {
            @Override public int compare(File a, File b) { return Long.compare(stamp(a), stamp(b)); }
        });
        JSONObject dev = deviceInfo();   // 设备信息只读一次
        int done = 0;
        for (File f : arr) {
            // The counter rises on each attempt, including files that post discards, so at most
            // five files are tried per start and the rest wait for later starts.
            if (done++ >= MAX_PER_START) break;
            // A result of 1 (sent or discarded) deletes the file; -1 keeps it and ends the loop,
            // so later files are not tried against a failing server.
            int code = post(endpoint, f, dev);
            if (code == 1) f.delete();   // 已处理: 删除文件
            else if (code < 0) break;    // 失败: 停止本轮上传
        }
    }

    // 设备信息
    private static String clean(String s){ if (s==null) return ""; s=s.trim(); return s.equalsIgnoreCase("unknown")? "" : s; }
    /**
     * Fields are added in order inside one try, so an exception leaves the later keys out but
     * still returns what was filled; clean turns null and "unknown" (any case) into empty strings.
     */
    private static JSONObject deviceInfo() {
        JSONObject d = new JSONObject();
        try {
            d.put("manufacturer", clean(Build.MANUFACTURER));
            d.put("model", clean(Build.MODEL));
            String soc = "";
            if (Build.VERSION.SDK_INT >= 31) {
                String socMaker = clean(Build.SOC_MANUFACTURER);
                String socModel = clean(Build.SOC_MODEL);
                // Trimming drops the space when one part is empty, for example "" and "X" give
                // "X".
                soc = (socMaker + " " + socModel).trim();
            }
            d.put("soc", soc);
            d.put("sdk", Build.VERSION.SDK_INT);
            d.put("release", clean(Build.VERSION.RELEASE));
            d.put("abi", Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "");
            long memMb = 0;
            try {
                ActivityManager am = (ActivityManager) sCtx.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                // Shifting by 20 converts bytes to MiB, for example 8,589,934,592 bytes gives
                // 8192.
                am.getMemoryInfo(mi); memMb = mi.totalMem >> 20;
            } catch (Throwable e) {}
            d.put("ram_mb", memMb);
            int hz = 0;
            try {
                WindowManager wm = (WindowManager) sCtx.getSystemService(Context.WINDOW_SERVICE);
                hz = Math.round(wm.getDefaultDisplay().getRefreshRate());
            } catch (Throwable e) {}
            d.put("refresh_hz", hz);
            // 渲染分辨率: 优先用 saveGlInfo 保存的值, 否则按 getRenderSize 与缩放比例估算
            SharedPreferences sp = sCtx.getSharedPreferences(PREFS, 0);
            int rw = sp.getInt("res_w", 0), rh = sp.getInt("res_h", 0);
            if ((rw <= 0 || rh <= 0) && AngelicaActivity.mThis != null) {
                Point rs = AngelicaActivity.mThis.getRenderSize();
                // Width takes the longer side and height the shorter, so the result is landscape
                // in any orientation: 1080x2400 at scale 0.5 gives 1200x540.
                rw = Math.round(Math.max(rs.x, rs.y) * AngelicaActivity.mResolutionScale);
                rh = Math.round(Math.min(rs.x, rs.y) * AngelicaActivity.mResolutionScale);
            }
            d.put("res_w", rw);
            d.put("res_h", rh);
            d.put("gpu", sp.getString("gpu", ""));
        } catch (Throwable e) {}
        return d;
    }

    // 上传单个文件。1=已处理(可删除) -1=失败(保留文件, 停止本轮上传)
    private static int post(String endpoint, File f, JSONObject dev) {
        HttpURLConnection conn = null;
        try {
            // Every discard returns 1 so that uploadAll deletes the file; only network or server
            // trouble keeps it.
            if (f.length() > MAX_FILE) return 1;                    // 过大的丢弃
            byte[] data = new byte[(int) f.length()];
            FileInputStream in = new FileInputStream(f);
            try {
                // Reads until the array is full or the stream ends; a short read (the file shrank)
                // is trimmed so the JSON parser sees only the bytes actually read.
                int got = 0, r;
                while (got < data.length && (r = in.read(data, got, data.length - got)) > 0) got += r;
                if (got < data.length) data = Arrays.copyOf(data, got);
            } finally { in.close(); }
            JSONObject session;
            try { session = new JSONObject(new String(data, "UTF-8")); }
            catch (Throwable e) { return 1; }                       // 损坏的文件丢弃
            JSONArray segs = session.optJSONArray("segments");
            if (segs == null || segs.length() == 0) return 1;        // 没有数据段

            // The session's own version code wins; a missing or non-positive vc falls back to that
            // of the running app.
            long vc = session.optLong("vc", sVersionCode);
            if (vc <= 0) vc = sVersionCode;
            JSONObject env = new JSONObject();
            env.put("v", 1);
            env.put("platform", "android");
            env.put("version_code", vc);
            env.put("device", dev);
            env.put("session", session);

            byte[] body = env.toString().getBytes("UTF-8");
            if (body.length > MAX_BODY) return 1;                   // 过大丢弃

            conn = (HttpURLConnection) new URL(endpoint).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(15000);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-JD-Perf", "1");
            // Fixed-length mode sends the known body size without chunked encoding or buffering.
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            try { out.write(body); } finally { out.close(); }

            int code = conn.getResponseCode();
            String resp = "";
            try {
                // Error responses come from getErrorStream, which can return null, hence the check
                // below.
                InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
                if (is != null) {
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    // Reading stops once the buffer holds 4096 bytes or more, so the logged reply
                    // is at most 5119 bytes.
                    byte[] buf = new byte[1024]; int rn;
                    while ((rn = is.read(buf)) > 0 && bo.size() < 4096) bo.write(buf, 0, rn);
                    is.close(); resp = bo.toString("UTF-8");
                }
            } catch (Throwable e) {}
            Log.i(TAG, "upload " + f.getName() + " -> " + code + " " + resp);
            // Success needs both status 200 and an "ok": true member anywhere in the body; a 200
            // with "ok": false falls through to the last line and returns -1.
            if (code == 200 && resp.matches("(?s).*\"ok\"\\s*:\\s*true.*")) return 1;
            if (code == 429 || code == 404 || code == 408) return -1;  // 限流/未找到/超时 -> 停止
            // Example: 400 or 413 returns 1 and the file is dropped; 500, 503 or any 3xx returns
            // -1 and the file is retried on a later start.
            return code >= 400 && code < 500 ? 1 : -1;                 // 其他 4xx 丢弃文件, 其余错误保留
        } catch (Throwable e) {
            // Covers read errors, URL errors, timeouts and JSON put failures alike.
            return -1;   // 异常: 保留文件
        } finally {
            if (conn != null) try { conn.disconnect(); } catch (Throwable e) {}
        }
    }

    /**
     * If these have no native implementation, the call in install throws and its catch leaves
     * sNativeOk false.
     */
    private static native void nativePerfInit(String dir, int versionCode);
    private static native void nativePerfSetEnv(int thermal, int batteryTemp, boolean lowMem, int thermalHeadroom);
    private static native void nativePerfSleep(int waitUs);
    private static native void nativePerfFlush();
}
