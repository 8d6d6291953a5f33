/*
 * Caches resolved host addresses in a thread-safe map of entries. Each entry records its creation
 * time in server time so callers can test for staleness. The Gson annotations fix the JSON field
 * names used when the cache is serialized.
 */
package com.melnovio.common.api.dns;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.ServerTimeUtils;
import com.google.gson.annotations.SerializedName;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DohDnsCache {
    public static final String DNS_INFO_KEY = "SHARE_KEY_DNS_INFO";

    @SerializedName("dohDnsMap")
    public Map<String, DnsAddress> dohDnsMap;

    public DohDnsCache() {
        // Starts as an empty ConcurrentHashMap so entries can be added and read from several
        // threads.
        this.dohDnsMap = new ConcurrentHashMap<>();
    }

    public static class DnsAddress {
        @SerializedName("updateTime")
        public long updateTime;
        @SerializedName("dnsAddress")
        public List<InetAddress> dnsAddress;
        @SerializedName("hostName")
        public String hostName;

        public DnsAddress(String hostName, List<InetAddress> dnsAddress) {
            this.dnsAddress = dnsAddress;
            this.hostName = hostName;
            // The age counts from when this object is built, not from when it is put into the map.
            this.updateTime = ServerTimeUtils.currentTimeMillis();
        }

        // Entries older than 30 minutes are considered stale
        public boolean isExpired() {
            long interval = ServerTimeUtils.currentTimeMillis() - updateTime;
            LogUtils.d("isExpired interval ==> " + interval);
            // The limit is 1,800,000 ms, and an entry exactly that old is still valid. A negative
            // interval, from server time moving backwards, is never expired.
            return interval > 30 * 60 * 1000L;
        }

        @Override
        public String toString() {
            return "DnsAddress{" +
                    "updateTime=" + updateTime +
                    ", dnsAddress=" + dnsAddress +
                    ", hostName='" + hostName + '\'' +
                    '}';
        }
    }
}
