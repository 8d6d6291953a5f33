package com.melnovio.common.api;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * IP address text checks.
 */
public final class IpAddressUtils {

    private IpAddressUtils() {
    }

    /** True for an IPv6 address literal; no name lookup is made. */
    public static boolean isIpv6Address(String ip) {
        if (ip == null || ip.indexOf(':') < 0) {
            return false;
        }
        try {
            return InetAddress.getByName(ip) instanceof Inet6Address;
        } catch (UnknownHostException e) {
            return false;
        }
    }
}
