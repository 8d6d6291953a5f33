/*
 * Declares the contract for a host and DNS service. It covers configuration and lifecycle
 * (configure, initialize, reload, refresh, flush), per-host DNS record and address storage, and
 * marking hosts as bad or adding them. It offers several ways to pick host sets from a
 * HostRegistry, host mapping and resolution, latency and speed tests, and a Single that reports
 * readiness. It also exposes the PrimaryHostManager it works with and a HostnameVerifier for
 * connections. Most host-set getters are @NonNull, so an implementation returns an empty set
 * rather than null when no host qualifies.
 */
package com.melnovio.common.api.host;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melnovio.common.api.RequestSnapshot;
import com.melnovio.common.api.dns.DohDnsCache;
import com.melnovio.common.line.entity.LineInfo;

import io.reactivex.Single;

import java.net.InetAddress;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;

import okhttp3.HttpUrl;

public interface HostService {

    void configure(boolean enableDns, int testIntervalHours, int queryType, int maxPrimaryHosts);

    boolean isRunning();

    void reloadHosts();

    boolean isDnsEnabled();

    void initialize();

    void flush();

    @Nullable
    DohDnsCache.DnsAddress getRecord(String host);

    PrimaryHostManager getHostManager();

    void measureLatency(HttpUrl originUrl, RequestSnapshot lastRequest);

    void clearCache();

    boolean shouldUseHost(HttpUrl url);

    void markHostsBad(@Nullable String... hosts);

    void addHosts(@Nullable String... hosts);

    @NonNull
    Set<String> getHostsOrdered(HostRegistry hostRegistry);

    void putRecord(String host, DohDnsCache.DnsAddress address);

    void onError(Throwable error);

    @NonNull
    Set<String> getSortedHosts(HostRegistry hostRegistry);

    void testHost(HttpUrl originUrl, RequestSnapshot lastRequest);

    void updateHostIps(@Nullable Map<String, String[]> hostIps);

    void refresh();

    Set<String> getHosts();

    @NonNull
    Set<String> selectHosts(@NonNull HostRegistry registry);

    HostnameVerifier getHostnameVerifier();

    @NonNull
    Set<String> getValidHosts(HostRegistry hostRegistry);

    @NonNull
    String getHostForLine(@NonNull LineInfo lineInfo);

    @NonNull
    Set<String> getAvailableHosts(HostRegistry hostRegistry);

    @NonNull
    Set<String> getHostsWithLimit(@NonNull HostRegistry hostRegistry, int maxSize);

    @NonNull
    String mapHost(@NonNull String host);

    String resolveHost(@Nullable String host);

    Single<Boolean> observeReady();

    void putAddresses(String host, List<InetAddress> addresses);

    String getPrimaryHost();

    void setEnabled(boolean enableDns);

    @NonNull
    Set<String> filterHosts(@NonNull HostRegistry registry);

    @NonNull
    List<String> getHostList();

    void setHostAddresses(String host, Collection<InetAddress> addresses);

    /**
     * Like getRecord, this may return null, so callers handle a missing record themselves.
     */
    @Nullable
    DohDnsCache.DnsAddress findRecord(String host);

    void setPrimaryHost(String host);

    void triggerBackgroundTest();

    void startSpeedTest();

}
