package com.dordenix.angelica;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * The app's own update: one APK offered by version.php or the manifest. It is downloaded
 * (resumably) under the data root, checked for size and md5, and handed to the system installer;
 * InstallResultReceiver brings the installer's answer back.
 */
class AppUpdater {
    private static final String TAG = "AppUpdater";
    /** The update that downloads or waits for the installer; null when none runs. */
    private static AppUpdater sActive;

    private final AngelicaActivity mAct;
    private final int mVersionCode;
    private final String mVersionName, mUrl, mMd5;
    private final long mSize;
    private final Runnable mOnDone;
    private volatile boolean mCancelled;

    /** size 0 or an empty md5 is not checked; onDone (may be null) runs when the update fails. */
    AppUpdater(AngelicaActivity act, int versionCode, String versionName, String url,
               long size, String md5, Runnable onDone) {
        mAct = act;
        mVersionCode = versionCode;
        mVersionName = versionName;
        mUrl = url;
        mSize = size;
        mMd5 = md5;
        mOnDone = onDone;
    }

    void start() {
        synchronized (AppUpdater.class) {
            if (sActive != null) return;
            sActive = this;
        }
        new Thread(new Runnable() {
            public void run() {
                try {
                    install(download());
                } catch (Throwable e) {
                    if (!mCancelled) fail("Tải bản cập nhật thất bại: " + e.getMessage());
                }
            }
        }, TAG).start();
    }

    static void cancelActive() {
        AppUpdater up;
        synchronized (AppUpdater.class) {
            up = sActive;
            sActive = null;
        }
        if (up == null) return;
        up.mCancelled = true;
        if (up.mOnDone != null) up.mOnDone.run(); // its waiter goes on and sees its own cancel
    }

    private static File dir() {
        return new File(AngelicaActivity.mSDCardRootDir, "apk");
    }

    /** Drops the APKs, whole or partial (<versionCode>.apk[.part]), that are not newer than ours. */
    static void cleanup(long installedVersionCode) {
        File[] files = dir().listFiles();
        if (files == null) return;
        for (File f : files) {
            String n = f.getName();
            try {
                if (Long.parseLong(n.substring(0, n.indexOf('.'))) <= installedVersionCode) f.delete();
            } catch (RuntimeException e) { /* not one of ours */ }
        }
    }

    /** Resumes <versionCode>.apk.part, checks it and returns it renamed to <versionCode>.apk. */
    private File download() throws Exception {
        File dir = dir();
        dir.mkdirs();
        File apk = new File(dir, mVersionCode + ".apk"), part = new File(dir, mVersionCode + ".apk.part");
        // a whole APK from an earlier try is not fetched again, only checked
        boolean whole = apk.isFile() && !part.isFile() && apk.renameTo(part);
        long have = part.length();
        if (!whole && (mSize <= 0 || have < mSize)) fetch(part, have);
        if (mCancelled) throw new IOException("cancelled");
        if (mSize > 0 && part.length() != mSize) {
            long got = part.length();
            if (got > mSize) part.delete(); // a shorter part is resumed by the next try
            throw new IOException("sai kích thước (" + got + "/" + mSize + ")");
        }
        if (mMd5.length() > 0 && !mMd5.equalsIgnoreCase(md5(part))) {
            part.delete();
            throw new IOException("sai MD5");
        }
        if (apk.exists()) apk.delete();
        if (!part.renameTo(apk)) throw new IOException("cannot rename " + part);
        return apk;
    }

    /** Appends to part from byte have on (a 200 starts over), showing the progress. */
    private void fetch(File part, long have) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(mUrl).openConnection();
        try {
            c.setConnectTimeout(8000);
            c.setReadTimeout(15000);
            c.setUseCaches(false);
            c.setRequestProperty("Accept-Encoding", "identity");
            if (have > 0) c.setRequestProperty("Range", "bytes=" + have + "-");
            int code = c.getResponseCode();
            if (code == 200) have = 0;
            else if (code != 206 || have == 0) {
                if (code == 416) part.delete(); // the part is no prefix of this APK
                throw new IOException("HTTP " + code);
            }
            long total = mSize > 0 ? mSize : have + c.getContentLengthLong();
            InputStream in = c.getInputStream();
            OutputStream out = new FileOutputStream(part, have > 0);
            try {
                byte[] buf = new byte[1 << 16];
                long last = 0;
                int r;
                while ((r = in.read(buf)) > 0 && !mCancelled) {
                    out.write(buf, 0, r);
                    have += r;
                    if (System.currentTimeMillis() - last >= 300) {
                        last = System.currentTimeMillis();
                        status((int) (have * 100 / Math.max(1, total)), "Đang tải bản cập nhật "
                                + mVersionName + "  còn " + DataUpdater.fmtSize(Math.max(0, total - have)));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            c.disconnect();
        }
    }

    private static String md5(File f) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        InputStream in = new FileInputStream(f);
        try {
            byte[] buf = new byte[1 << 16];
            int r;
            while ((r = in.read(buf)) > 0) md.update(buf, 0, r);
        } finally {
            in.close();
        }
        return DataUpdater.hex(md.digest());
    }

    /** Writes the APK into an installer session whose answer goes to InstallResultReceiver. */
    private void install(File apk) throws IOException {
        if (mCancelled) return;
        status(100, "Đang cài đặt bản cập nhật " + mVersionName + "...");
        PackageInstaller pi = mAct.getPackageManager().getPackageInstaller();
        int id = pi.createSession(new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        PackageInstaller.Session s = pi.openSession(id);
        try {
            OutputStream out = s.openWrite("base.apk", 0, apk.length());
            InputStream in = new FileInputStream(apk);
            try {
                byte[] buf = new byte[1 << 16];
                int r;
                while ((r = in.read(buf)) > 0) out.write(buf, 0, r);
                s.fsync(out);
            } finally {
                in.close();
                out.close();
            }
            // the installer fills in the answer's extras, so the PendingIntent must be mutable
            int fl = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
            Intent answer = new Intent(mAct, InstallResultReceiver.class);
            s.commit(PendingIntent.getBroadcast(mAct, id, answer, fl).getIntentSender());
        } finally {
            s.close();
        }
    }

    static void onInstallResult(Context ctx, Intent intent) {
        // an answer without a status gives nothing to act on
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) ctx.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        // on success PackageReplacedReceiver opens the new version
        if (status == PackageInstaller.STATUS_SUCCESS) return;
        AppUpdater up = sActive;
        String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        if (up != null) up.fail("Cài đặt bản cập nhật thất bại: " + (msg != null ? msg : "lỗi " + status));
    }

    private void status(final int pct, final String text) {
        mAct.runOnUiThread(new Runnable() {
            public void run() { LaunchScreen.setProgress(pct, text); }
        });
    }

    /** Shows the reason; a pending optional update then lets the game start. */
    private void fail(final String reason) {
        Log.e(TAG, reason);
        synchronized (AppUpdater.class) {
            if (sActive == this) sActive = null;
        }
        mAct.runOnUiThread(new Runnable() {
            public void run() {
                LaunchScreen.setError(reason);
                if (mOnDone != null) mOnDone.run();
            }
        });
    }
}
