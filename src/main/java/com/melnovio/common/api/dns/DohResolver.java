/*
 * Answers OkHttp host lookups by trying, in order: an IP literal, a configured record, a fresh
 * cached record, a live DoH query, and finally an expired cached record. The Builder wraps
 * okhttp's DnsOverHttps with the given client and options and ties the result to the shared
 * HttpsDnsResolver.
 */
package com.melnovio.common.api.dns;

import androidx.annotation.NonNull;

import com.melnovio.common.api.host.HostService;
import com.melnovio.common.api.host.HttpsDnsResolver;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.dnsoverhttps.DnsOverHttps;
import okhttp3.internal.Util;

/**
 * DNS over HTTPS (okhttp-dnsoverhttps) in front of the host service's caches: IP literals answer
 * themselves, configured host IPs and fresh DoH records are served from cache, new answers are
 * stored (and probed) through the host service, and an expired record is the fallback when the
 * DoH query fails.
 */
public class DohResolver implements Dns {

    private final DnsOverHttps doh;
    private final HostService hosts;

    DohResolver(DnsOverHttps doh, HostService hosts) {
        this.doh = doh;
        this.hosts = hosts;
    }

    @NonNull
    @Override
    public List<InetAddress> lookup(@NonNull String hostname) throws UnknownHostException {
        if (Util.verifyAsIpAddress(hostname)) {
            return Arrays.asList(InetAddress.getAllByName(hostname));
        }
        DohDnsCache.DnsAddress configured = hosts.getRecord(hostname);
        // A configured record with no addresses counts as none, and the lookup falls through to
        // the cache.
        if (configured != null && configured.dnsAddress != null && !configured.dnsAddress.isEmpty()) {
            return configured.dnsAddress;
        }
        DohDnsCache.DnsAddress cached = hosts.findRecord(hostname);
        // hasCached stays true even for an expired record, so the catch below can still fall back
        // to it.
        boolean hasCached = cached != null && cached.dnsAddress != null && !cached.dnsAddress.isEmpty();
        if (hasCached && !cached.isExpired()) {
            return cached.dnsAddress;
        }
        try {
            List<InetAddress> addresses = doh.lookup(hostname);
            // New answers are stored before returning, so the next lookup of this host can be
            // served from the cache.
            hosts.setHostAddresses(hostname, addresses);
            return addresses;
        } catch (UnknownHostException e) {
            // With no cached addresses at all, the DoH error reaches OkHttp unchanged.
            if (hasCached) return cached.dnsAddress;
            throw e;
        }
    }

    public static final class Builder {
        private OkHttpClient client;
        private HttpUrl url;
        /**
         * IPv6 is on by default, so AAAA answers are requested too.
         */
        private boolean includeIPv6 = true;
        /**
         * false by default, so queries are sent as GET.
         */
        private boolean post;
        private List<InetAddress> bootstrapDnsHosts;

        public Builder client(OkHttpClient client) {
            this.client = client;
            return this;
        }

        public Builder url(HttpUrl url) {
            this.url = url;
            return this;
        }

        public Builder includeIPv6(boolean includeIPv6) {
            this.includeIPv6 = includeIPv6;
            return this;
        }

        public Builder post(boolean post) {
            this.post = post;
            return this;
        }

        /** Addresses of the DoH server itself, so reaching it needs no other DNS. */
        public Builder bootstrapDnsHosts(List<InetAddress> bootstrapDnsHosts) {
            this.bootstrapDnsHosts = bootstrapDnsHosts;
            return this;
        }

        public DohResolver build() {
            // Without bootstrap addresses the given client is used as is; with them, a copy of it
            // uses a FixedHostDns for the DoH server's host. client and url must be set before
            // build.
            OkHttpClient dohClient = bootstrapDnsHosts == null ? client
                    : client.newBuilder().dns(new FixedHostDns(url.host(), bootstrapDnsHosts)).build();
            DnsOverHttps doh = new DnsOverHttps.Builder().client(dohClient).url(url)
                    .includeIPv6(includeIPv6).post(post).build();
            // Every resolver built here reads and writes the same HttpsDnsResolver instance,
            // whichever client it was built with.
            return new DohResolver(doh, HttpsDnsResolver.INSTANCE);
        }
    }
}
