package com.melnovio.clash;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.github.kr328.clash.core.model.Proxy;
import com.github.kr328.clash.core.model.ProxyGroup;
import com.github.kr328.clash.core.model.ProxySort;
import com.github.kr328.clash.service.expose.f;
import com.github.kr328.clash.service.remote.a_2;
import com.github.kr328.clash.service.remote.m;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Process-wide singleton. Each call looks up the remote again through getRemote and does nothing,
 * or returns null, when it is unavailable. Any Throwable is printed and swallowed, not rethrown.
 */
public class ClashRemoteImpl implements ClashRemote {

    public final static ClashRemoteImpl INSTANCE = new ClashRemoteImpl();

    private f service;

    public void stopRemote() {
        a_2 remote = getRemote();
        if (remote == null) {
            return;
        }
        try {
            remote.native__2();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first group is read. `checking` receives a name that updateProxyStatus looks up in
     * its nodes. Returns null when there is no remote, no group, or any failure; otherwise it maps
     * each proxy name to its value, in group order.
     */
    public Map<String, Integer> fetchProxies(AtomicReference<String> checking) {
        a_2 remote = getRemote();
        if (remote == null) {
            return null;
        }
        try {
            List<String> groups = remote.const__2(false);
            if (groups.isEmpty()) {
                return null;
            }
            ProxyGroup group = remote.final__2(groups.get(0), ProxySort.Default);
            checking.set(group.final__2());
            Map<String, Integer> data = new LinkedHashMap<>();
            for (Proxy proxy : group.while__2()) {
                data.put(proxy.public__2(), proxy.native__2());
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
            a_2 remote = getRemote();
            if (remote == null) {
                return;
            }
            remote.for__2(port);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    @Nullable
    public String queryConfig(@NonNull String name, int first, int second, int third, int fourth, boolean flag) {
        try {
            a_2 remote = getRemote();
            if (remote == null) {
                return null;
            }
            return remote.do__3(name, first, second, third, fourth, flag);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    @Nullable
    public String queryStatus(@NonNull String name, int first, int second, int third) {
        try {
            a_2 remote = getRemote();
            if (remote == null) {
                return null;
            }
            return remote.if__3(name, first, second, third);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }

    }

    @Override
    public void startRequest(
            @NonNull String name, int first, int second, int third, boolean flag, @NonNull a_2.a_3 callback) {
        try {
            a_2 remote = getRemote();
            if (remote == null) {
                return;
            }
            remote.new__2(name, first, second, third, flag, callback);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null until init has run, when case__2 gives null, or on any failure.
     */
    @Nullable
    public a_2 getRemote() {
        f service = this.service;
        if (service == null) {
            return null;
        }
        try {
            m service3 = service.case__2();
            if (service3 == null) {
                return null;
            }
            return service3.do__3();
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The lock ensures only one f is created. new__2 is called on every init in which case__2
     * still returns null.
     */
    public void init(Context context) {
        synchronized (this) {
            if (service == null) {
                service = new f(context);
            }
            m service3 = service.case__2();
            if (service3 == null) {
                service.new__2();
            }
        }
    }
}
