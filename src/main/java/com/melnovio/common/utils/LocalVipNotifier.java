/*
 * Builds and posts one notification with a custom RemoteViews layout that shows the app flavor and
 * a remaining-time string and opens the main activity when tapped. A lazily created singleton
 * holds the builder and the layout. initNotification must run first to create the manager,
 * channel, builder and RemoteViews. After that, showNotification can be called again and again to
 * refresh the text, and cancelNotification removes the notification. All three use NOTIFY_ID,
 * which also serves as the channel id.
 */
package com.melnovio.common.utils;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.tordevio.core.FobApp;
import com.google.android.gms.ads.AdActivity;
import com.melnovio.common.BaseApp;
import com.melnovio.common.R;
import com.melnovio.common.ad.AdManager;
import com.melnovio.common.app.AppSettings;
import com.melnovio.common.component.ConnectNotificationHelper;

public class LocalVipNotifier {

    private RemoteViews remoteViews;
    /**
     * Static and null until initNotification succeeds, which turns showNotification and
     * cancelNotification into no-ops before then.
     */
    private static NotificationManager notificationManager;
    private NotificationCompat.Builder builder;

    private Intent intent;
    public static final int NOTIFY_ID = 1010;

    private PendingIntent pendingIntent;

    private static volatile LocalVipNotifier instance;

    /**
     * Double-checked locking; because instance is volatile, a thread reading it outside the lock
     * never sees a half-built object.
     */
    public static LocalVipNotifier getInstance() {
        if (instance == null) {
            synchronized (LocalVipNotifier.class) {
                if (instance == null) {
                    instance = new LocalVipNotifier();
                }
            }
        }
        return instance;
    }

    public void cancelNotification() {
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFY_ID);
        }
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    public void initNotification() {
        try {
            notificationManager = (NotificationManager) BaseApp.getAppContext2().getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel id is String.valueOf(NOTIFY_ID), "1010", and must match the channel
            // created below, since on API 26 and later a notification posted to an unregistered
            // channel is not shown.
            builder = new NotificationCompat.Builder(BaseApp.getAppContext2(), String.valueOf(NOTIFY_ID));
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannel notificationChannel = new NotificationChannel(String.valueOf(NOTIFY_ID), "localVipNotify", NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            // Auto-cancel removes the notification when the user taps it.
            builder.setAutoCancel(true);
            builder.setOngoing(false);
            builder.setSmallIcon(R.mipmap.ic_launcher_round);
            // An exception stops the later assignments; since remoteViews is assigned last, a
            // non-null remoteViews means builder is set too.
            remoteViews = new RemoteViews(BaseApp.getAppContext2().getPackageName(), R.layout.notify_local_vip);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    public void showNotification(String timeRemain) {
        // Returns silently if initNotification was never called or failed.
        if (remoteViews == null || notificationManager == null) {
            return;
        }

        if (AdManager.getInstance().isRewardAdCanShow() && !AppSettings.getInstance().isOldUser()) {
            intent = new Intent(BaseApp.getAppContext2(), AdActivity.class);
        } else {
            intent = new Intent(FobApp.getAppContext(), BaseApp.mainActivityClass);
        }
        intent = new Intent(FobApp.getAppContext(), BaseApp.mainActivityClass);
        // REORDER_TO_FRONT brings an existing main activity instance forward instead of stacking a
        // new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // FLAG_CANCEL_CURRENT discards any earlier PendingIntent with the same request code, so
        // each call installs a fresh one.
        pendingIntent = PendingIntent.getActivity(BaseApp.getAppContext2(), 5, intent, NotificationUtils.addMutableFlagIfNeeded(PendingIntent.FLAG_CANCEL_CURRENT));
        remoteViews.setOnClickPendingIntent(R.id.ll_local_vip, pendingIntent);
        remoteViews.setTextViewText(R.id.tv_app_name, FobApp.flavor);
        remoteViews.setTextViewText(R.id.tv_speed_time_remain, timeRemain);
        remoteViews.setImageViewResource(R.id.iv_logo, R.mipmap.ic_launcher_round);
        builder.setCustomContentView(remoteViews);
        ConnectNotificationHelper.postNotification(notificationManager, builder, NOTIFY_ID);
    }
}
