// Stand-in for the Clash library's proxy-only service (no VPN interface): runs the core stand-in.
package com.github.kr328.clash.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

public class ClashService extends Service {
    private ClashRuntime runtime;

    /** Started as a foreground service, so it shows its notification at once. */
    static void foreground(Service service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = service.getSystemService(NotificationManager.class);
            nm.createNotificationChannel(new NotificationChannel("clash_service", "Clash", NotificationManager.IMPORTANCE_MIN));
            service.startForeground(1, new Notification.Builder(service, "clash_service")
                    .setSmallIcon(service.getApplicationInfo().icon).setContentTitle("Clash").build());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        foreground(this);
        if (runtime == null) {
            try {
                runtime = ClashRuntime.start(this);
            } catch (Exception e) {
                ClashRuntime.reportFailure(this, String.valueOf(e.getMessage()));
                stopSelf();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (runtime != null) runtime.stop(null);
        runtime = null;
        super.onDestroy();
    }
}
