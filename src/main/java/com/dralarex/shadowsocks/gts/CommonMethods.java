package com.dralarex.shadowsocks.gts;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class CommonMethods {
    /** An IPv4 address held big-endian in an int, as in an IP header. */
    public static InetAddress ipIntToInet4Address(int ip) {
        byte[] bytes = {(byte) (ip >>> 24), (byte) (ip >>> 16), (byte) (ip >>> 8), (byte) ip};
        try {
            return Inet4Address.getByAddress(bytes);
        } catch (UnknownHostException e) {
            return null;
        }
    }
}
