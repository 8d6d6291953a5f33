package com.melnovio.common.connect.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

/**
 * Plays the system for the app's own services, which Robolectric only records: a bind creates the
 * service and hands its onBind binder to the connection; a start runs onCreate/onStartCommand; a
 * stopService or stopSelf destroys it once no connection is bound, and so does the last unbind
 * of a service that was never started. Starts and stops run when pump() is called (posted to the
 * main looper after each request; stopSelf is noticed at the next pump). A service declared in a
 * process of its own shows as that process in the running processes; when the app kills that
 * process, its services end there and then: their pending posts are dropped and their clients'
 * connections are lost (onServiceDisconnected).
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowServiceHost extends ShadowContextImpl {
    private static final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private static final Map<Intent.FilterComparison, IBinder> binders = new HashMap<>();
    private static final Map<ServiceConnection, String> connections = new HashMap<>();
    private static final Set<String> started = new HashSet<>();
    private static final Queue<Intent> starts = new ConcurrentLinkedQueue<>();
    private static final Map<String, Integer> processes = new HashMap<>();
    private static int startId;
    private static int lastPid = 20000;
    private static boolean pumping;

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app's own service class an intent names, or null. */
    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        ComponentName c = intent.getComponent();
        if (c == null) {
            ResolveInfo info = app().getPackageManager().resolveService(intent, 0);
            if (info == null || info.serviceInfo == null) return null;
            c = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        }
        if (!app().getPackageName().equals(c.getPackageName())) return null;
        try {
            Class<?> cls = Class.forName(c.getClassName());
            return Service.class.isAssignableFrom(cls) ? (Class<? extends Service>) cls : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static synchronized ServiceController<? extends Service> controller(Class<? extends Service> cls) {
        ServiceController<? extends Service> c = running.get(cls.getName());
        if (c == null) {
            c = Robolectric.buildService(cls).create();
            running.put(cls.getName(), c);
            addProcess(processOf(cls));
        }
        return c;
    }

    /** The running instance of a service class, or null. */
    @SuppressWarnings("unchecked")
    public static synchronized <T extends Service> T get(Class<T> cls) {
        ServiceController<? extends Service> c = running.get(cls.getName());
        return c == null ? null : (T) c.get();
    }

    private static void schedulePump() {
        new Handler(Looper.getMainLooper()).post(ShadowServiceHost::pump);
    }

    @Implementation
    protected ComponentName startService(Intent intent) {
        ComponentName c = super.startService(intent);
        if (serviceClass(intent) != null) {
            starts.add(new Intent(intent));
            schedulePump();
        }
        return c;
    }

    @Implementation
    protected ComponentName startForegroundService(Intent intent) {
        // Robolectric's own startForegroundService may go through startService, which queued it
        int queued = starts.size();
        ComponentName c = super.startForegroundService(intent);
        if (starts.size() == queued && serviceClass(intent) != null) {
            starts.add(new Intent(intent));
            schedulePump();
        }
        return c;
    }

    @Implementation
    protected boolean stopService(Intent intent) {
        boolean r = super.stopService(intent);
        Class<? extends Service> cls = serviceClass(intent);
        if (cls != null) {
            synchronized (ShadowServiceHost.class) {
                started.remove(cls.getName());
            }
            schedulePump();
        }
        return r;
    }

    private void prepareBind(Intent intent, ServiceConnection connection) {
        Class<? extends Service> cls = serviceClass(intent);
        if (cls == null) return;
        IBinder binder;
        synchronized (ShadowServiceHost.class) {
            Intent.FilterComparison key = new Intent.FilterComparison(intent);
            binder = binders.get(key);
            if (binder == null && !binders.containsKey(key)) {
                binder = controller(cls).get().onBind(intent);
                binders.put(key, binder);
            }
            connections.put(connection, cls.getName());
        }
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app(), cls), binder);
    }

    @Implementation
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // a bind from another thread: the service is made on the main thread, as Android does
            new Handler(Looper.getMainLooper()).post(() -> bindService(intent, connection, flags));
            return true;
        }
        prepareBind(intent, connection);
        return super.bindService(intent, connection, flags);
    }

    @Implementation
    protected boolean bindService(Intent intent, int flags, Executor executor, ServiceConnection connection) {
        prepareBind(intent, connection);
        return super.bindService(intent, flags, executor, connection);
    }

    @Implementation
    protected void unbindService(ServiceConnection connection) {
        super.unbindService(connection);
        synchronized (ShadowServiceHost.class) {
            connections.remove(connection);
        }
        schedulePump();
    }

    /** Runs the pending starts, then destroys the stopped services nothing is bound to. */
    public static void pump() {
        // a service's start runs the main looper (Robolectric runs it paused), which may pump again
        if (pumping) return;
        pumping = true;
        try {
            pumpOnce();
        } finally {
            pumping = false;
        }
    }

    private static void pumpOnce() {
        Intent intent;
        while ((intent = starts.poll()) != null) {
            Class<? extends Service> cls = serviceClass(intent);
            ServiceController<? extends Service> c = controller(cls);
            synchronized (ShadowServiceHost.class) {
                started.add(cls.getName());
            }
            // a new start cancels an earlier stopSelf
            ReflectionHelpers.setField(shadowOf(c.get()), "selfStopped", false);
            c.withIntent(intent).startCommand(0, ++startId);
        }
        for (String name : new HashSet<>(running.keySet())) {
            ServiceController<? extends Service> c;
            boolean stop;
            synchronized (ShadowServiceHost.class) {
                c = running.get(name);
                if (c == null) continue;
                if (shadowOf(c.get()).isStoppedBySelf()) started.remove(name);
                stop = !started.contains(name) && !connections.containsValue(name);
                if (stop) {
                    running.remove(name);
                    binders.keySet().removeIf(k -> name.equals(k.getIntent().getComponent() == null ? null : k.getIntent().getComponent().getClassName()));
                }
            }
            if (stop) c.destroy();
        }
    }

    /** The process a service class runs in, when it is not the app's main one; else null. */
    private static String processOf(Class<?> cls) {
        try {
            String p = app().getPackageManager().getServiceInfo(new ComponentName(app(), cls.getName()), 0).processName;
            return p == null || p.equals(app().getApplicationInfo().processName) ? null : p;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static void addProcess(String process) {
        if (process == null || processes.containsKey(process)) return;
        processes.put(process, ++lastPid);
        ActivityManager am = app().getSystemService(ActivityManager.class);
        List<ActivityManager.RunningAppProcessInfo> list = new ArrayList<>(am.getRunningAppProcesses());
        list.add(new ActivityManager.RunningAppProcessInfo(process, lastPid, new String[] {app().getPackageName()}));
        shadowOf(am).setProcesses(list);
    }

    /** Process.killProcess: the kill takes effect before anything the dead process had posted runs. */
    static void killed(int pid) {
        for (Map.Entry<String, Integer> e : processes.entrySet()) {
            if (e.getValue() == pid) {
                String process = e.getKey();
                new Handler(Looper.getMainLooper()).postAtFrontOfQueue(() -> endProcess(process));
            }
        }
    }

    private static void endProcess(String process) {
        if (processes.remove(process) == null) return;
        ActivityManager am = app().getSystemService(ActivityManager.class);
        List<ActivityManager.RunningAppProcessInfo> list = new ArrayList<>(am.getRunningAppProcesses());
        list.removeIf(p -> process.equals(p.processName));
        shadowOf(am).setProcesses(list);
        for (String name : new ArrayList<>(running.keySet())) {
            ServiceController<? extends Service> c = running.get(name);
            if (!process.equals(processOf(c.get().getClass()))) continue;
            List<ServiceConnection> lost = new ArrayList<>();
            synchronized (ShadowServiceHost.class) {
                running.remove(name);
                started.remove(name);
                binders.keySet().removeIf(k -> name.equals(k.getIntent().getComponent() == null ? null : k.getIntent().getComponent().getClassName()));
                for (Map.Entry<ServiceConnection, String> e : connections.entrySet()) {
                    if (name.equals(e.getValue())) lost.add(e.getKey());
                }
                connections.values().removeIf(name::equals);
            }
            // onDestroy stands in for what the process's death frees (its receivers, ports)
            c.destroy();
            dropPosts(c.get());
            for (ServiceConnection connection : lost) {
                connection.onServiceDisconnected(new ComponentName(app(), name));
            }
        }
    }

    /** Removes what the service had posted to its own handlers: it would have run in the dead process. */
    private static void dropPosts(Service service) {
        for (Class<?> k = service.getClass(); k != Service.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || !Handler.class.isAssignableFrom(f.getType())) continue;
                Handler h = ReflectionHelpers.getField(service, f.getName());
                if (h != null) h.removeCallbacksAndMessages(null);
            }
        }
    }

    /** Destroys every service still running (between tests, so their ports and files are freed). */
    @Resetter
    public static void reset() {
        for (ServiceController<? extends Service> c : new ArrayList<>(running.values())) {
            try {
                c.destroy();
            } catch (Throwable ignored) {
            }
        }
        running.clear();
        binders.clear();
        connections.clear();
        started.clear();
        starts.clear();
        processes.clear();
    }
}
