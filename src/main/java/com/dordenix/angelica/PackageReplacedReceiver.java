/*
 * Reacts to the app's own package being replaced: it posts a high-priority notification that opens
 * the launcher activity and also tries to start that activity directly. onReceive accepts only
 * ACTION_MY_PACKAGE_REPLACED and hands off to reopen. reopen throttles repeat calls and builds the
 * one launch intent that both the notification and the direct start use. clear removes the
 * notification by its fixed id.
 */
package com.dordenix.angelica;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

public class PackageReplacedReceiver extends BroadcastReceiver {
    private static final String TAG = "PackageReplaced";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) return;
        reopen(ctx);
    }

    private static long sLast = 0;
    static final int NOTIF_ID = 7701;
    static final String CHANNEL = "app_updated";

    static synchronized void reopen(Context ctx) {
        long now = SystemClock.elapsedRealtime();
        // sLast of 0 means no earlier run; calls at 10 s and 25 s of elapsed time are 15000 ms
        // apart, so the second returns early.
        if (sLast != 0 && now - sLast < 30_000) return;
        sLast = now;

        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (launch == null) return;
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Each step has its own try, so a failure to notify still lets the activity start, and the
        // reverse.
        try { notifyReady(ctx, launch); } catch (Throwable t) { Log.w(TAG, "notify", t); }
        try { ctx.startActivity(launch); Log.i(TAG, "startActivity issued"); }
        catch (Throwable t) { Log.w(TAG, "startActivity", t); }
    }

    private static void notifyReady(Context ctx, Intent launch) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Channels exist from API 26 on, and posting there needs one; creating it again with the
        // same id on later runs is allowed.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL, "Cập nhật game",
                    NotificationManager.IMPORTANCE_HIGH);
            nm.createNotificationChannel(ch);
        }
        // FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent, so the latest
        // launch intent is used.
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, launch, flags);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) b = new Notification.Builder(ctx, CHANNEL);
        else b = new Notification.Builder(ctx);
        b.setSmallIcon(R.drawable.ic_stat_update)
                .setContentTitle("XtremeJD Mobile đã cập nhật")
                .setContentText("Chạm để vào game")
                .setContentIntent(pi)
                .setAutoCancel(true);
        // Before API 26 the importance comes from the notification's priority rather than its
        // channel.
        if (Build.VERSION.SDK_INT < 26) {
            @SuppressWarnings("deprecation") int old = Notification.PRIORITY_HIGH;
            b.setPriority(old);
        }
        nm.notify(NOTIF_ID, b.build());
    }

    /**
     * Any failure, a missing notification service included, is ignored.
     */
    static void clear(Context ctx) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(NOTIF_ID);
        } catch (Throwable ignore) {}
    }
}
