package com.dordenix.angelica;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Auto data updater. Runs before the game is shown: checks the app version,
 * downloads and MD5-verifies the data files listed in the CDN manifest, then
 * applies optional incremental patches. The game starts only afterwards.
 */
class DataUpdater {
    private static final String TAG = "DataUpdater";

    private static final String STATE_NAME = ".data_manifest.json";

    /** Core packs that must exist for an install without a state snapshot. */
    private static final String[] KEY_FILES = {
        "configs.pck", "interfaces.pck", "textures.pck", "models.pck",
    };

    /** Parallel download threads. */
    private static final int PARALLEL = 3;

    private final AngelicaActivity mAct;
    private final Runnable mOnReady;
    private final File mRoot;
    private volatile boolean mCancelled = false;

    private String mBaseUrl = "";
    // Ordered origins to try: the configured baseUrl first, then the
    // fallback hosts when an origin is unreachable.
    private final java.util.List<String> mBaseUrls = new java.util.ArrayList<>();
    // https origin from cdn.json (httpsBaseUrl), listed first in apiBases().
    // Empty when absent/invalid.
    private String mHttpsBase = "";
    private boolean mEnabled = true;
    // Separate origin for file downloads (cdn.json / version.php dataUrl).
    // Empty = use the API origin.
    private String mDataUrl = "";
    // Origin the current data manifest was fetched from; file downloads come
    // from here.
    private volatile String mDataBase = "";

    // ---- resume state: per-file markers live in one json, survives restarts
    private boolean mStateComplete = false;
    private String mDownloadError = null;
    private final JSONObject mStateSizes = new JSONObject();    // path -> size
    private final JSONObject mStateVerified = new JSONObject(); // path -> size:md5
    private long mLastSave = 0;

    // pack format v2: manifest carries a format version and an optional shared
    // bundle table; file entries may carry a "parts" ranged-assembly spec.
    private boolean mV2 = false;
    private String mDataVersion = "";
    private static class Bundle {
        String url, md5;
        long size;
        boolean ifMissing;
    }
    private final HashMap<String, Bundle> mBundleOf = new HashMap<>();
    private static class Part {
        String url, md5;
        long offset, size;
        // set when the part is served as a per-part zip whose single member
        // inflates to `size` raw bytes. null => plain part.
        String zipMd5;
        long zipSize;
    }
    private static class Entry {
        String path, md5;
        long size;
        boolean ifMissing;
        java.util.List<Part> parts;    // ranged parts (format v2), null = whole file
        AtomicInteger left;            // parts still to download
    }
    private static class Task {        // one download unit: a whole bundle OR a part
        Bundle b;                      //   bundle: set here, wanted = member files to extract
        java.util.List<Entry> wanted;
        Entry e;                       //   part: the large file it belongs to
        Part part;
        int partIdx = -1;              //   part: index within e.parts (-1 = bundle task)
        int idx;                       //   part index, for labels
        long bytes;                    //   what the download cache holds: zip size, or raw size
    }

    // ---- optional incremental patches ---------------------------------------
    // Applied after the full data sync only when the server offers versioned
    // patches (version.php `patch` block and/or <patch>/patchlist.json).
    private boolean mPatchEnabled = true;
    private String mPatchPath = "patch/";
    private boolean mPatchPathExplicit = false;
    private boolean mApiPatch = false;
    private int mApiPatchLatest = 0;
    private String mApiPatchBase = "";
    private String mApiPatchList = "patch/patchlist.json";
    private int mPatchVersion = 0;
    private String mPatchBase = "";
    private String mPatchManifest = "";  // dataVersion the applied patches sit on
    private final JSONObject mPatched = new JSONObject(); // path -> "size:mtime", written by us
    private boolean mPatchRechecked = false;
    private static final String PATCH_STATE = ".patch_state.json";

    private static class PatchItem {
        String path, pck, entry, url, md5, zmd5;
        long size, zsize;
        File raw;
    }

    private interface ProgressCb { void on(long bytes); }

    DataUpdater(AngelicaActivity act, Runnable onReady) {
        mAct = act;
        mOnReady = onReady;
        mRoot = new File(AngelicaActivity.mSDCardRootDir);
    }

    void start() {
        mCancelled = false;
        new Thread(new Runnable() {
            public void run() { runSafe(); }
        }, TAG).start();
    }

    void cancel() {
        mCancelled = true;
        AppUpdater.cancelActive();
    }

    private void status(final int pct, final String text) {
        mAct.runOnUiThread(new Runnable() {
            public void run() { LaunchScreen.setProgress(pct, text); }
        });
    }

    private void fail(final String text) {
        Log.e(TAG, text);
        mAct.runOnUiThread(new Runnable() {
            public void run() {
                LaunchScreen.setError(text);
                LaunchScreen.showButton("Thử lại", new Runnable() {
                    public void run() { LaunchScreen.hideButton(); start(); }
                });
            }
        });
    }

    private void ready() {
        if (mCancelled) return;
        mAct.runOnUiThread(new Runnable() {
            public void run() {
                LaunchScreen.hideButton();
                mOnReady.run();
            }
        });
    }

    private void runSafe() {
        try {
            run();
        } catch (Throwable e) {
            Log.e(TAG, "updater failed", e);
            fail("Lỗi cập nhật dữ liệu: " + e);
        }
    }

    private void run() throws Exception {
        loadConfig();
        loadState();
        AppUpdater.cleanup(installedVersionCode());

        if (!mEnabled || mBaseUrl.length() == 0) {
            // no CDN configured: boot as-is
            Log.i(TAG, "CDN disabled");
            ready();
            return;
        }

        status(0, "Đang kiểm tra dữ liệu...");

        // version check first: maintenance gate + app update + file-host
        // origin, in one request
        JSONObject ver = null;
        java.util.HashSet<String> deadHosts = new java.util.HashSet<>();
        for (int b = 0; b < mBaseUrls.size() && ver == null && !mCancelled; b++) {
            try {
                String u = mBaseUrls.get(b);
                JSONObject v = new JSONObject(httpGetString(u + "api/version.php?platform=android&versionCode="
                        + installedVersionCode()));
                if (!v.optBoolean("ok", false)) continue;
                ver = v;          // this origin is also the API origin the app
                mBaseUrl = u;     //   will use at runtime for this session
                publishApiBases();
            } catch (Exception e) {
                // refused/timeout = the network drops the host; remember it so
                // the manifest fetch below doesn't burn another timeout on it
                if (e instanceof java.net.ConnectException
                        || e instanceof java.net.SocketTimeoutException
                        || e instanceof java.net.UnknownHostException
                        || e instanceof java.net.NoRouteToHostException) {
                    deadHosts.add(mBaseUrls.get(b));
                }
                Log.w(TAG, "version.php failed on " + mBaseUrls.get(b) + ": " + e);
            }
        }
        if (mCancelled) return;
        if (ver != null) {
            CrashReporter.uploadAsync(mBaseUrl);  // server is healthy: ship pending crash logs
            PerfReporter.uploadAsync(mBaseUrl);   // + perf logs
        }
        String manifestName = "manifest.json";  // default until version.php says otherwise
        if (ver != null) {
            if (ver.optBoolean("maintenance", false)) {
                String msg = ver.optString("maintenanceMessage", "");
                fail(msg.length() > 0 ? msg : "Máy chủ đang bảo trì");
                return;
            }
            // data block: which manifest to fetch
            JSONObject d = ver.optJSONObject("data");
            if (d != null) {
                String m = d.optString("manifest", "");
                if (m.length() > 0) manifestName = m;
            }
            // separate file host: API stays on baseUrl, downloads use
            // dataUrl when the CDN provides one (empty = same origin)
            String du = normUrl(ver.optString("dataUrl", ""));
            if (du.length() > 0) mDataUrl = du;

            // `patch` block: enables the incremental-update phase after the
            // full data sync
            JSONObject pj = ver.optJSONObject("patch");
            if (pj != null) {
                mApiPatch = true;
                mApiPatchLatest = pj.optInt("latest", 0);
                mApiPatchBase = pj.optString("base", "");
                String l = pj.optString("list", "").trim();
                if (l.length() > 0 && l.endsWith(".json") && isSafeRel(l)) mApiPatchList = l;
                Log.i(TAG, "version.php patch: latest=" + mApiPatchLatest
                        + " base=" + mApiPatchBase + " list=" + mApiPatchList);
            }

            // force-update gate
            if (!checkAppUpdate(ver.optJSONObject("app"), true)) return;
            if (mCancelled) return;
        }

        JSONObject manifest = null;
        String err = "";
        // Primary: the dedicated data-file origin. Only on failure fall back
        // to the base urls below.
        mDataBase = "";
        if (mDataUrl.length() > 0) {
            for (int a = 0; a < 2 && manifest == null && !mCancelled; a++) {
                try {
                    manifest = new JSONObject(httpGetString(mDataUrl + manifestName));
                    mDataBase = mDataUrl;
                } catch (Exception e) {
                    Log.w(TAG, "manifest fetch failed on dataUrl " + mDataUrl + ": " + e);
                }
            }
            if (manifest == null) {
                Log.w(TAG, "dataUrl unusable, falling back to base urls");
            } else {
                Log.i(TAG, "data from " + mDataUrl);
            }
        }

        // ---- manifest fetch with host switching ----
        // When version.php answered, its origin is live and the only one tried.
        // Otherwise every base url is tried, skipping hosts found unreachable
        // above - unless all of them were, then all get a single pass.
        int manifestPasses = ver == null && deadHosts.size() >= mBaseUrls.size() ? 1 : 2;
        for (int pass = 0; pass < manifestPasses && manifest == null && !mCancelled; pass++) {
            java.util.List<String> tryList = new java.util.ArrayList<>();
            if (ver != null) {
                tryList.add(mBaseUrl); // live origin from version.php: no probing
            } else {
                for (String u : mBaseUrls) {
                    if (deadHosts.contains(u) && manifestPasses != 1) continue;
                    tryList.add(u);
                }
            }
            for (String u : tryList) {
                try {
                    manifest = new JSONObject(httpGetString(u + manifestName));
                    mBaseUrl = u; // downloads follow the working origin
                    publishApiBases();
                    break;
                } catch (Exception e) {
                    err = e.toString();
                    Log.w(TAG, "manifest fetch failed on " + u + ": " + err);
                }
            }
            if (manifest == null && pass == 0) Thread.sleep(1000);
        }

        if (mCancelled) return;
        // files come from the origin that served the manifest
        if (mDataBase.length() == 0) mDataBase = mBaseUrl;

        if (manifest == null) {
            // server unreachable: only a complete prior sync may run offline
            if (localDataComplete()) {
                status(100, "Không kết nối được máy chủ, chạy chế độ offline");
                Thread.sleep(1200);
                ready();
            } else {
                fail("Không kết nối được máy chủ và dữ liệu chưa đầy đủ (" + err + ")");
            }
            return;
        }

        // manifest.app update offer, used when version.php wasn't reachable
        // (never forced)
        if (ver == null) {
            checkAppUpdate(manifest.optJSONObject("app"), false);
            if (mCancelled) return;
        }

        // format >= 2: bundles + ranged parts
        mV2 = manifest.optInt("format", 1) >= 2;
        if (mV2) parseBundles(manifest.optJSONArray("bundles"));

        java.util.List<Entry> entries = new java.util.ArrayList<>();
        JSONArray arr = manifest.getJSONArray("files");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            Entry e = new Entry();
            e.path = o.getString("path");
            if (!isSafePath(e.path)) {          // never let a manifest write outside root
                Log.w(TAG, "skip unsafe manifest path: " + e.path);
                continue;
            }
            e.size = o.getLong("size");
            e.md5 = o.getString("md5").toLowerCase(Locale.US);
            // download only if the file is absent; not recorded in the size
            // snapshot
            e.ifMissing = o.optBoolean("ifMissing", false);
            // ranged-assembly spec (absent = whole-file download)
            JSONArray pa = o.optJSONArray("parts");
            if (mV2 && pa != null && pa.length() > 0) parseParts(e, pa);
            entries.add(e);
        }
        mDataVersion = manifest.optString("dataVersion", "");

        // patch state belongs to one base dataVersion: drop it when the base
        // changed, before anything else reads the markers
        if (mPatchManifest.length() > 0 && !mPatchManifest.equals(mDataVersion)) {
            Log.i(TAG, "base changed " + mPatchManifest + " -> " + mDataVersion
                    + ", dropping patch state");
            resetPatchState();
        }

        // full MD5 only for size-matching files whose (size,md5) isn't already
        // marked verified; everything else costs just a size stat
        java.util.List<Entry> list = new java.util.ArrayList<>();
        java.util.List<Entry> toDownload = new java.util.ArrayList<>();
        java.util.HashSet<String> inManifest = new java.util.HashSet<>();
        long sumBytes = 0;
        for (Entry e : entries) {
            inManifest.add(e.path);
            File f = new File(mRoot, e.path);
            boolean isFile = f.isFile();
            if (e.ifMissing && isFile) continue; // present: don't touch
            if (isFile && patchedOk(e.path, f)) {
                // written by a patch: keep it, downloading the base file would
                // undo the patch
                if (!e.ifMissing) mStateSizes.put(e.path, f.length());
                continue;
            }
            // record the expected size for the offline completeness check
            if (!e.ifMissing) mStateSizes.put(e.path, e.size);
            if (isFile && f.length() == e.size) {
                if ((e.size + ":" + e.md5).equals(mStateVerified.optString(e.path, ""))) continue;
                if (e.parts == null) {
                    list.add(e); sumBytes += e.size; // whole-file verify pass
                } else {
                    toDownload.add(e); // big file: per-part markers verify it
                }
            } else {
                toDownload.add(e);
            }
        }
        // drop state for files the manifest no longer carries
        for (java.util.Iterator<String> it = mStateSizes.keys(); it.hasNext(); ) {
            if (!inManifest.contains(it.next())) it.remove();
        }
        // part markers carry "<path>#<idx>": route by the path prefix
        for (java.util.Iterator<String> it = mStateVerified.keys(); it.hasNext(); ) {
            String k = it.next();
            int h = k.indexOf('#');
            if (!inManifest.contains(h >= 0 ? k.substring(0, h) : k)) it.remove();
        }

        Log.i(TAG, "scan: " + entries.size() + " files, verify "
                + list.size() + ", download " + toDownload.size());

        // mark the data incomplete before verifying/downloading anything
        if (!list.isEmpty() || !toDownload.isEmpty()) {
            mStateComplete = false;
            saveState(mDataVersion, true);
        }

        // ---- verify phase: MD5 check of existing files ----
        if (!list.isEmpty()) {
            long done = 0, total = Math.max(1, sumBytes);
            int n = list.size();
            for (int vi = 0; vi < n; vi++) {
                if (mCancelled) return;
                Entry e = list.get(vi);
                final int idx = vi;
                final String nm = shortName(e.path);
                final long base = done;
                String md5 = md5File(new File(mRoot, e.path), new ProgressCb() {
                    public void on(long bytes) {
                        status((int) ((base + bytes) * 100 / total),
                                "Đang xác thực dữ liệu " + nm + " (" + (idx + 1) + "/" + n + ")");
                    }
                });
                // verified files get a marker so a restart skips them;
                // mismatching files are downloaded
                done += e.size;
                if (md5 != null && md5.equals(e.md5)) {
                    mStateVerified.put(e.path, e.size + ":" + e.md5);
                    saveState(mDataVersion, false);
                } else if (!mCancelled) {
                    toDownload.add(e);
                }
            }
            saveState(mDataVersion, true); // flush the tail
        }

        // ---- download phase ----
        if (!toDownload.isEmpty()) {
            mDownloadError = null;
            boolean ok = mV2 ? downloadV2(toDownload, mDataVersion)
                             : downloadAll(toDownload, mDataVersion);
            if (!ok) {
                // cancelled, or the failure was already reported
                if (mCancelled || mDownloadError == null) return;
                // Download failed: if every file is at least present locally,
                // run with it rather than block the game.
                boolean allLocal = true;
                for (Entry e : toDownload) {
                    File f = new File(mRoot, e.path);
                    if (!f.isFile() || f.length() <= 0) { allLocal = false; break; }
                }
                if (allLocal) {
                    Log.w(TAG, "download failed, continuing with local files: "
                            + mDownloadError);
                    status(100, "Không cập nhật được dữ liệu, chạy với dữ liệu hiện có");
                    Thread.sleep(1500);
                    ready();
                } else {
                    fail(mDownloadError);
                }
                return;
            }
        }

        mStateComplete = true;
        saveState(mDataVersion, true);
        status(100, "Dữ liệu đã sẵn sàng");
        savePatchState();  // persists patch markers dropped during the scan
        // patch failures are reported with a retry button
        int pr;
        try {
            pr = runPatches();
        } catch (Throwable e) {
            if (mCancelled) return;
            Log.e(TAG, "patching failed", e);
            fail("Cập nhật bản vá thất bại: " + e);
            return;
        }
        if (mCancelled) return;
        if (pr == 1 && !mPatchRechecked) {
            // the patch base changed: verify the data again and re-apply
            // once. One retry only, so a broken patchlist can never loop.
            mPatchRechecked = true;
            run();
            return;
        }
        if (ver != null) {
            showNotices();
            if (mCancelled) return;
        }
        ready();
    }

    // ---- app update check --------------------------------------------------

    /** Installed versionCode, or 0 when unavailable (skip the update logic). */
    private long installedVersionCode() {
        try {
            android.content.pm.PackageInfo pi =
                    mAct.getPackageManager().getPackageInfo(mAct.getPackageName(), 0);
            return android.os.Build.VERSION.SDK_INT >= 28
                    ? pi.getLongVersionCode() : pi.versionCode;
        } catch (Exception e) {
            return 0; // fail-open: never offer an update we can't compare
        }
    }

    /**
     * Compare the server package against the installed build. Returns false if
     * the game must NOT start. {@code allowForce} honors app.force; without it
     * the check can only offer an update, never block.
     */
    private boolean checkAppUpdate(JSONObject app, boolean allowForce) {
        if (app == null) return true;
        int latest = app.optInt("versionCode", 0);
        String name = app.optString("versionName", "");
        String url = app.optString("url", "");
        boolean force = allowForce && app.optBoolean("force", false);
        if (!force && (latest <= 0 || url.length() == 0)) return true; // nothing to offer
        if (url.length() > 0 && !url.startsWith("http")) url = mBaseUrl + url; // relative to the API origin
        final String fullUrl = url;
        long cur = installedVersionCode();
        if (cur <= 0) return true; // can't tell our own version: don't block on it
        long size = app.optLong("size", 0);
        String md5 = app.optString("md5", "");

        if (force) {
            // Hard update gate: block the game until the new APK is installed;
            // opening the link in a browser is offered as an alternative.
            final AppUpdater up = new AppUpdater(mAct, latest, name, fullUrl, size, md5, null);
            final Runnable open = new Runnable() { public void run() {
                if (fullUrl.length() == 0) return;
                try { mAct.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fullUrl))); }
                catch (Throwable t) { Log.e(TAG, "open url", t); }
            }};
            mAct.runOnUiThread(new Runnable() { public void run() {
                LaunchScreen.setError("Cần cập nhật phiên bản " + name);
                if (fullUrl.length() > 0) {
                    LaunchScreen.showButtons(
                            new String[] { "Cập nhật", "Tải bằng trình duyệt" },
                            new Runnable[] { new Runnable() { public void run() { up.start(); } }, open});
                }
                try {
                    android.app.AlertDialog.Builder b =
                            new android.app.AlertDialog.Builder(mAct);
                    b.setCancelable(false);
                    b.setTitle("Cần cập nhật phiên bản " + name);
                    b.setMessage("Phiên bản hiện tại đã cũ, vui lòng cập nhật để tiếp tục.");
                    if (fullUrl.length() > 0) {
                        b.setPositiveButton("Cập nhật", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int w) { up.start(); }
                        });
                        b.setNeutralButton("Tải bằng trình duyệt",
                                new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int w) { open.run(); }
                        });
                    }
                    b.show();
                } catch (Throwable e) { /* button still shown */ }
            }});
            return false;
        }

        if (latest <= cur || mUpdateDeclined) return true;

        // blocking optional-update prompt
        final java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
        final AppUpdater up = new AppUpdater(mAct, latest, name, fullUrl, size, md5, new Runnable() {
            public void run() { latch.countDown(); }
        });
        mAct.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    android.app.AlertDialog.Builder b =
                            new android.app.AlertDialog.Builder(mAct);
                    b.setCancelable(false);
                    b.setTitle("Có phiên bản mới " + name);
                    b.setMessage("Có phiên bản mới " + name + ". Cập nhật ngay?");
                    b.setPositiveButton("Cập nhật", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w) {
                            LaunchScreen.setProgress(0, "Đang chuẩn bị cập nhật...");
                            up.start();
                        }
                    });
                    b.setNegativeButton("Để sau", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w) {
                            mUpdateDeclined = true;
                            latch.countDown();
                        }
                    });
                    b.show();
                } catch (Throwable e) {
                    latch.countDown(); // can't prompt: proceed
                }
            }
        });
        try { latch.await(); } catch (InterruptedException e) {}
        mUpdateDeclined = true; // don't nag twice in one run
        return true; // also after starting an install attempt
    }

    private boolean mUpdateDeclined = false;

    /**
     * One-time notices from api/notice.php, shown after the data is ready.
     * Fully fail-open: any error, an offline server, or an empty feed just
     * skips it. Seen ids persist in .notices_seen.json so each notice is
     * shown once.
     */
    private void showNotices() {
        try {
            JSONArray arr = new JSONObject(httpGetString(
                    mBaseUrl + "api/notice.php?platform=android")).optJSONArray("notices");
            if (arr == null || arr.length() == 0) return;
            File seenFile = new File(mRoot, ".notices_seen.json");
            java.util.HashSet<Long> seen = new java.util.HashSet<>();
            try {
                if (seenFile.isFile()) {
                    JSONArray sa = new JSONArray(readAll(new FileInputStream(seenFile)));
                    for (int i = 0; i < sa.length(); i++) seen.add(sa.getLong(i));
                }
            } catch (Throwable t) { /* corrupt list: show all */ }
            final StringBuilder sb = new StringBuilder();
            java.util.List<Long> fresh = new java.util.ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject n = arr.getJSONObject(i);
                long id = n.optLong("id", 0);
                if (seen.contains(id)) continue; // shown before
                fresh.add(id);
                if (sb.length() > 0) sb.append("\n\n");
                sb.append(n.optString("title", "")).append("\n")
                  .append(n.optString("time", "")).append("\n")
                  .append(n.optString("body", ""));
            }
            if (fresh.isEmpty() || mCancelled) return;
            final java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
            mAct.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        android.widget.ScrollView sv =
                                new android.widget.ScrollView(mAct);
                        android.widget.TextView tv =
                                new android.widget.TextView(mAct);
                        tv.setText(sb.toString());
                        tv.setTextSize(15);
                        tv.setPadding(40, 20, 40, 20);
                        sv.addView(tv);
                        android.app.AlertDialog.Builder b =
                                new android.app.AlertDialog.Builder(mAct);
                        b.setCancelable(false);
                        b.setTitle("Thông báo");
                        b.setView(sv);
                        b.setPositiveButton("Đóng", new android.content.DialogInterface.OnClickListener() {
                            public void onClick(android.content.DialogInterface d, int w) { latch.countDown(); }
                        });
                        b.show();
                    } catch (Throwable e) { latch.countDown(); }
                }
            });
            while (!mCancelled && !latch.await(300, TimeUnit.MILLISECONDS)) {}
            if (mCancelled) return;
            seen.addAll(fresh);
            JSONArray out = new JSONArray();
            for (Long l : seen) out.put(l.longValue());
            FileOutputStream fo = new FileOutputStream(seenFile);
            try { fo.write(out.toString().getBytes("UTF-8")); } finally { fo.close(); }
        } catch (Throwable t) {
            Log.w(TAG, "notices skipped: " + t); // fail-open by design
        }
    }

    /** Manifest paths must stay inside mRoot. */
    private boolean isSafePath(String path) {
        if (path == null || path.length() == 0 || path.contains("..")
                || path.contains("\\") || path.startsWith("/") || path.contains(":")) return false;
        try {
            String root = mRoot.getCanonicalPath() + File.separator;
            return new File(mRoot, path).getCanonicalPath().startsWith(root);
        } catch (IOException e) {
            return false;
        }
    }

    private boolean downloadAll(List<Entry> list, String dataVersion) throws Exception {
        long total = 0, have = 0;
        for (Entry e : list) {
            total += e.size;
            File p = new File(mRoot, e.path + ".part");
            if (p.isFile()) have += Math.min(p.length(), e.size);
        }
        long need = total - have;
        if (mRoot.getUsableSpace() < need + 64L * 1024 * 1024) {
            fail("Không đủ dung lượng trống (cần " + fmtSize(need) + ")");
            return false;
        }

        // aggregate speed/progress; 500ms tick
        final AtomicLong done = new AtomicLong(have);
        final AtomicLong finishedFiles = new AtomicLong(0);
        final AtomicReference<String> failure = new AtomicReference<>(null);
        final AtomicReference<String> cur = new AtomicReference<>("");
        final AtomicBoolean offline = new AtomicBoolean(false);
        final AtomicLong next = new AtomicLong(0);
        final int n = list.size();
        CountDownLatch latch = new CountDownLatch(PARALLEL);
        final Object stateLock = new Object(); // serializes concurrent manifest saves

        for (int t = 0; t < PARALLEL; t++) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        while (!mCancelled && failure.get() == null) {
                            int i = (int) next.getAndIncrement();
                            if (i >= n) return;
                            Entry e = list.get(i);
                            cur.set(shortName(e.path));
                            try {
                                downloadOne(e, done, offline);
                            } catch (Throwable ex) {
                                Log.e(TAG, "download failed " + e.path, ex);
                                failure.compareAndSet(null,
                                        "Tải " + e.path + " thất bại: " + ex);
                                return;
                            }
                            if (mCancelled) return;
                            // per-file resume marker: a killed process redownloads
                            // at most the files still in flight
                            synchronized (stateLock) {
                                try {
                                    mStateVerified.put(e.path, e.size + ":" + e.md5);
                                    saveState(dataVersion, false);
                                } catch (Exception ex) { /* marker only */ }
                            }
                            finishedFiles.incrementAndGet();
                        }
                    } finally {
                        latch.countDown();
                    }
                }
            }, "DataDownload" + t).start();
        }

        long lastBytes = done.get(), lastTime = System.nanoTime();
        double speed = 0;
        while (latch.getCount() > 0) {
            Thread.sleep(500);
            long now = System.nanoTime();
            long b = done.get();
            double inst = (b - lastBytes) / ((now - lastTime) / 1e9);
            speed = (speed == 0) ? inst : 0.6 * speed + 0.4 * inst;
            lastBytes = b;
            lastTime = now;
            long left = Math.max(0, total - b);
            String text;
            if (offline.get()) {
                text = "Mất kết nối, đang thử lại...";
            } else {
                text = "Đang tải " + cur.get() + " ("
                        + Math.min(n, finishedFiles.get() + 1) + "/" + n + ")  "
                        + String.format(Locale.US, "%.1f MB/s", speed / 1048576.0)
                        + "  còn " + fmtSize(left);
            }
            status((int) (b * 100 / Math.max(1, total)), text);
        }
        if (mCancelled) return false;
        synchronized (stateLock) { saveState(dataVersion, true); }
        if (failure.get() != null) { mDownloadError = failure.get(); return false; }
        return true;
    }

    /**
     * One file, resumable: appends to <file>.part across requests and retries,
     * MD5-checks the finished part and renames it into place. A mismatch drops
     * the part and starts over, at most three times.
     */
    private void downloadOne(Entry e, AtomicLong done, AtomicBoolean offline) throws Exception {
        File dst = new File(mRoot, e.path);
        File part = new File(mRoot, e.path + ".part");
        File parent = dst.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()
                && !parent.isDirectory()) {
            throw new IOException("cannot create folder " + parent);
        }
        long[] counted = {0};
        if (part.isFile()) {
            if (part.length() > e.size) part.delete();
            else counted[0] = part.length(); // already included in done
        }
        int failures = 0, md5Fails = 0;
        long backoff = 1000;
        while (!mCancelled) {
            try {
                long have = part.isFile() ? part.length() : 0;
                if (have < e.size) {
                    fetchRange(mDataBase + "files/" + Uri.encode(e.path, "/"), e.path, e.size,
                            part, have, done, counted, offline);
                } else if (!part.isFile()) {
                    new FileOutputStream(part).close();
                }
                if (mCancelled) return;
                String md5 = md5File(part, null);
                if (e.md5.equals(md5)) {
                    if (dst.exists()) dst.delete();
                    if (!part.renameTo(dst)) throw new IOException("cannot rename " + part);
                    return;
                }
                Log.w(TAG, "md5 mismatch " + e.path + " got " + md5);
                if (e.ifMissing) { // absent-only file: keep what the server sent
                    if (dst.exists()) dst.delete();
                    if (!part.renameTo(dst)) throw new IOException("cannot rename " + part);
                    return;
                }
                done.addAndGet(-counted[0]);
                counted[0] = 0;
                part.delete();
                if (++md5Fails >= 3) throw new IOException("md5 mismatch " + e.path);
            } catch (IOException ex) {
                if (mCancelled) return;
                String m = String.valueOf(ex.getMessage());
                if (m.startsWith("md5 mismatch") || m.startsWith("cannot")) throw ex;
                if (++failures > 12) throw ex;
                offline.set(true);
                Log.w(TAG, "retry " + failures + " " + e.path + ": " + ex);
                Thread.sleep(backoff);
                backoff = Math.min(backoff * 2, 15000);
            }
        }
    }

    /**
     * Prepare one large file that is assembled from ranged parts written in
     * place into <file>.part. Done parts are tracked per path#index in the
     * state file, so a restart re-downloads only the parts not completed.
     * Returns the indices of the parts still to download (empty when the file
     * is already complete), or null when cancelled.
     */
    private List<Integer> planLarge(Entry e) throws Exception {
        File dst = new File(mRoot, e.path);
        File part = new File(mRoot, e.path + ".part");
        File parent = dst.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()
                && !parent.isDirectory()) {
            throw new IOException("cannot create folder " + parent);
        }
        // The .part carries the assembled output (wrong size => discard and
        // start this file from scratch). Without one, the live file is checked
        // region by region and reused as the base.
        if (part.isFile() && part.length() != e.size) {
            part.delete();
            clearPartKeys(e);
        }
        boolean inPart = part.isFile();
        File work = inPart ? part : (dst.isFile() ? dst : null);
        java.util.ArrayList<Integer> todo = new java.util.ArrayList<>();
        java.util.ArrayList<Integer> okList = new java.util.ArrayList<>();
        for (int i = 0; i < e.parts.size(); i++) {
            if (mCancelled) return null;
            Part p = e.parts.get(i);
            boolean ok = false;
            // on a fresh file every range is missing, so nothing is hashed
            if (work != null) {
                if (inPart && p.md5.equals(mStateVerified.optString(partKey(e, i), ""))) {
                    ok = true; // marker survived the last run: trust it without a read
                } else {
                    ok = p.md5.equals(md5Range(work, p.offset, p.size));
                }
            }
            (ok ? okList : todo).add(i);
        }
        if (mCancelled) return null;
        if (todo.isEmpty()) {                    // every region already correct
            if (inPart) finishLarge(e);          // .part -> live, mark whole
            else markState(e.path, e.size + ":" + e.md5); // live: whole-file marker
            return todo;
        }
        if (!inPart) {
            // First touch: drop stale part markers, move the live file aside as
            // .part (its good regions are kept) and size it to the full length.
            clearPartKeys(e);
            if (work != null && !dst.renameTo(part)) {
                throw new IOException("cannot rename " + dst);
            }
            java.io.RandomAccessFile raf = new java.io.RandomAccessFile(part, "rw");
            try { raf.setLength(e.size); } finally { raf.close(); }
        }
        for (int i : okList) markState(partKey(e, i), e.parts.get(i).md5);
        return todo;
    }

    private static String partKey(Entry e, int i) { return e.path + "#" + i; }

    private synchronized void markState(String key, String val) {
        try { mStateVerified.put(key, val); } catch (Exception ex) { /* marker only */ }
        saveState(mDataVersion, false);
    }

    private synchronized void clearPartKeys(Entry e) {
        for (int i = 0; i < e.parts.size(); i++) mStateVerified.remove(partKey(e, i));
    }

    /** MD5 of a byte range (null if unreadable/short). */
    private String md5Range(File f, long off, long len) {
        try {
            java.io.RandomAccessFile raf = new java.io.RandomAccessFile(f, "r");
            try {
                if (off + len > raf.length()) return null;
                raf.seek(off);
                MessageDigest md = MessageDigest.getInstance("MD5");
                byte[] buf = new byte[1 << 20];
                long left = len;
                while (left > 0) {
                    if (mCancelled) return null;
                    int r = raf.read(buf, 0, (int) Math.min(buf.length, left));
                    if (r <= 0) return null;
                    md.update(buf, 0, r);
                    left -= r;
                }
                return hex(md.digest());
            } finally {
                raf.close();
            }
        } catch (Throwable t) {
            return null;
        }
    }

    /** Promote a completed .part to its live name and mark it whole. */
    private synchronized void finishLarge(Entry e) throws IOException {
        File dst = new File(mRoot, e.path), part = new File(mRoot, e.path + ".part");
        if (dst.exists()) dst.delete();
        if (!part.renameTo(dst)) throw new IOException("cannot rename " + part);
        clearPartKeys(e);
        try { mStateVerified.put(e.path, e.size + ":" + e.md5); } catch (Exception ex) { /* marker only */ }
        saveState(mDataVersion, false);
    }

    /** Download cache file for a task (part or bundle blob), in .dl/. */
    private File cacheFile(Task t) {
        return new File(new File(mRoot, ".dl"),
                (t.b != null ? t.b.url : t.part.url).replace('/', '_'));
    }

    /**
     * Format v2 download: files with a "parts" spec are assembled from ranged
     * part downloads, all others come from the shared bundles, from which only
     * the wanted member files are extracted.
     */
    private boolean downloadV2(List<Entry> list, String dataVersion) throws Exception {
        List<Task> tasks = new ArrayList<>();
        LinkedHashMap<Bundle, List<Entry>> byBundle = new LinkedHashMap<>();
        List<Entry> large = new ArrayList<>();          // resumable ranged-part files
        for (Entry e : list) {
            if (e.parts != null) { large.add(e); continue; }
            Bundle b = mBundleOf.get(e.path);
            if (b == null) { mDownloadError = "Không tìm thấy " + e.path + " trong gói dữ liệu"; return false; }
            List<Entry> w = byBundle.get(b);
            if (w == null) byBundle.put(b, w = new ArrayList<>());
            w.add(e);
        }

        File dl = new File(mRoot, ".dl");
        if (!dl.isDirectory() && !dl.mkdirs() && !dl.isDirectory()) throw new IOException("cannot create folder " + dl);

        // large files: verify resumably (skips done regions), then every
        // missing region becomes an independent task
        for (int i = 0; i < large.size(); i++) {
            Entry e = large.get(i);
            status(0, "Đang xác thực dữ liệu " + shortName(e.path) + " (" + (i + 1) + "/" + large.size() + ")");
            List<Integer> todo = planLarge(e);
            if (todo == null) return false;
            e.left = new AtomicInteger(todo.size());
            for (int pi : todo) {
                Task t = new Task();
                t.e = e; t.partIdx = pi; t.part = e.parts.get(pi);
                // a per-part zip caches the compressed bytes; a plain part
                // caches the raw region
                t.bytes = t.part.zipMd5 != null ? t.part.zipSize : t.part.size;
                t.idx = pi;
                tasks.add(t);
            }
        }

        long biggestUnc = 0, assembleBytes = 0;
        for (Task t : tasks) if (t.part != null) assembleBytes += t.part.size; // staged raw parts
        // one task per bundle; its extracted members need room next to the blob
        for (Map.Entry<Bundle, List<Entry>> me : byBundle.entrySet()) {
            Task t = new Task();
            t.b = me.getKey();
            t.wanted = me.getValue();
            t.bytes = t.b.size;
            long unc = 0;
            for (Entry e : t.wanted) unc += e.size;
            biggestUnc = Math.max(biggestUnc, unc);
            tasks.add(t);
        }

        long total = 0, have = 0;
        for (Task t : tasks) {
            total += t.bytes;
            File c = cacheFile(t);
            if (c.isFile()) have += Math.min(c.length(), t.bytes);
        }
        long need = total - have + biggestUnc + assembleBytes; // + largest extraction + staged parts
        if (mRoot.getUsableSpace() < need + 64L * 1024 * 1024) {
            fail("Không đủ dung lượng trống (cần " + fmtSize(need) + ")");
            return false;
        }

        final AtomicLong done = new AtomicLong(have);
        final AtomicLong finished = new AtomicLong(0);
        final AtomicReference<String> failure = new AtomicReference<>(null);
        final AtomicReference<String> cur = new AtomicReference<>("");
        final AtomicReference<String> extracting = new AtomicReference<>(null);
        final AtomicBoolean offline = new AtomicBoolean(false);
        final AtomicLong next = new AtomicLong(0);
        final int n = tasks.size();
        final long totalBytes = Math.max(1, total);

        CountDownLatch latch = new CountDownLatch(PARALLEL);
        for (int t = 0; t < PARALLEL; t++) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        while (!mCancelled && failure.get() == null) {
                            int i = (int) next.getAndIncrement();
                            if (i >= n) return;
                            Task task = tasks.get(i);
                            String label = task.b != null ? shortName(task.b.url)
                                    : (task.part.zipMd5 != null
                                        ? shortName(task.e.path) + String.format(Locale.US, ".p%03d.zip", task.idx)
                                        : shortName(task.e.path));
                            cur.set(label);
                            try {
                                runTask(task, done, offline, extracting);
                            } catch (Throwable ex) {
                                Log.e(TAG, "download failed " + label, ex);
                                failure.compareAndSet(null, "Tải " + label + " thất bại: " + ex);
                                return;
                            }
                            finished.incrementAndGet();
                        }
                    } finally {
                        latch.countDown();
                    }
                }
            }, "DataDownload" + t).start();
        }

        long lastBytes = done.get(), lastTime = System.nanoTime();
        double speed = 0;
        while (latch.getCount() > 0) {
            Thread.sleep(500);
            long now = System.nanoTime();
            long b = done.get();
            double inst = (b - lastBytes) / ((now - lastTime) / 1e9);
            speed = (speed == 0) ? inst : 0.6 * speed + 0.4 * inst;
            lastBytes = b;
            lastTime = now;
            long left = Math.max(0, totalBytes - b);
            String ex = extracting.get(), text;
            if (offline.get()) {
                text = "Mất kết nối, đang thử lại...";
            } else if (ex != null) {
                text = "Đang giải nén " + ex + (ex.startsWith("&") ? "" : " (" + Math.min(n, finished.get() + 1) + "/" + n + ")");
            } else {
                text = "Đang tải " + cur.get() + " (" + Math.min(n, finished.get() + 1) + "/" + n + ")  "
                        + String.format(Locale.US, "%.1f MB/s", speed / 1048576.0) + "  còn " + fmtSize(left);
            }
            status((int) Math.min(100, b * 100 / totalBytes), text);
        }
        if (mCancelled) return false;
        synchronized (this) { saveState(dataVersion, true); }
        if (failure.get() != null) { mDownloadError = failure.get(); return false; }

        File[] rest = dl.listFiles();
        if (rest != null) for (File f : rest) f.delete();
        dl.delete();
        return true;
    }

    /**
     * One task: download its verified bytes, then write them in place (part)
     * or extract them (bundle). A failed extraction re-downloads once.
     */
    private void runTask(Task t, AtomicLong done, AtomicBoolean offline,
                         AtomicReference<String> extracting) throws Exception {
        File c = cacheFile(t);
        if (t.b == null) {                       // standalone part: fetch already md5-verifies it
            if (t.part.zipMd5 != null) {
                // per-part zip: extract its single member and write the raw
                // bytes in place at this part's offset
                final String fname = shortName(t.e.path);
                for (int attempt = 0; ; attempt++) {
                    fetchVerified(t.part.url, t.part.zipSize, t.part.zipMd5, c, done, offline);
                    if (mCancelled) return;
                    extracting.set("& ghép " + fname + " (phần " + (t.idx + 1) + "/" + t.e.parts.size() + ")");
                    try { extractPart(t, c); break; }
                    catch (IOException ex) {
                        // clear the indicator on every exit (incl. the rethrow)
                        // so a failed task never lingers as "Đang giải nén"
                        try {
                            if (mCancelled) return;
                            Log.w(TAG, "extract failed " + t.part.url + ": " + ex);
                            c.delete();
                            if (attempt >= 1) throw ex;
                        } finally {
                            extracting.set(null);
                        }
                    } catch (Throwable other) {
                        extracting.set(null);
                        throw other;
                    }
                }
                extracting.set(null);
                if (mCancelled) return;
            } else {
                fetchVerified(t.part.url, t.part.size, t.part.md5, c, done, offline);
                if (mCancelled) return;
                File work = new File(mRoot, t.e.path + ".part");
                java.io.RandomAccessFile raf = new java.io.RandomAccessFile(work, "rw");
                try {
                    raf.seek(t.part.offset);
                    InputStream in = new FileInputStream(c);
                    try {
                        byte[] buf = new byte[1 << 20];
                        int r;
                        while ((r = in.read(buf)) > 0) raf.write(buf, 0, r);
                    } finally {
                        in.close();
                    }
                } finally {
                    raf.close();
                }
            }
            c.delete();
            markState(partKey(t.e, t.partIdx), t.part.md5);   // region verified in place
            if (t.e.left.decrementAndGet() == 0) finishLarge(t.e);  // last part => promote .part + whole marker
            return;
        }
        for (int attempt = 0; ; attempt++) {
            fetchVerified(t.b.url, t.b.size, t.b.md5, c, done, offline);
            if (mCancelled) return;
            extracting.set(shortName(t.b.url));
            try {
                extractBundle(t.b, c, t.wanted);
                break;
            } catch (IOException ex) {
                try {
                    if (mCancelled) return;
                    Log.w(TAG, "extract failed " + t.b.url + ": " + ex);
                    c.delete();
                    if (attempt >= 1) throw ex; // second failure of a verified blob = real problem
                } finally {
                    extracting.set(null);
                }
            } catch (Throwable other) {
                extracting.set(null);
                throw other;
            }
        }
        extracting.set(null);
        c.delete(); // fully consumed; frees space mid-run
    }

    /**
     * One per-part zip: inflate its single member and write the bytes in
     * place at this part's offset in the work file. The caller already
     * verified the zip bytes; size and raw md5 are re-checked here.
     */
    private void extractPart(Task t, File zip) throws Exception {
        File work = new File(mRoot, t.e.path + ".part");
        MessageDigest md = MessageDigest.getInstance("MD5");
        long total = 0;
        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip), 1 << 16));
        try {
            ZipEntry ze = zin.getNextEntry();
            if (ze == null || ze.isDirectory()) throw new IOException("part zip empty " + t.part.url);
            java.io.RandomAccessFile raf = new java.io.RandomAccessFile(work, "rw");
            try {
                raf.seek(t.part.offset);
                byte[] buf = new byte[1 << 20];
                int r;
                while ((r = zin.read(buf)) > 0) {
                    if (mCancelled) return;
                    total += r;
                    if (total > t.part.size) throw new IOException("part too large " + t.part.url); // bomb guard
                    raf.write(buf, 0, r);
                    md.update(buf, 0, r);
                }
            } finally {
                raf.close();
            }
        } finally {
            zin.close();
        }
        String got = hex(md.digest());
        if (total != t.part.size || !t.part.md5.equals(got))
            throw new IOException("part md5 mismatch " + t.part.url + " got " + got);
    }

    /** Extract wanted member files from a verified blob, each md5-checked. */
    private void extractBundle(Bundle b, File zip, List<Entry> wanted) throws Exception {
        HashMap<String, Entry> want = new HashMap<>();
        for (Entry e : wanted) want.put(e.path, e);
        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip), 1 << 16));
        try {
            byte[] buf = new byte[1 << 18];
            ZipEntry ze;
            while ((ze = zin.getNextEntry()) != null) {
                if (mCancelled) return;
                if (ze.isDirectory()) continue;
                String name = ze.getName();
                Entry e = want.get(name);
                if (e == null || !isSafePath(name)) continue;
                File dst = new File(mRoot, name);
                if (e.ifMissing && dst.exists()) { // present: keep the local file
                    want.remove(name);
                    continue;
                }
                File parent = dst.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) throw new IOException("cannot create folder " + parent);
                File tmp = new File(mRoot, name + ".tmp");
                MessageDigest md = MessageDigest.getInstance("MD5");
                FileOutputStream out = new FileOutputStream(tmp);
                try {
                    int r;
                    while ((r = zin.read(buf)) > 0) {
                        if (mCancelled) return;  // partial tmp sits under ".tmp", never mistaken for a file
                        out.write(buf, 0, r);
                        md.update(buf, 0, r);
                    }
                } finally {
                    out.close();
                }
                String md5 = hex(md.digest());
                if (!e.md5.equals(md5)) {
                    Log.w(TAG, "md5 mismatch " + name + " got " + md5);
                    if (e.ifMissing) {
                        // absent-only file: installed anyway
                    } else {
                        tmp.delete();
                        throw new IOException("md5 mismatch " + name); // blob-level retry/redownload
                    }
                }
                if (dst.exists()) dst.delete();
                if (!tmp.renameTo(dst)) throw new IOException("cannot rename " + tmp);
                markState(name, e.size + ":" + e.md5);
                want.remove(name);
            }
        } finally {
            zin.close();
        }
        if (!want.isEmpty()) throw new IOException("bundle " + b.url + " lacks " + want.keySet().iterator().next());
    }

    /**
     * Download rel into file until its md5 verifies, resuming and retrying
     * with backoff. Deletes the file on a mismatch.
     */
    private void fetchVerified(String rel, long size, String md5, File file,
                               AtomicLong done, AtomicBoolean offline) throws Exception {
        fetchVerified(rel, size, md5, file, done, offline, null);
    }

    /**
     * Same, but serves from {base} (default {mDataBase}). An explicit base
     * (the patch folder) never falls back to another origin.
     */
    private void fetchVerified(String rel, long size, String md5, File file,
                               AtomicLong done, AtomicBoolean offline,
                               String base) throws Exception {
        long[] counted = {0};
        if (file.isFile()) {
            if (file.length() > size) file.delete();
            else counted[0] = file.length();
        }
        int failures = 0, md5Fails = 0;
        long backoff = 1000;
        while (!mCancelled) {
            String url = (base != null ? base : mDataBase) + Uri.encode(rel, "/");
            try {
                long have = file.isFile() ? file.length() : 0;
                if (have < size) fetchRange(url, rel, size, file, have, done, counted, offline);
                else if (!file.isFile()) new FileOutputStream(file).close();
                if (mCancelled) return;
                String got = md5File(file, null);
                if (md5.equals(got)) return;
                Log.w(TAG, "md5 mismatch " + rel + " got " + got);
                done.addAndGet(-counted[0]);
                counted[0] = 0;
                file.delete();
                if (++md5Fails >= 3) throw new IOException("md5 mismatch " + rel);
            } catch (IOException e) {
                if (mCancelled) return;
                String m = String.valueOf(e.getMessage());
                if (m.startsWith("md5 mismatch") || m.startsWith("cannot")) throw e;
                // the data origin keeps failing: fall back to the API origin
                // (main data only, not for an explicit base)
                if (base == null && failures >= 2
                        && !mDataBase.equals(mBaseUrl) && mBaseUrl.length() > 0) {
                    Log.w(TAG, "dataUrl failing on " + rel + ", falling back to "
                            + mBaseUrl + ": " + e);
                    mDataBase = mBaseUrl;
                    failures = 0;
                    backoff = 1000;
                    continue;
                }
                if (++failures > 12) throw e;
                offline.set(true);
                Log.w(TAG, "retry " + failures + " " + rel + ": " + e);
                Thread.sleep(backoff);
                backoff = Math.min(backoff * 2, 15000);
            }
        }
    }

    /**
     * Pull bytes [have, size) of one URL into a .part. Resume per request;
     * the caller MD5-decides the file. 200 (not 206) restarts from zero.
     */
    private void fetchRange(String url, String label, long size, File part, long have,
                            AtomicLong done, long[] counted, AtomicBoolean offline) throws IOException {
        HttpURLConnection c = open(url);
        try {
            if (have > 0) c.setRequestProperty("Range", "bytes=" + have + "-");
            int code = c.getResponseCode();
            boolean append;
            if (code == 206 && have > 0) append = true;
            else if (code == 200) {
                append = false;
                if (counted[0] > 0) { done.addAndGet(-counted[0]); counted[0] = 0; }
            } else if (code == 416) {
                // range not satisfiable: drop the part and start over
                part.delete();
                done.addAndGet(-counted[0]);
                counted[0] = 0;
                throw new IOException("range rejected");
            } else throw new IOException("HTTP " + code + " for " + label);

            InputStream in = c.getInputStream();
            long got = append ? have : 0;
            FileOutputStream out = new FileOutputStream(part, append);
            try {
                byte[] buf = new byte[1 << 18];
                int r;
                while ((r = in.read(buf)) > 0) {
                    if (mCancelled) return; // partial bytes stay on disk in the .part
                    out.write(buf, 0, r);
                    got += r;
                    done.addAndGet(r);
                    counted[0] += r;
                    offline.set(false);
                }
                if (got < size) throw new IOException("short body " + got + "/" + size);
            } finally {
                out.close();
                in.close();
            }
        } finally {
            c.disconnect();
        }
    }

    private static boolean isSafeUrl(String u) {
        return u != null && u.length() > 0 && u.startsWith("packs/")
                && !u.contains("..") && !u.contains("\\") && !u.contains(":")
                && !u.contains("?") && !u.contains("#");
    }

    /** parts[] -> contiguous ranges that must add up to the file size */
    private void parseParts(Entry e, JSONArray pa) throws Exception {
        e.parts = new ArrayList<>();
        long off = 0;
        for (int i = 0; i < pa.length(); i++) {
            JSONObject o = pa.getJSONObject(i);
            Part p = new Part();
            p.url = o.getString("url");
            p.offset = o.getLong("offset");
            p.size = o.getLong("size");
            p.md5 = o.getString("md5").toLowerCase(Locale.US);
            if (o.has("zipMd5")) {                 // per-part zip
                p.zipMd5 = o.getString("zipMd5").toLowerCase(Locale.US);
                p.zipSize = o.getLong("zipSize");
                if (p.zipSize <= 0) throw new IOException("manifest parts invalid: " + e.path);
            }
            if (!isSafeUrl(p.url) || p.offset != off || p.size < 0)
                throw new IOException("manifest parts invalid: " + e.path);
            off += p.size;
            e.parts.add(p);
        }
        if (off != e.size) throw new IOException("manifest parts invalid: " + e.path);
    }

    /** [{url,size,md5,files[]}] -> path->blob map */
    private void parseBundles(JSONArray ba) throws Exception {
        mBundleOf.clear();
        for (int i = 0; ba != null && i < ba.length(); i++) {
            JSONObject o = ba.getJSONObject(i);
            Bundle b = new Bundle();
            b.url = o.getString("url");
            b.size = o.getLong("size");
            b.md5 = o.getString("md5").toLowerCase(Locale.US);
            b.ifMissing = o.optBoolean("ifMissing", false);
            if (!isSafeUrl(b.url)) throw new IOException("manifest bundle invalid: " + b.url);
            JSONArray fa = o.getJSONArray("files");
            for (int k = 0; k < fa.length(); k++) {
                String p = fa.getJSONObject(k).getString("path");
                if (isSafePath(p)) mBundleOf.put(p, b);
            }
        }
    }

    static String hex(byte[] d) {
        StringBuilder sb = new StringBuilder();
        for (byte x : d) sb.append(String.format(Locale.US, "%02x", x & 0xff));
        return sb.toString();
    }

    // ---- incremental patching ---------------------------------------------

    /** "size:mtime" signature; any rewrite by someone else changes it */
    private static String fileSig(File f) {
        return f.length() + ":" + f.lastModified();
    }

    /** Server list files, never tracked as patched. */
    private static boolean isApiSynced(String path) {
        String p = path.replace('\\', '/').toLowerCase(Locale.US);
        return p.equals("userdata/server/serverlist.txt")
                || p.equals("userdata/server/servergroup_new.txt")
                || p.equals("userdata/server/newserver/serverlist.txt")
                || p.equals("userdata/server/newserver/servergroup_new.txt");
    }

    private boolean patchedMatches(String path, File f) {
        String rec = mPatched.optString(path, "");
        return rec.length() > 0 && rec.equals(fileSig(f));
    }

    /**
     * True when the file carries our patch marker and its signature still
     * matches. A changed file loses its marker and is repaired from the base.
     */
    private boolean patchedOk(String path, File f) {
        if (!mPatched.has(path)) return false;
        if (patchedMatches(path, f)) return true;
        Log.w(TAG, "patched file changed, repairing from base: " + path);
        mPatched.remove(path);
        // the base bytes come back, so every patch version must be applied again
        mPatchVersion = 0;
        return false;
    }

    /** Wipe applied-patch state: version 0 makes the next run apply all
     *  entries again. */
    private void resetPatchState() {
        mPatchVersion = 0;
        mPatchBase = "";
        mPatchManifest = "";
        for (java.util.Iterator<String> it = mPatched.keys(); it.hasNext(); ) {
            it.next();
            it.remove();
        }
        savePatchState();
    }

    private void loadPatchState() {
        try {
            File f = new File(mRoot, PATCH_STATE);
            if (!f.isFile()) return;
            JSONObject o = new JSONObject(readAll(new FileInputStream(f)));
            mPatchVersion = o.optInt("patchVersion", 0);
            mPatchBase = o.optString("patchBase", "");
            mPatchManifest = o.optString("manifest", "");
            copy(o.optJSONObject("patched"), mPatched);
        } catch (Throwable t) {
            // unreadable state: restart from patch version 0
            Log.w(TAG, "patch state unreadable: " + t);
            mPatchVersion = 0;
            mPatchBase = "";
            mPatchManifest = "";
        }
    }

    private synchronized void savePatchState() {
        try {
            JSONObject o = new JSONObject();
            o.put("patchVersion", mPatchVersion);
            o.put("patchBase", mPatchBase);
            o.put("manifest", mPatchManifest);
            o.put("patched", mPatched);
            File tmp = new File(mRoot, PATCH_STATE + ".tmp");
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                out.write(o.toString().getBytes("UTF-8"));
                out.getFD().sync(); // Marks must not outlive their bytes.
            } finally { out.close(); }
            File dst = new File(mRoot, PATCH_STATE);
            if (dst.exists()) dst.delete();
            if (!tmp.renameTo(dst)) Log.w(TAG, "patch state rename failed");
        } catch (Throwable t) {
            Log.w(TAG, "patch state save failed: " + t);
        }
    }

    private static boolean isSafeRel(String u) {
        return u != null && u.length() > 0 && !u.startsWith("/")
                && !u.contains("..") && !u.contains("\\") && !u.contains(":")
                && !u.contains("?") && !u.contains("#");
    }

    /**
     * Incremental patch phase: fetch patchlist.json, download every entry
     * newer than the last applied version, inflate and MD5-verify it, then
     * apply it. Entries with a pck are batched into one PckNative write per
     * pck; entries without one are loose files put in place.
     *
     * @return 1 if the patch base changed (caller re-verifies the data, once),
     *         else 0.
     */
    private int runPatches() throws Exception {
        if (!mPatchEnabled || mBaseUrl.length() == 0) return 0;
        status(100, "Đang kiểm tra bản vá...");
        // version.php already tells whether new patches exist and where the
        // list lives; an explicit cdn.json patchPath overrides it.
        String listRel = mPatchPath + "patchlist.json";
        if (mApiPatch && !mPatchPathExplicit) {
            if (mApiPatchLatest <= mPatchVersion
                    && (mApiPatchBase.length() == 0 || mApiPatchBase.equals(mPatchBase))) {
                Log.i(TAG, "patches up to date (v" + mPatchVersion + ", from api)");
                return 0;
            }
            listRel = mApiPatchList; // new patches exist for this base: fetch them
        }
        String patchFolder = mBaseUrl + listRel.substring(0, listRel.lastIndexOf('/') + 1);
        JSONObject pl;
        try {
            pl = new JSONObject(httpGetString(mBaseUrl + listRel));
        } catch (Exception e) {
            // no patchlist: keep the version, boot as-is
            Log.i(TAG, "no patchlist (" + e + "), skipping patches");
            return 0;
        }
        if (pl.optInt("format", 0) != 1) {
            Log.w(TAG, "patchlist format unsupported, skipping");
            return 0;
        }
        String base = pl.optString("base", "");
        int latest = pl.optInt("latest", 0);
        JSONArray versions = pl.optJSONArray("versions");
        if (versions == null || latest <= 0) {
            Log.i(TAG, "patchlist empty"); return 0;
        }
        // versions[i].v must equal i + 1: the applied version indexes this array
        for (int i = 0; i < versions.length(); i++) {
            if (versions.getJSONObject(i).optInt("v", -1) != i + 1) {
                Log.w(TAG, "patchlist versions not contiguous, skipping");
                return 0;
            }
        }

        // patches were applied on another base: reset and let the caller
        // verify the data again before re-applying from scratch
        if (mPatchBase.length() > 0 && !mPatchBase.equals(base)) {
            Log.i(TAG, "patch base changed " + mPatchBase + " -> " + base
                    + ", re-applying on a fresh base");
            resetPatchState();
            return 1;
        }
        // patches written for a different data version: skip this run
        if (mDataVersion.length() > 0 && base.length() > 0 && !base.equals(mDataVersion)) {
            Log.w(TAG, "patchlist base " + base + " != installed base " + mDataVersion
                    + ", skipping patches");
            return 0;
        }
        // A file counts as patched only while its marker signature matches.
        // A lost loose file is rewritten from its patch entries; a changed pck
        // or pkx makes every version apply again.
        java.util.HashSet<String> forceLoose = new java.util.HashSet<>();
        for (java.util.Iterator<String> it = mPatched.keys(); it.hasNext(); ) {
            String p = it.next();
            // server list files are not tracked as patched
            if (isApiSynced(p)) { it.remove(); continue; }
            File f = new File(mRoot, p);
            if (!f.isFile() || !patchedMatches(p, f)) {
                Log.w(TAG, "patched file missing/changed: " + p);
                it.remove();
                if (!p.toLowerCase(Locale.US).endsWith(".pck")
                        && !p.toLowerCase(Locale.US).endsWith(".pkx")) {
                    forceLoose.add(p);
                } else {
                    mPatchVersion = 0;
                }
            }
        }
        if (mPatchVersion == 0) forceLoose.clear(); // full replay covers them
        if (latest == mPatchVersion && forceLoose.isEmpty()) {
            Log.i(TAG, "patches up to date (v" + latest + ")");
            return 0;
        }
        if (latest < mPatchVersion) {
            Log.w(TAG, "server patch v" + latest + " older than local v" + mPatchVersion);
            return 0;
        }

        // entries of the versions to apply collapse to the newest per
        // destination (pck|entry, or the path for loose files); older versions
        // only contribute the loose files that must be rewritten
        java.util.LinkedHashMap<String, PatchItem> need = new java.util.LinkedHashMap<>();
        for (int v = forceLoose.isEmpty() ? mPatchVersion : 0; v < versions.length(); v++) {
            JSONArray fa = versions.getJSONObject(v).optJSONArray("files");
            for (int i = 0; fa != null && i < fa.length(); i++) {
                JSONObject o = fa.getJSONObject(i);
                if (v < mPatchVersion && !forceLoose.contains(o.optString("path", ""))) continue;
                // server list files are never patched as loose files
                if (o.optString("pck", "").length() == 0 && isApiSynced(o.optString("path", ""))) continue;
                PatchItem it = new PatchItem();
                it.path = o.optString("path", "");
                it.pck = o.optString("pck", "");
                it.entry = o.optString("entry", "");
                it.url = o.getString("url");
                it.md5 = o.getString("md5").toLowerCase(Locale.US);
                it.zmd5 = o.getString("zmd5").toLowerCase(Locale.US);
                it.size = o.getLong("size");
                it.zsize = o.getLong("zsize");
                boolean inPck = it.pck.length() > 0;
                if (!isSafeRel(it.url) || it.size < 0 || it.zsize <= 0
                        || !it.md5.matches("[0-9a-f]{32}") || !it.zmd5.matches("[0-9a-f]{32}"))
                    throw new IOException("patchlist entry invalid: " + it.url);
                if (inPck) {
                    // the pck path comes from the patchlist: keep it inside
                    // the root and a real .pck, with a sane entry name
                    if (!isSafePath(it.pck) || !it.pck.endsWith(".pck")
                            || it.entry.length() == 0 || it.entry.contains("..")
                            || it.entry.contains(":") || it.entry.startsWith("\\")
                            || it.entry.startsWith("/") || it.size == 0)
                        throw new IOException("patchlist pck entry invalid: " + it.pck + " " + it.entry);
                    need.put(it.pck + "|" + it.entry, it); // stable key: supersede in place
                } else {
                    if (!isSafePath(it.path)) throw new IOException("patchlist path invalid: " + it.path);
                    need.put(it.path, it);
                }
            }
        }

        List<PatchItem> items = new ArrayList<>(need.values());
        Log.i(TAG, "patch: local v" + mPatchVersion + " -> v" + latest + ", " + items.size() + " files");
        long total = 0, rawTotal = 0;
        for (PatchItem it : items) { total += it.zsize; rawTotal += it.size; }
        if (mRoot.getUsableSpace() < total + 2 * rawTotal + 64L * 1024 * 1024) {
            throw new IOException("Không đủ dung lượng trống cho bản vá (cần " + fmtSize(total + 2 * rawTotal) + ")");
        }

        // download each item's compressed layer to the patch cache and
        // inflate it; progress covers the download
        final File dl = new File(new File(mRoot, ".dl"), "patch");
        if (!dl.isDirectory() && !dl.mkdirs() && !dl.isDirectory()) throw new IOException("cannot create folder " + dl);
        final long totalBytes = Math.max(1, total);        // compressed bytes
        final AtomicLong done = new AtomicLong(0);
        final AtomicReference<String> cur = new AtomicReference<>("");
        final AtomicBoolean offline = new AtomicBoolean(false);
        final AtomicBoolean fin = new AtomicBoolean(false); // ui tick's stop flag
        final int n = items.size();
        final AtomicInteger idx = new AtomicInteger(0); // current item index for the ui tick
        Thread ui = new Thread(new Runnable() { public void run() {
            while (!fin.get() && !mCancelled) {
                status((int) Math.min(100, done.get() * 100 / totalBytes),
                        offline.get() ? "Mất kết nối, đang thử lại..."
                                : "Đang cập nhật bản vá " + cur.get()
                                        + " (" + Math.min(n, idx.get() + 1) + "/" + n + ")");
                try { Thread.sleep(400); } catch (InterruptedException e) { return; }
            }
        }}, "PatchUI");
        ui.setDaemon(true);
        ui.start();

        try {
            for (int ii = 0; ii < items.size(); ii++) {
                if (mCancelled) return 0;
                PatchItem it = items.get(ii);
                idx.set(ii);
                String label = it.pck.length() > 0 ? shortName(it.entry.replace('\\', '/')) : shortName(it.path);
                cur.set(label);
                File z = new File(dl, it.zmd5 + ".z"), raw = new File(dl, it.zmd5 + ".raw");
                fetchVerified(it.url, it.zsize, it.zmd5, z, done, offline, patchFolder);
                if (mCancelled) return 0;
                try {
                    inflateVerified(z, raw, it);  // inflate, check size + md5
                } catch (IOException e) {
                    z.delete(); raw.delete();
                    throw e;
                }
                it.raw = raw;
            }
        } finally {
            fin.set(true);
        }
        if (mCancelled) return 0;

        status(100, "Đang áp dụng bản vá...");

        // loose files: move the raw into place when this is its last user,
        // copy it otherwise
        HashMap<File, Integer> rawUsers = new HashMap<>();
        for (PatchItem it : items) {
            Integer c = rawUsers.get(it.raw);
            rawUsers.put(it.raw, c == null ? 1 : c + 1);
        }
        for (PatchItem it : items) {
            if (it.pck.length() > 0) continue;
            File dst = new File(mRoot, it.path);
            File parent = dst.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()
                    && !parent.isDirectory()) throw new IOException("cannot create folder " + parent);
            if (dst.exists() && !dst.delete()) throw new IOException("cannot replace " + it.path);
            int users = rawUsers.get(it.raw) - 1;
            rawUsers.put(it.raw, users);
            if (users <= 0 && it.raw.renameTo(dst)) {
                Log.i(TAG, "patched loose " + it.path);
            } else {
                File tmp = new File(mRoot, it.path + ".tmp");
                copyFile(it.raw, tmp);
                if (!tmp.renameTo(dst)) { tmp.delete(); throw new IOException("cannot rename " + tmp); }
                Log.i(TAG, "patched loose " + it.path);
            }
            mPatched.put(it.path, fileSig(dst)); // marker: set only after WE wrote these bytes
        }
        savePatchState();

        // per pck: PckNative writes all of its entries in one pass; a changed
        // companion .pkx gets a marker too
        java.util.LinkedHashMap<String, List<PatchItem>> byPck = new java.util.LinkedHashMap<>();
        for (PatchItem it : items) {
            if (it.pck.length() == 0) continue;
            List<PatchItem> l = byPck.get(it.pck);
            if (l == null) byPck.put(it.pck, l = new ArrayList<>());
            l.add(it);
        }
        for (java.util.Map.Entry<String, List<PatchItem>> me : byPck.entrySet()) {
            if (mCancelled) return 0;
            String pck = me.getKey();
            File pf = new File(mRoot, pck);
            if (!pf.isFile()) throw new IOException("không thấy " + pck);
            String pxRel = pck.substring(0, pck.length() - 4) + ".pkx";
            File px = new File(mRoot, pxRel);
            String pxBefore = px.isFile() ? fileSig(px) : "";
            List<PatchItem> l = me.getValue();
            String[] entries = new String[l.size()];
            String[] files = new String[l.size()];
            for (int i = 0; i < entries.length; i++) {
                entries[i] = l.get(i).entry;
                files[i] = l.get(i).raw.getAbsolutePath();
            }
            status(100, "Đang áp dụng bản vá " + pck + " (" + entries.length + " tệp)...");
            String err = PckNative.nativePckWrite(pf.getAbsolutePath(), entries, files);
            if (err != null) throw new IOException("ghi " + pck + " lỗi: " + err);
            mPatched.put(pck, fileSig(pf));
            if (px.isFile() && !pxBefore.equals(fileSig(px))) mPatched.put(pxRel, fileSig(px));
            // persist this pck's marker right away
            savePatchState();
            Log.i(TAG, "patched " + pck + " +" + entries.length + " entries");
        }

        mPatchVersion = latest; // markers first, version last
        mPatchBase = base;
        mPatchManifest = mDataVersion; // the patches now on disk sit on this base
        savePatchState();

        File[] rest = dl.listFiles();
        if (rest != null) for (File f : rest) f.delete();
        dl.delete();
        new File(mRoot, ".dl").delete();
        status(100, "Đã cập nhật bản vá v" + latest);
        return 0;
    }

    /** Inflate one zlib-compressed patch item to {raw}, checking its size and md5. */
    private void inflateVerified(File z, File raw, PatchItem it) throws IOException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            throw new IOException(e.toString());
        }
        InflaterInputStream in = new InflaterInputStream(
                new BufferedInputStream(new FileInputStream(z), 1 << 16));
        long total = 0;
        try {
            FileOutputStream out = new FileOutputStream(raw);
            try {
                byte[] buf = new byte[1 << 18];
                int r;
                while ((r = in.read(buf)) > 0) {
                    total += r;
                    if (total > it.size) throw new IOException("patch too large " + it.url); // bomb guard
                    out.write(buf, 0, r);
                    md.update(buf, 0, r);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        String got = hex(md.digest());
        if (total != it.size || !it.md5.equals(got))
            throw new IOException("patch md5 mismatch " + it.url + " got " + got);
    }

    private static void copyFile(File from, File to) throws IOException {
        InputStream in = new FileInputStream(from);
        try {
            FileOutputStream out = new FileOutputStream(to);
            try {
                byte[] buf = new byte[1 << 18];
                int r;
                while ((r = in.read(buf)) > 0) out.write(buf, 0, r);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * True when the local data may be trusted offline: a complete prior sync
     * whose recorded files still have their sizes (or our patch signature),
     * or, without a snapshot, the core packs plus the "es" folder.
     */
    private boolean localDataComplete() {
        try {
            if (mStateSizes.length() > 0) {
                if (!mStateComplete) return false;
                for (java.util.Iterator<String> it = mStateSizes.keys(); it.hasNext(); ) {
                    String p = it.next();
                    File f = new File(mRoot, p);
                    if (f.isFile() && patchedMatches(p, f)) continue;
                    if (!f.isFile() || f.length() != mStateSizes.getLong(p)) return false;
                }
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        // no manifest snapshot: accept a fully-extracted install of the core packs
        for (String k : KEY_FILES) {
            File f = new File(mRoot, k);
            if (!f.isFile() || f.length() == 0) return false;
        }
        return new File(mRoot, "es").isDirectory();
    }

    private void loadState() {
        try {
            File f = new File(mRoot, STATE_NAME);
            if (!f.isFile()) return;
            JSONObject o = new JSONObject(readAll(new FileInputStream(f)));
            mStateComplete = o.optBoolean("complete", false);
            copy(o.optJSONObject("sizes"), mStateSizes);
            copy(o.optJSONObject("verified"), mStateVerified);
        } catch (Throwable t) {
            // unreadable state: the scan re-checks actual file sizes and MD5s
            Log.w(TAG, "state unreadable: " + t);
        }
        loadPatchState();
    }

    private static void copy(JSONObject from, JSONObject to) throws Exception {
        if (from == null) return;
        for (java.util.Iterator<String> it = from.keys(); it.hasNext(); ) {
            String k = it.next();
            to.put(k, from.get(k));
        }
    }

    private synchronized void saveState(String dataVersion, boolean force) {
        long now = System.currentTimeMillis();
        if (!force && now - mLastSave < 3000) return; // throttle per-file saves
        mLastSave = now;
        try {
            JSONObject o = new JSONObject();
            o.put("dataVersion", dataVersion);
            o.put("complete", mStateComplete);
            o.put("sizes", mStateSizes);
            o.put("verified", mStateVerified);
            File tmp = new File(mRoot, STATE_NAME + ".tmp");
            FileOutputStream out = new FileOutputStream(tmp);
            out.write(o.toString().getBytes("UTF-8"));
            out.close();
            File dst = new File(mRoot, STATE_NAME);
            if (dst.exists()) dst.delete();
            tmp.renameTo(dst);
        } catch (Throwable t) {
            Log.w(TAG, "state save failed: " + t);
        }
    }

    private void loadConfig() {
        // a cdn.json in the data root overrides the one bundled in the apk
        String json = null;
        File ov = new File(mRoot, "cdn.json");
        try { if (ov.isFile()) json = readAll(new FileInputStream(ov)); } catch (Throwable t) {}
        if (json == null) {
            try { json = readAll(mAct.getAssets().open("cdn.json")); } catch (Throwable t) {}
        }
        if (json == null) { mEnabled = false; return; }
        try {
            JSONObject o = new JSONObject(json);
            mEnabled = o.optBoolean("enabled", true);
            String b = o.optString("baseUrl", "").trim();
            if (b.length() > 0 && !b.endsWith("/")) b = b + "/";
            mBaseUrl = b;
            mBaseUrls.clear();
            if (b.length() > 0) mBaseUrls.add(b);
            mDataUrl = normUrl(o.optString("dataUrl", ""));
            String hs = normUrl(o.optString("httpsBaseUrl", ""));
            mHttpsBase = hs.startsWith("https://") ? hs : "";
            // patch phase
            mPatchEnabled = o.optBoolean("patchEnabled", true);
            mPatchPathExplicit = o.has("patchPath");
            String pp = normUrl(o.optString("patchPath", "patch/"));
            if (pp.length() == 0 || pp.startsWith("/") || pp.contains("..")
                    || pp.contains(":") || pp.contains("\\") || pp.contains("?") || pp.contains("#"))
                pp = "patch/";   // jail the patchlist fetch to <cdn>/<patch>
            mPatchPath = pp;
            JSONArray fb = o.optJSONArray("fallbackUrls");
            for (int i = 0; fb != null && i < fb.length(); i++) {
                String u = fb.optString(i, "").trim();
                if (u.length() == 0) continue;
                if (!u.endsWith("/")) u = u + "/";
                if (!mBaseUrls.contains(u)) mBaseUrls.add(u);
            }
        } catch (Throwable e) {
            mEnabled = false;
        }
        publishApiBases();
        Log.i(TAG, "cdn base=" + mBaseUrl + " https=" + mHttpsBase + " enabled=" + mEnabled);
    }

    /** Publish the API origin order: the https origin, the working base url,
     *  then the remaining base urls. */
    private void publishApiBases() {
        StringBuilder sb = new StringBuilder(mHttpsBase);
        if (mBaseUrl.length() > 0) sb.append('\n').append(mBaseUrl);
        for (String u : mBaseUrls) {
            if (!u.equals(mBaseUrl)) sb.append('\n').append(u);
        }
        sApiBases = sb.toString();
    }

    private static volatile String sApiBases = "";

    /** API origin candidates, newline-separated in try-order: the https
     *  origin first, then the base urls. */
    static String apiBases() { return sApiBases; }

    private static String normUrl(String u) {
        String s = u == null ? "" : u.trim();
        return s.length() > 0 && !s.endsWith("/") ? s + "/" : s;
    }

    // open one url; Accept-Encoding identity so the body arrives uncompressed
    private HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(8000);
        c.setReadTimeout(15000);
        c.setUseCaches(false);
        c.setRequestProperty("Accept-Encoding", "identity");
        return c;
    }

    private String httpGetString(String url) throws IOException {
        HttpURLConnection c = open(url);
        try {
            // no-cache: ask caches to revalidate so a fresh upload is seen
            c.setRequestProperty("Cache-Control", "no-cache");
            if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
            return readAll(c.getInputStream());
        } finally {
            c.disconnect();
        }
    }

    private byte[] httpGetBytes(String url) throws IOException {
        HttpURLConnection c = open(url);
        try {
            c.setRequestProperty("Cache-Control", "no-cache");
            if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
            return readBytes(c.getInputStream());
        } finally {
            c.disconnect();
        }
    }

    private static byte[] readBytes(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[1 << 16];
            int r;
            while ((r = in.read(buf)) > 0) bo.write(buf, 0, r);
            return bo.toByteArray();
        } finally {
            in.close();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        return new String(readBytes(in), "UTF-8");
    }

    /**
     * MD5 of a file, or null when unreadable or cancelled. {cb} reports the
     * bytes hashed so far, so the UI can show verification progress.
     */
    private String md5File(File f, ProgressCb cb) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(f);
            try {
                byte[] buf = new byte[1 << 20];
                int r;
                long total = 0, lastCb = 0;
                while ((r = in.read(buf)) > 0) {
                    if (mCancelled) return null;
                    md.update(buf, 0, r);
                    total += r;
                    if (cb != null && total - lastCb >= (8L << 20)) {
                        cb.on(total);
                        lastCb = total;
                    }
                }
                if (cb != null) cb.on(total); // final progress < the 8 MiB step
            } finally {
                in.close();
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) sb.append(String.format(Locale.US, "%02x", b & 0xff));
            return sb.toString();
        } catch (Throwable t) {
            Log.w(TAG, "md5 failed " + f + ": " + t);
            return null;
        }
    }

    private static String shortName(String path) {
        int i = path.lastIndexOf('/');
        return i >= 0 ? path.substring(i + 1) : path;
    }

    static String fmtSize(long b) {
        if (b >= (1L << 30)) return String.format(Locale.US, "%.2f GB", b / (double) (1L << 30));
        if (b >= (1L << 20)) return String.format(Locale.US, "%.1f MB", b / (double) (1L << 20));
        return String.format(Locale.US, "%d KB", b / 1024);
    }
}
