package com.melnovio.common.api.dns;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.ServerTimeUtils;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DohDnsCache {
    public static final String DNS_INFO_KEY = "SHARE_KEY_DNS_INFO";

    @SerializedName("dohDnsMap")
    public Map<String, DnsAddress> dohDnsMap;

    public DohDnsCache() {
        // A concurrent map lets threads read and replace entries without external locking.
        this.dohDnsMap = new ConcurrentHashMap<>();
    }

    public static class DnsAddress {
        @SerializedName("updateTime")
        public long updateTime;
        @SerializedName("dnsAddress")
        @JsonAdapter(AddressListAdapter.class)
        public List<InetAddress> dnsAddress;
        @SerializedName("hostName")
        public String hostName;

        public DnsAddress(String hostName, List<InetAddress> dnsAddress) {
            this.dnsAddress = dnsAddress;
            this.hostName = hostName;
            // Age starts at construction, so refreshing an entry means replacing it with a new
            // DnsAddress.
            this.updateTime = ServerTimeUtils.currentTimeMillis();
        }

        // Entries older than 30 minutes are considered stale
        public boolean isExpired() {
            long interval = ServerTimeUtils.currentTimeMillis() - updateTime;
            LogUtils.d("isExpired interval ==> " + interval);
            // The check is strictly greater, so an entry exactly 1,800,000 ms old is still valid.
            // A negative interval from a backward clock also counts as fresh.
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

    /**
     * Stores each address as its IP text: reflection cannot reach InetAddress's fields on Java 17.
     */
    public static class AddressListAdapter extends TypeAdapter<List<InetAddress>> {
        @Override
        public void write(JsonWriter out, List<InetAddress> value) throws IOException {
            if (value == null) {
                out.nullValue();
                return;
            }
            out.beginArray();
            for (InetAddress address : value) {
                out.value(address.getHostAddress());
            }
            out.endArray();
        }

        @Override
        public List<InetAddress> read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            List<InetAddress> list = new ArrayList<>();
            in.beginArray();
            while (in.hasNext()) {
                list.add(InetAddress.getByName(in.nextString()));
            }
            in.endArray();
            return list;
        }
    }
}
