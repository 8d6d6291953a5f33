/*
 * Builds a DNS-over-HTTPS resolver for OkHttp and keeps it in a lazily created singleton. The
 * private constructor makes a dedicated OkHttpClient with error reporting, logging and a disk
 * cache, and the resolver sends its queries through that client. buildDns() must run before
 * lookup(), because lookup() delegates to the dnsResolver field that buildDns() assigns. Each call
 * to buildDns() replaces the stored resolver.
 */
package com.melnovio.common.api;

import android.text.TextUtils;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.DeviceInfo;
import com.melnovio.common.R;
import com.melnovio.common.api.dns.DohResolver;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Cache;
import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

public class DnsManager {

    /**
     * The field is volatile so that, under the double-checked locking in getInstance, other
     * threads see a fully constructed instance.
     */
    private static volatile DnsManager instance;

    private final String hostDnsKey = "KEY_HOST_DNS";

    /**
     * This client is built once in the constructor and is passed to the resolver that buildDns
     * creates.
     */
    OkHttpClient httpClient;
    DohResolver dnsResolver;

    private DnsManager() {
        // Log lines from this client go through logDns under the "Dns" tag.
        LoggingInterceptor logging = new LoggingInterceptor
                (obj -> logDns(obj)).setLevel(3);
        // The cache is 10 * 1024 * 1024 = 10,485,760 bytes, stored in a "Dns" folder inside the
        // app cache directory, so repeated DoH answers can come from disk under HTTP caching
        // rules.
        OkHttpClient.Builder okhttp = new OkHttpClient.Builder()
                .addInterceptor(ErrorReportingInterceptor.interceptor)
                .addInterceptor(logging)
                .cache(new Cache(new File(FobApp.getAppContext().getCacheDir(), "Dns"), 10 * 1024 * 1024));
        // The TlsSocketFactory wrapper and the explicit TLS spec are added only when
        // DeviceInfo.alwaysTrue() returns false; otherwise the client keeps OkHttp's defaults.
        if (!DeviceInfo.alwaysTrue()) {
            LogUtils.i("set 19 ssl");
            okhttp.sslSocketFactory(new TlsSocketFactory(SslHelper.getSocketFactory()));
            // This single spec allows TLS 1.2, 1.1 and 1.0 with the listed cipher suites and has
            // TLS extensions enabled.
            okhttp.connectionSpecs(Collections.singletonList(new ConnectionSpec
                    .Builder(ConnectionSpec.COMPATIBLE_TLS)
                    .supportsTlsExtensions(true)
                    .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_1, TlsVersion.TLS_1_0)
                    .cipherSuites(
                            CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                            CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                            CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256,
                            CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA,
                            CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA,
                            CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,
                            CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,
                            CipherSuite.TLS_ECDHE_ECDSA_WITH_RC4_128_SHA,
                            CipherSuite.TLS_ECDHE_RSA_WITH_RC4_128_SHA,
                            CipherSuite.TLS_DHE_RSA_WITH_AES_128_CBC_SHA,
                            CipherSuite.TLS_DHE_DSS_WITH_AES_128_CBC_SHA,
                            CipherSuite.TLS_DHE_RSA_WITH_AES_256_CBC_SHA
                    ).build()));
        }
        httpClient = okhttp.build();
    }

    /**
     * Double-checked locking: the first check avoids taking the lock once the instance exists, and
     * the second check inside the lock stops two threads from both constructing it.
     */
    public static DnsManager getInstance() {
        if (instance == null) {
            synchronized (DnsManager.class) {
                if (instance == null) {
                    instance = new DnsManager();
                }
            }
        }
        return instance;
    }

    private static void logDns(String log) {
        LogUtils.dFormat("Dns", log,true);
    }

    /**
     * Builds a resolver that queries a DoH endpoint by GET for IPv4 addresses only, stores it in
     * dnsResolver and returns it.
     */
    public Dns buildDns() {
        List<InetAddress> bsList = new ArrayList<>();
        // 1.0.0.1
        InetAddress bs1 = null;
        // A literal IP parses without a network lookup. A failure here is only logged, and that
        // address is then left out of the bootstrap list.
        try {
            bs1 = InetAddress.getByName("1.0.0.1");
        } catch (UnknownHostException e) {
            LogUtils.w("dnsOverHttps error => " + e);
        }
        InetAddress bs2 = null;
        try {
            bs2 = InetAddress.getByName("1.1.1.1");
        } catch (UnknownHostException e) {
            LogUtils.w("dnsOverHttps error => " + e);
        }
        if (bs1 != null) {
            bsList.add(bs1);
        }
        if (bs2 != null) {
            bsList.add(bs2);
        }
        // The resource doh_url, when set, replaces the DoH endpoint (and its bootstrap addresses).
        String dohUrl = FobApp.getAppContext().getString(R.string.doh_url);
        // TextUtils.isEmpty is true for both null and "", so a missing or blank doh_url selects
        // the default endpoint at 1.1.1.1.
        boolean defaultUrl = TextUtils.isEmpty(dohUrl);
        DohResolver.Builder builder = new DohResolver.Builder().client(this.httpClient)
                .includeIPv6(false)
                .post(false)
                .url(HttpUrl.get(defaultUrl ? "https://1.1.1.1/dns-query" : dohUrl));
        // Bootstrap hosts are set only for the default endpoint, and only when at least one
        // address parsed. A custom URL never gets them.
        if (defaultUrl && !bsList.isEmpty()) {
            builder.bootstrapDnsHosts(bsList);
        }
        this.dnsResolver = builder.build();
        return this.dnsResolver;
    }

    /**
     * Requires an earlier call to buildDns(). Before that, dnsResolver is null and this call
     * throws NullPointerException.
     */
    public List<InetAddress> lookup(String host) throws UnknownHostException {
        return this.dnsResolver.lookup(host);
    }
}
