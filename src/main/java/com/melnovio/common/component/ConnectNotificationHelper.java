/*
 * Builds and posts the ongoing connection-status notification (id 1001) from outside a service,
 * through one shared instance. initNotification must run first. It fetches the
 * NotificationManager, creates channel "1001" on Android O and later, configures the builder and
 * posts the disconnected state. Until then, updateNotification and updateSpeed return early. Each
 * later update inflates new small and expanded RemoteViews and lets updateViews fill in the app
 * name, logo, server text, buttons and pending intents. It then attaches both views to the builder
 * and posts through postNotification. Button taps arrive as broadcasts at NotifyReceiver.
 */
package com.melnovio.common.component;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.tordevio.core.FobApp;
import com.tordevio.core.util.DisplayUtils;
import com.tordevio.core.util.StringUtils;
import com.google.android.gms.ads.AdActivity;
import com.melnovio.common.BaseApp;
import com.melnovio.common.R;
import com.melnovio.common.ad.AdManager;
import com.melnovio.common.app.AppSettings;
import com.melnovio.common.line.LineManager;
import com.melnovio.common.utils.NotificationUtils;

public class ConnectNotificationHelper {
    /**
     * Same value as ConnectStatusSerivce.NOTIFICATION_ID, so both classes address one notification
     * slot; cancelNotification cancels by that other constant.
     */
    public static final int NOTIFICATION_ID = 1001;
    private PendingIntent contentPendingIntent, connectPendingIntent, disconnectPendingIntent;
    private RemoteViews expandedViews, smallViews;
    /**
     * Static, so shared by every instance; it stays null until initNotification runs, and
     * updateViews and postNotification do nothing while it is null.
     */
    private static NotificationManager notificationManager;
    private Intent contentIntent, connectIntent, disconnectIntent;
    private NotificationCompat.Builder notificationBuilder;
    private int logoResId;
    private static volatile ConnectNotificationHelper instance;

    /**
     * Posts only when a manager exists. Below Android N (API 24) it always calls notify. From N
     * on, it posts only while notifications are enabled for the app, so a disabled app gets no
     * call at all.
     */
    public static void postNotification(NotificationManager notificationManager, NotificationCompat.Builder builder, int id) {
        if (notificationManager == null) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || notificationManager.areNotificationsEnabled()) {
            notificationManager.notify(id, builder.build());
        }
    }

    /**
     * Lazily creates the single instance with double-checked locking; the volatile field makes the
     * constructed object visible to other threads after the second check inside the lock assigns
     * it.
     */
    public static ConnectNotificationHelper getInstance() {
        if (instance == null) {
            synchronized (ConnectNotificationHelper.class) {
                if (instance == null) {
                    instance = new ConnectNotificationHelper();
                }
            }
        }
        return instance;
    }

    public void updateSpeed(String speed) {
        if (!StringUtils.isEmpty(speed) && notificationBuilder != null) {
            // New RemoteViews on every update, so actions queued on earlier views are not carried
            // over.
            expandedViews = new RemoteViews(BaseApp.getAppContext2().getPackageName(), R.layout.notify_connect_status);
            smallViews = new RemoteViews(BaseApp.getAppContext2().getPackageName(), R.layout.notify_connect_status_small);
            updateViews(true);
            // Text is written only for exactly two comma parts, download then upload: "1.2
            // Mb/s,300 Kb/s" gives "1.2 Mb/s" and "300 Kb/s". "5 Kb/s," yields one part because
            // split drops trailing empty strings, so the fresh views keep the layout's own speed
            // text.
            String[] speedParts = speed.split(",");
            if(speedParts.length ==2){
                expandedViews.setTextViewText(R.id.tv_download,  speedParts[0]);
                expandedViews.setTextViewText(R.id.tv_upload,  speedParts[1]);
            }

            notificationBuilder.setCustomContentView(smallViews);
            notificationBuilder.setCustomBigContentView(expandedViews);
            postNotification(notificationManager, notificationBuilder, NOTIFICATION_ID);
        }
    }

    public void cancelNotification() {
        if (notificationManager != null) {
            notificationManager.cancel(ConnectStatusSerivce.NOTIFICATION_ID);
        }
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    public void initNotification(int iconResId) {
        logoResId = iconResId;
        notificationManager = (NotificationManager) BaseApp.getAppContext2().getSystemService(Activity.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(BaseApp.getAppContext2(), "1001");

        // From Android O a notification must name an existing channel; the builder above already
        // uses id "1001".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel2 = new NotificationChannel("1001", "Channel2", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel2);
        }

        // Only the first post alerts, so later reposts under the same id update silently; ongoing
        // keeps the user from swiping it away.
        notificationBuilder.setOnlyAlertOnce(true);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setSmallIcon(iconResId);

        expandedViews = new RemoteViews(BaseApp.getAppContext2().getPackageName(), R.layout.notify_connect_status);
        smallViews = new RemoteViews(BaseApp.getAppContext2().getPackageName(), R.layout.notify_connect_status_small);
        updateViews(false);
        notificationBuilder.setCustomContentView(smallViews);
        notificationBuilder.setCustomBigContentView(expandedViews);
        postNotification(notificationManager, notificationBuilder, NOTIFICATION_ID);
    }
    public void updateNotification(boolean connectStatus) {
        if (notificationBuilder == null) {
            return;
        }
        // Update notification views
        expandedViews = new RemoteViews(BaseApp.getAppContext2().getPackageName(), R.layout.notify_connect_status);
        smallViews = new RemoteViews(BaseApp.getAppContext2().getPackageName(), R.layout.notify_connect_status_small);
        updateViews(connectStatus);

        notificationBuilder.setCustomContentView(smallViews);
        notificationBuilder.setCustomBigContentView(expandedViews);
        postNotification(notificationManager, notificationBuilder, NOTIFICATION_ID);
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    public void updateViews(boolean connectStatus) {
        if (expandedViews == null) {
            return;
        }

        if (smallViews == null) {
            return;
        }

        if (notificationManager == null) {
            return;
        }

        disconnectIntent = new Intent(BaseApp.getAppContext2(), NotifyReceiver.class);
        disconnectIntent.setAction("disconnect");
        // Request codes 0, 1 and 2 keep the disconnect, connect and body pending intents apart;
        // FLAG_CANCEL_CURRENT cancels a matching earlier one and issues a new one with this
        // Intent.
        disconnectPendingIntent = PendingIntent.getBroadcast(BaseApp.getAppContext2(), 0,
                disconnectIntent, NotificationUtils.addMutableFlagIfNeeded(PendingIntent.FLAG_CANCEL_CURRENT));

        connectIntent = new Intent(BaseApp.getAppContext2(), NotifyReceiver.class);
        connectIntent.setAction("connect");
        connectPendingIntent = PendingIntent.getBroadcast(BaseApp.getAppContext2(), 1,
                connectIntent, NotificationUtils.addMutableFlagIfNeeded(PendingIntent.FLAG_CANCEL_CURRENT));

        // The body tap opens AdActivity only while a reward ad can show and the user is not an old
        // user; otherwise it opens BaseApp.mainActivityClass.
        if (AdManager.getInstance().isRewardAdCanShow() && !AppSettings.getInstance().isOldUser()) {
            contentIntent = new Intent(BaseApp.getAppContext2(), AdActivity.class);
        }else {
            contentIntent = new Intent(FobApp.getAppContext(), BaseApp.mainActivityClass);
        }
        contentIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        contentPendingIntent = PendingIntent.getActivity(BaseApp.getAppContext2(), 2,
                contentIntent, NotificationUtils.addMutableFlagIfNeeded(PendingIntent.FLAG_CANCEL_CURRENT));
        expandedViews.setOnClickPendingIntent(R.id.ll_connect_status, contentPendingIntent);
        smallViews.setOnClickPendingIntent(R.id.ll_connect_status_small, contentPendingIntent);

        expandedViews.setTextViewText(R.id.tv_app_name, FobApp.flavor);
        expandedViews.setImageViewResource(R.id.iv_logo, logoResId);
        expandedViews.setOnClickPendingIntent(R.id.iv_disconnect, disconnectPendingIntent);
        expandedViews.setOnClickPendingIntent(R.id.iv_connect, connectPendingIntent);

        smallViews.setTextViewText(R.id.tv_app_name, FobApp.flavor);
        smallViews.setImageViewResource(R.id.iv_logo, logoResId);
        smallViews.setOnClickPendingIntent(R.id.iv_disconnect, disconnectPendingIntent);
        smallViews.setOnClickPendingIntent(R.id.iv_connect, connectPendingIntent);

        // Connected shows the speed row, the disconnect button and LineManager's selected name.
        // Disconnected hides the speed row, shows the connect button and sets the unprotected text
        // and "0 Kb/s" for both speeds.
        if (connectStatus) {
            expandedViews.setViewVisibility(R.id.ll_net_speed, View.VISIBLE);
            expandedViews.setViewVisibility(R.id.iv_connect, View.GONE);
            expandedViews.setViewVisibility(R.id.iv_disconnect, View.VISIBLE);
            expandedViews.setTextViewText(R.id.tv_server, LineManager.getInstance().getSelectedName());

            smallViews.setViewVisibility(R.id.iv_connect, View.GONE);
            smallViews.setViewVisibility(R.id.iv_disconnect, View.VISIBLE);
            smallViews.setTextViewText(R.id.tv_server, LineManager.getInstance().getSelectedName());
        }else {
            expandedViews.setViewVisibility(R.id.ll_net_speed, View.GONE);
            expandedViews.setViewVisibility(R.id.iv_connect, View.VISIBLE);
            expandedViews.setViewVisibility(R.id.iv_disconnect, View.GONE);
            expandedViews.setTextViewText(R.id.tv_server, DisplayUtils.getStringById(R.string.unprotected));
            expandedViews.setTextViewText(R.id.tv_download,  "0 Kb/s");
            expandedViews.setTextViewText(R.id.tv_upload,  "0 Kb/s");

            smallViews.setViewVisibility(R.id.iv_connect, View.VISIBLE);
            smallViews.setViewVisibility(R.id.iv_disconnect, View.GONE);
            smallViews.setTextViewText(R.id.tv_server, DisplayUtils.getStringById(R.string.unprotected));
        }
    }
}
