/*
 * Wraps access to the engine's remote ClashManager through a single RemoteManager held by the
 * shared INSTANCE. init creates and binds that manager. Every other method first gets the manager
 * through getRemote, does nothing or returns null while it is absent, and catches any Throwable,
 * printing it and falling back the same way. ClashConnector calls stopRemote to run health checks
 * and fetchProxies to read delays; the remaining methods pass their arguments unchanged to the
 * manager's native calls.
 */
package com.melnovio.clash;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.github.kr328.clash.core.model.Proxy;
import com.github.kr328.clash.core.model.ProxyGroup;
import com.github.kr328.clash.core.model.ProxySort;
import com.github.kr328.clash.service.expose.RemoteManager;
import com.github.kr328.clash.service.remote.ClashManager;
import com.github.kr328.clash.service.remote.IRemoteService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class ClashRemoteImpl implements ClashRemote {

    public final static ClashRemoteImpl INSTANCE = new ClashRemoteImpl();

    private RemoteManager service;

    public void stopRemote() {
        ClashManager remote = getRemote();
        if (remote == null) {
            return;
        }
        try {
            // Asks the manager to health-check every proxy.
            remote.extHealthCheckAll();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads only the first proxy group: its current selection goes into checking, and each proxy
     * name maps to its delay in the group's order. Returns null with no manager, no groups or on
     * failure, and checking is then left unchanged.
     */
    public Map<String, Integer> fetchProxies(AtomicReference<String> checking) {
        ClashManager remote = getRemote();
        if (remote == null) {
            return null;
        }
        try {
            List<String> groups = remote.queryProxyGroupNames(false);
            if (groups.isEmpty()) {
                return null;
            }
            ProxyGroup group = remote.queryProxyGroup(groups.get(0), ProxySort.Default);
            checking.set(group.getNow());
            Map<String, Integer> data = new LinkedHashMap<>();
            for (Proxy proxy : group.getProxies()) {
                data.put(proxy.getName(), proxy.getDelay());
            }
            return data;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void setPort(int port) {
        try {
            ClashManager remote = getRemote();
            if (remote == null) {
                return;
            }
            // The port is passed to nativeTcpTestCancel; failures are printed and ignored.
            remote.nativeTcpTestCancel(port);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    @Nullable
    public String queryConfig(@NonNull String name, int first, int second, int third, int fourth, boolean flag) {
        try {
            ClashManager remote = getRemote();
            if (remote == null) {
                return null;
            }
            return remote.nativeTcpPing(name, first, second, third, fourth, flag);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    @Nullable
    public String queryStatus(@NonNull String name, int first, int second, int third) {
        try {
            ClashManager remote = getRemote();
            if (remote == null) {
                return null;
            }
            return remote.nativeBriviLia(name, first, second, third);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }

    }

    @Override
    public void startRequest(
            @NonNull String name, int first, int second, int third, boolean flag, @NonNull ClashManager.Callback callback) {
        try {
            ClashManager remote = getRemote();
            if (remote == null) {
                return;
            }
            remote.nativeTcpTest(name, first, second, third, flag, callback);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null until init has run, when getRemote gives null, or on any failure.
     */
    @Nullable
    public ClashManager getRemote() {
        RemoteManager service = this.service;
        if (service == null) {
            return null;
        }
        try {
            // Two steps are needed, from the RemoteManager to the bound IRemoteService and then to
            // its ClashManager; either can give null.
            IRemoteService service3 = service.getRemote();
            if (service3 == null) {
                return null;
            }
            return service3.getService();
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The lock ensures only one RemoteManager is created. bind is called on every init in which getRemote
     * still returns null.
     */
    public void init(Context context) {
        synchronized (this) {
            if (service == null) {
                service = new RemoteManager(context);
            }
            IRemoteService service3 = service.getRemote();
            if (service3 == null) {
                service.bind();
            }
        }
    }
}
