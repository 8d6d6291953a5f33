package com.melnovio.common.api.host;

import com.melnovio.common.api.BaseUrlManager;

import okhttp3.HttpUrl;

/**
 * One candidate of a host test: the IP-check URL to probe and where the candidate came from.
 * Types: 1 product URL, 2 line or configured host (ip:8443), 3 backup host, 4 discovered host.
 */
public class HostEntry {
    public static final int TYPE_HOSTS = 1, TYPE_LINES = 2, TYPE_BACKUP = 3, TYPE_DISCOVERY = 4;

    /** URL probed. */
    public String url;
    /** Host of url. */
    public String host;
    /** Host as the candidate list gave it (may carry a port). */
    public String rawHost;
    public String displayName;
    /** Sort score; higher is tested first. */
    public int failures;
    private final int type;

    private HostEntry(String url, String host, String rawHost, int type) {
        this.url = url;
        this.host = host;
        this.rawHost = rawHost;
        this.displayName = rawHost;
        this.type = type;
    }

    public static HostEntry fromHost(String host, int type) {
        String url = BaseUrlManager.getIpUrlForHost(host);
        HttpUrl httpUrl = HttpUrl.parse(url);
        return new HostEntry(url, httpUrl != null ? httpUrl.host() : host, host, type);
    }

    /** A product URL's IP-check url. */
    public static HostEntry ofIp(String url, String host) {
        return new HostEntry(url, host, host, TYPE_HOSTS);
    }

    public static String typeName(int type) {
        switch (type) {
            case TYPE_HOSTS:
                return "hosts";
            case TYPE_LINES:
                return "lines";
            case TYPE_BACKUP:
                return "backup";
            case TYPE_DISCOVERY:
                return "discovery";
            default:
                return "unknown";
        }
    }

    public boolean isHosts() {
        return type == TYPE_HOSTS;
    }

    public boolean isLines() {
        return type == TYPE_LINES;
    }

    public String getTypeName() {
        return typeName(type);
    }

    @Override
    public String toString() {
        return "HostEntry{" + getTypeName() + " " + url + "}";
    }
}
