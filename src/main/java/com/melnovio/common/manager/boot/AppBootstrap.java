package com.melnovio.common.manager.boot;

import android.content.Context;

import androidx.core.util.Consumer;

import app.executor.ExecutorUtils;

import com.melnovio.common.api.BaseUrlManager;
import com.melnovio.common.api.DnsManager;
import com.melnovio.common.utils.ThreadUtils;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.DisplayUtils;

import java.net.InetAddress;
import java.util.List;

/**
 * Start steps every process needs before its first request: screen size and the API base URLs;
 * in the main process also the first DNS answer for the API host. Also holds the app's DNS
 * resolver.
 */
public class AppBootstrap {
    private static final AppBootstrap INSTANCE = new AppBootstrap();
    private static final DnsResolver dnsResolver = new DnsResolver();

    public static AppBootstrap getInstance() {
        return INSTANCE;
    }

    public static DnsResolver getDnsResolver() {
        return dnsResolver;
    }

    public void start(Context context, boolean isMainProcess) {
        DisplayUtils.initScreenSize(context);
        BaseUrlManager.init(context);
        if (isMainProcess) {
            ThreadUtils.initOverwrite();
        }
    }

    /**
     * Resolves host names through the app's DNS (DnsManager) off the caller's thread.
     */
    public static class DnsResolver {
        /** The exit IP the VPN was last seen with. */
        public volatile String resolvedIp;

        /** Gives the callback the first address of host, or "" when it can't be resolved. */
        public void resolveDns(String host, Consumer<String> callback) {
            ExecutorUtils.post(() -> {
                String ip = "";
                try {
                    List<InetAddress> addresses = DnsManager.getInstance().lookup(host);
                    if (addresses != null && !addresses.isEmpty()) {
                        ip = addresses.get(0).getHostAddress();
                    }
                } catch (Exception e) {
                    LogUtils.w("DnsResolver", "resolve " + host + " failed: " + e);
                }
                callback.accept(ip);
            });
        }
    }
}
