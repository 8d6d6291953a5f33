/*
 * Static, process-wide registry for the local proxy. It collects IP addresses and domain names,
 * keeps an enabled flag in memory, and reads or writes the local port and proxy host through
 * StorageProvider. Adding IPs posts ProxyChangedEvent on the default EventBus so subscribers can
 * react; adding domains posts nothing.
 */
package com.melnovio.common.connect.vpn;

import android.text.TextUtils;
import android.util.Patterns;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class ProxyRegistry {


    /**
     * A plain HashSet with no locking, so repeated adds collapse into one entry. getIpAddresses
     * hands out this live set rather than a copy.
     */
    private static final Set<String> ipAddresses = new HashSet<>();


    private static final Set<String> domains = new HashSet<>();

    /**
     * Kept in memory only, unlike the port and proxy host, so it is false again after a process
     * restart.
     */
    private static boolean enabled;

    public static void setEnabled(boolean enabled) {
        ProxyRegistry.enabled = enabled;
    }

    public static void setLocalPort(int localPort) {
        StorageProvider.getStorage().putInt("local_port", localPort);
    }

    public static String getLocalProxy() {
        String ip = StorageProvider.getStorage().getString("local_proxy", "");

        // A missing or empty stored value falls back to the loopback address.
        return TextUtils.isEmpty(ip) ? "127.0.0.1" : ip;
    }

    public static void addHost(String host) {

        if (TextUtils.isEmpty(host)) {
            return;
        }

        if (Patterns.IP_ADDRESS.matcher(host).matches()) {
            addIp(host);
        } else {
            addDomains(host);
        }
    }

    public static Set<String> getDomains() {
        return domains;
    }

    public static void addIp(String ip) {
        ipAddresses.add(ip);
        EventBus.getDefault().post(new VpnEvents.ProxyChangedEvent());
    }

    public static void addResolvedAddresses( List<InetAddress> addresses) {
        // The event is posted once for each non-empty list, even when every entry is null and
        // nothing was added.
        if (addresses != null && !addresses.isEmpty()) {
            for (InetAddress address : addresses) {
                if (address == null) {
                    continue;
                }
                ipAddresses.add(address.getHostAddress());
            }
            EventBus.getDefault().post(new VpnEvents.ProxyChangedEvent());
        }
    }

    /**
     * ip 可以有多个
     */
    public static  Set<String> getIpAddresses() {
        return ipAddresses;
    }

    public static void addDomains( String... addresses) {
        if (addresses != null && addresses.length > 0) {
            for (String ad : addresses) {
                if (!TextUtils.isEmpty(ad)) {
                    domains.add(ad);
                }
            }
        }
    }

    /**
     * 默认为1080
     */
    public static int getLocalPort() {
        int port = StorageProvider.getStorage().getInt("local_port", 1080);
        // A stored value of 0 or below is replaced by the default. For example, a stored -1
        // returns 1080.
        return port > 0 ? port : 1080;
    }

    public static boolean isEnabled() {
        return enabled;
    }

}
