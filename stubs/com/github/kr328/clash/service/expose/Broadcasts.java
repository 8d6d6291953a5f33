// Stand-in for the Clash library's broadcast client: tells its observers what the clash service
// reports (started, stopped with a cause, core events such as health checks), and whether a clash
// service is running now.
package com.github.kr328.clash.service.expose;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.github.kr328.clash.service.ClashRuntime;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Broadcasts {
    public interface Observer {
        void onServiceRecreated();

        void onStarted();

        void onProfileChanged();

        void onProfileLoaded();

        void onEvent(String event, String message);

        void onStopped(String cause);
    }

    private final Application application;
    private final List<Observer> observers = new CopyOnWriteArrayList<>();
    private boolean registered;
    private volatile boolean clashRunning;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            for (Observer o : observers) {
                if (ClashRuntime.action(context, ClashRuntime.STARTED).equals(action)) {
                    clashRunning = true;
                    o.onStarted();
                } else if (ClashRuntime.action(context, ClashRuntime.STOPPED).equals(action)) {
                    clashRunning = false;
                    o.onStopped(intent.getStringExtra(ClashRuntime.EXTRA_CAUSE));
                } else if (ClashRuntime.action(context, ClashRuntime.EVENT).equals(action)) {
                    o.onEvent(intent.getStringExtra(ClashRuntime.EXTRA_EVENT), intent.getStringExtra(ClashRuntime.EXTRA_MESSAGE));
                } else if (ClashRuntime.action(context, ClashRuntime.RECREATED).equals(action)) {
                    o.onServiceRecreated();
                }
            }
        }
    };

    public Broadcasts(Application application) {
        this.application = application;
    }

    public void addObserver(Observer observer) {
        observers.add(observer);
    }

    public synchronized void register() {
        if (registered) return;
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{ClashRuntime.STARTED, ClashRuntime.STOPPED, ClashRuntime.EVENT, ClashRuntime.RECREATED}) {
            filter.addAction(ClashRuntime.action(application, a));
        }
        application.registerReceiver(receiver, filter, ClashRuntime.permission(application), null, Context.RECEIVER_NOT_EXPORTED);
        registered = true;
        refreshClashRunning();
    }

    public synchronized void unregister() {
        if (!registered) return;
        application.unregisterReceiver(receiver);
        registered = false;
    }

    /** Reads the running state the clash service keeps. */
    public void refreshClashRunning() {
        clashRunning = ClashRuntime.isRunning(application);
    }

    public boolean getClashRunning() {
        return clashRunning;
    }
}
