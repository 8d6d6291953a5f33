/*
 * Runs as a foreground service that owns the connection-status notification (id 1001) and repaints
 * it on calls through its StatusBinder. onCreate runs initNotification, which sets up the manager,
 * channel and builder and enters the foreground with the disconnected layout. Binder calls then
 * route to showNotification for state changes or updateSpeed for speed text. Both refill the views
 * through updateNotificationViews, build a new notification and call startForeground again. The
 * same RemoteViews objects are reused between updates, with updateCount deciding when they are
 * replaced. connected, adEnabled and lastProfileName carry state from one binder call to the next.
 */
package com.melnovio.common.component;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.tordevio.core.FobApp;
import com.tordevio.core.util.StringUtils;
import com.google.android.gms.ads.AdActivity;
import com.melnovio.common.BaseApp;
import com.melnovio.common.R;
import com.melnovio.common.app.AppSettings;
import com.melnovio.common.connect.INotifyInterface;
import com.melnovio.common.utils.NotificationUtils;

public class ConnectStatusSerivce extends Service {
    private StatusBinder binder = new StatusBinder();
    private RemoteViews expandedViews, smallViews;
    private PendingIntent contentPendingIntent,connectPendingIntent, disconnectPendingIntent;
    private NotificationCompat.Builder notificationBuilder;
    private static NotificationManager notificationManager;
    /**
     * Each set call on a RemoteViews appends an action, so reused views grow with every update;
     * once updateCount passes this value they are recreated. initNotification leaves the count at
     * 1, so the 33rd later update sees 33, rebuilds and restarts the count, and every 33rd update
     * after that rebuilds again.
     */
    private static final int REBUILD_INTERVAL = 32;
    public static final int NOTIFICATION_ID = 1001;
    private int updateCount;
    /**
     * Replaced by a newly built notification on every update.
     */
    public Notification notification;
    /**
     * Set by setStarted; together with isOldUser being false it routes body taps to AdActivity.
     */
    private boolean adEnabled= false;
    private Intent contentIntent, connectIntent, disconnectIntent;
    private boolean connected = false;
    private String[] speedParts = null;
    /**
     * Server name last accepted by notifyProfile; null until one arrives while connected.
     */
    private String lastProfileName = null;
    @SuppressLint("UnspecifiedImmutableFlag")
    public void updateNotificationViews(boolean connectStatus) {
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
        disconnectPendingIntent = PendingIntent.getBroadcast(BaseApp.getAppContext2(), 0,
                disconnectIntent, NotificationUtils.addMutableFlagIfNeeded(PendingIntent.FLAG_CANCEL_CURRENT));

        connectIntent = new Intent(BaseApp.getAppContext2(), NotifyReceiver.class);
        connectIntent.setAction("connect");
        connectPendingIntent = PendingIntent.getBroadcast(BaseApp.getAppContext2(), 1,
                connectIntent, NotificationUtils.addMutableFlagIfNeeded(PendingIntent.FLAG_CANCEL_CURRENT));

        if (adEnabled && !AppSettings.getInstance().isOldUser()) {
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
        expandedViews.setImageViewResource(R.id.iv_logo, R.mipmap.ic_launcher_round);
        expandedViews.setOnClickPendingIntent(R.id.iv_disconnect, disconnectPendingIntent);
        expandedViews.setOnClickPendingIntent(R.id.iv_connect, connectPendingIntent);

        smallViews.setTextViewText(R.id.tv_app_name, FobApp.flavor);
        smallViews.setImageViewResource(R.id.iv_logo, R.mipmap.ic_launcher_round);
        smallViews.setOnClickPendingIntent(R.id.iv_disconnect, disconnectPendingIntent);
        smallViews.setOnClickPendingIntent(R.id.iv_connect, connectPendingIntent);

        // When connected, the speed text is not written here; updateSpeed sets it. The server name
        // is the last one passed to notifyProfile.
        if (connectStatus) {
            // Without a profile name, tv_server keeps whatever an earlier action on the reused
            // views set, such as the unprotected text from initialisation. After a rebuild it
            // shows the layout's own text.
            if (lastProfileName != null) {
                expandedViews.setTextViewText(R.id.tv_server, lastProfileName);
                smallViews.setTextViewText(R.id.tv_server, lastProfileName);
            }
            expandedViews.setViewVisibility(R.id.ll_net_speed, View.VISIBLE);
            expandedViews.setViewVisibility(R.id.iv_connect, View.GONE);
            expandedViews.setViewVisibility(R.id.iv_disconnect, View.VISIBLE);

            smallViews.setViewVisibility(R.id.iv_connect, View.GONE);
            smallViews.setViewVisibility(R.id.iv_disconnect, View.VISIBLE);
        }else {
            expandedViews.setViewVisibility(R.id.ll_net_speed, View.GONE);
            expandedViews.setViewVisibility(R.id.iv_connect, View.VISIBLE);
            expandedViews.setViewVisibility(R.id.iv_disconnect, View.GONE);
            expandedViews.setTextViewText(R.id.tv_server, getString(R.string.unprotected));
            expandedViews.setTextViewText(R.id.tv_download,  "0 Kb/s");
            expandedViews.setTextViewText(R.id.tv_upload,  "0 Kb/s");

            smallViews.setViewVisibility(R.id.iv_connect, View.VISIBLE);
            smallViews.setViewVisibility(R.id.iv_disconnect, View.GONE);
            smallViews.setTextViewText(R.id.tv_server, getString(R.string.unprotected));
        }

    }

    public void cancelNotification() {
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * Repaints for the given state and re-enters the foreground. Calling startForeground again
     * with the same id replaces the shown notification. It returns early if initNotification never
     * assigned the builder.
     */
    public void showNotification(boolean connectStatus) {
        if (notificationBuilder == null) {
            return;
        }

        // Update notification views
        if (updateCount > REBUILD_INTERVAL) {
            expandedViews = new RemoteViews(BaseApp.getAppContext2().getPackageName(), R.layout.notify_connect_status);
            smallViews = new RemoteViews(BaseApp.getAppContext2().getPackageName(), R.layout.notify_connect_status_small);
            updateCount = 0;
        }
        updateNotificationViews(connectStatus);

        notificationBuilder.setCustomContentView(smallViews);
        notificationBuilder.setCustomBigContentView(expandedViews);
        notification = notificationBuilder.build();

        startForeground(NOTIFICATION_ID, notification);
        updateCount += 1;
    }

    /**
     * Same flow as showNotification, but always in the connected layout, followed by the speed
     * text; empty input or a missing builder changes nothing.
     */
    public void updateSpeed(String speed) {
        if (StringUtils.isEmpty(speed)) {
            return;
        }

        if (notificationBuilder == null) {
            return;
        }

        // Update notification views
        if (updateCount > REBUILD_INTERVAL) {
            expandedViews = new RemoteViews(BaseApp.getAppContext2().getPackageName(), R.layout.notify_connect_status);
            smallViews = new RemoteViews(BaseApp.getAppContext2().getPackageName(), R.layout.notify_connect_status_small);
            updateCount = 0;
        }
        updateNotificationViews(true);

        // Only an exact two-part split is written: "2 Mb/s,1 Mb/s" gives download "2 Mb/s" and
        // upload "1 Mb/s". Any other count leaves the earlier speed actions in place, or the
        // layout text if the views were just rebuilt.
        speedParts = speed.split(",");
        if(speedParts.length ==2){
            expandedViews.setTextViewText(R.id.tv_download,  speedParts[0]);
            expandedViews.setTextViewText(R.id.tv_upload,  speedParts[1]);
        }

        notificationBuilder.setCustomContentView(smallViews);
        notificationBuilder.setCustomBigContentView(expandedViews);
        notification = notificationBuilder.build();

        startForeground(NOTIFICATION_ID, notification);
        updateCount += 1;

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Setup failures are only printed. If one happens before the builder is assigned, every
        // later showNotification and updateSpeed returns at its null check.
        try {
            initNotification();
        }catch (Throwable e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing true also removes the notification.
        this.stopForeground(true);
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    public void initNotification() {
        notificationManager = (NotificationManager) BaseApp.getAppContext2().getSystemService(Activity.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(BaseApp.getAppContext2(), "1001");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel2 = new NotificationChannel("1001", "Channel2", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel2);
        }

        notificationBuilder.setOnlyAlertOnce(true);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher_round);

        expandedViews = new RemoteViews(BaseApp.getAppContext2().getPackageName(), R.layout.notify_connect_status);
        smallViews = new RemoteViews(BaseApp.getAppContext2().getPackageName(), R.layout.notify_connect_status_small);
        updateNotificationViews(false);
        notificationBuilder.setCustomContentView(smallViews);
        notificationBuilder.setCustomBigContentView(expandedViews);
        notification = notificationBuilder.build();

        startForeground(NOTIFICATION_ID, notification);

        updateCount += 1;
    }

    public class StatusBinder extends INotifyInterface.Stub {

        @Override
        public void notifyMessage(String speed) throws RemoteException {

            updateSpeed(speed);

        }

        @Override
        public void setStarted(boolean started) throws RemoteException {
            // Repaints with the last stored connection state, so the body's tap target follows the
            // new flag at once.
            adEnabled = started;
            showNotification(connected);
        }

        @Override
        public void setConnected(boolean connectStatus) throws RemoteException {
            // Stored so that setStarted and notifyProfile can read the state later.
            connected = connectStatus;
            showNotification(connectStatus);
        }

        @Override
        public void notifyProfile(String profileName) throws RemoteException {
            // Changes only the current views and lastProfileName, without posting, so the name
            // appears with the next showNotification or updateSpeed. Names arriving while
            // disconnected are dropped, and these writes do not count towards updateCount.
            if (expandedViews == null) {
                return;
            }

            if (smallViews == null) {
                return;
            }
            if(!connected){
                return;
            }

            lastProfileName = profileName;
            expandedViews.setTextViewText(R.id.tv_server, profileName);
            smallViews.setTextViewText(R.id.tv_server, profileName);
        }
    }
}
