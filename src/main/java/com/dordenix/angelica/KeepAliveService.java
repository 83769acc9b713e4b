package com.dordenix.angelica;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

// Foreground service khi app vào nền: giữ process sống và hiện thông báo
// đếm ngược 5 phút — hết giờ thì timeout (báo native ngắt kết nối).
public class KeepAliveService extends Service {
    private static final String TAG = "JDKeepAlive";
    private static final String CHANNEL = "jd_background";
    private static final int NOTIF_ID = 4202;
    static final long BACKGROUND_MS = 5 * 60 * 1000L;

    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    /**
     * Zero means the app is currently shown; onShown and onStartCommand both test for it.
     * elapsedRealtime keeps counting through deep sleep, so the five-minute check still holds
     * after the device slept.
     */
    private static long sHiddenAt = 0;
    private static boolean sTimedOut = false;
    // start bất đồng bộ (startForegroundService) nên có thể có nhiều lần start
    // đang chờ onStartCommand — đếm số lần start còn chờ
    private static int sPending = 0;

    /**
     * This is a single static instance, so removeCallbacks in onHidden and onShown always finds
     * the callback that was posted.
     */
    private final static Runnable sTimeout = new Runnable() {
        @Override
        public void run() {
            timeout();
        }
    };

    private PowerManager.WakeLock mWake;

    // App vừa bị ẩn: hẹn giờ timeout và khởi động service.
    static void onHidden(Context ctx) {
        sHiddenAt = SystemClock.elapsedRealtime();
        sTimedOut = false;
        // Removing before posting keeps at most one pending timeout, counted from the latest hide.
        sHandler.removeCallbacks(sTimeout);
        sHandler.postDelayed(sTimeout, BACKGROUND_MS);
        try {
            Intent it = new Intent(ctx, KeepAliveService.class);
            if (Build.VERSION.SDK_INT >= 26)
                ctx.startForegroundService(it);
            else
                ctx.startService(it);
            // Counted only when the start call did not throw, because onStartCommand decrements it
            // exactly once per delivered start.
            sPending++;
        } catch (Throwable t) {
            Log.w(TAG, "start", t);
        }
    }

    // App quay lại: dừng service, nếu đã quá 5 phút thì timeout ngay.
    static void onShown(Context ctx) {
        sHandler.removeCallbacks(sTimeout);
        // Handler delays do not advance during deep sleep, so the posted timeout may not have
        // fired yet. The elapsed time since sHiddenAt settles it here.
        if (sHiddenAt != 0
                && SystemClock.elapsedRealtime() - sHiddenAt >= BACKGROUND_MS)
            timeout();
        sHiddenAt = 0;
        stop(ctx);
    }

    private static void stop(Context ctx) {
        // còn start đang xếp hàng (startForegroundService chưa onStartCommand)
        // → chưa stop, để onStartCommand xử lý khi thấy đã hiện lại
        if (sPending > 0)
            return;
        ctx.stopService(new Intent(ctx, KeepAliveService.class));
    }

    private static void timeout() {
        // Runs at most once per hide; onHidden clears the flag.
        if (sTimedOut)
            return;
        sTimedOut = true;
        Log.i(TAG, "background limit reached: link dropped");
        AngelicaActivity.nativeBackgroundTimeout();
        // Dừng service để gỡ thông báo
        if (AngelicaActivity.mThis != null)
            stop(AngelicaActivity.mThis);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Guarded so the count never goes below zero.
        if (sPending > 0)
            sPending--;
        Notification n = buildNotification();
        try {
            // After startForegroundService the service has to call startForeground promptly. That
            // is why it comes before the checks below, even when the service stops right away.
            if (Build.VERSION.SDK_INT >= 29)
                startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            else
                startForeground(NOTIF_ID, n);
        } catch (Throwable t) {
            // Hệ thống có thể cấm khởi động foreground service khi app ở nền
            // — dừng service
            Log.w(TAG, "startForeground", t);
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // Nếu app đã quay lại hoặc đã timeout trước khi kịp start thì dừng luôn
        if (sHiddenAt == 0 || sTimedOut) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        if (mWake == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                mWake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "XtremeJD:background");
                // Not reference counted, so repeated acquires from later starts do not stack, and
                // the single release in onDestroy frees it.
                mWake.setReferenceCounted(false);
            }
        }
        // Wake lock tự nhả sau BACKGROUND_MS
        if (mWake != null)
            mWake.acquire(BACKGROUND_MS);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mWake != null && mWake.isHeld())
            mWake.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null)
                nm.createNotificationChannel(new NotificationChannel(CHANNEL,
                        "Chạy nền", NotificationManager.IMPORTANCE_LOW));
        }
        // Chạm để quay lại game trước giờ chót
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        b.setSmallIcon(R.drawable.ic_stat_update)
                .setContentTitle("XtremeJD Mobile đang chạy nền")
                .setContentText("Giữ kết nối tối đa 5 phút, chạm để quay lại game")
                .setOngoing(true);
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            int fl = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            b.setContentIntent(PendingIntent.getActivity(this, 0, launch, fl));
        }
        // Đếm ngược tới lúc bị ngắt
        b.setUsesChronometer(true).setChronometerCountDown(true)
                .setWhen(System.currentTimeMillis() + BACKGROUND_MS);
        return b.build();
    }
}
