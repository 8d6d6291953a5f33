/*
 * Picks and ranks candidate API hosts and line IPs, and keeps DNS-over-HTTPS address records for
 * them. Candidate sets come from line lists, cached server config, backup endpoints, and two sets
 * filled by callers; each set leaves out hosts the passed HostRegistry already holds. Every host
 * or IP seen passes once through cacheHost, which registers it with ProxyRegistry and promotes it
 * in the shared PrimaryHostManager. That manager also stores the persisted address map and
 * receives per-request success and failure timings. Scheduling of speed tests goes to a lazily
 * built UrlSpeedTester, which is given this object as both its service and its listener.
 */
package com.melnovio.common.api.host;

import android.text.TextUtils;
import android.util.Patterns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.PrefsUtils;
import com.tordevio.core.util.ServerTimeUtils;
import com.melnovio.common.api.BaseUrlManager;
import com.melnovio.common.api.EvalConfigManager;
import com.melnovio.common.api.RequestSnapshot;
import com.melnovio.common.api.ServerConfig;
import com.melnovio.common.api.dns.DohDnsCache;
import com.melnovio.common.app.AppSettings;
import com.melnovio.common.connect.vpn.ProxyRegistry;
import com.melnovio.common.line.LineManager;
import com.melnovio.common.line.available.ILineQuality;
import com.melnovio.common.line.available.TikAvailable;
import com.melnovio.common.line.entity.LineInfo;

import io.reactivex.Single;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import error.ErrorUtils;
import okhttp3.HttpUrl;
import okhttp3.OkUtils;
import okhttp3.internal.tls.OkHostnameVerifier;

/** Selects and ranks API hosts and line IPs, and caches DNS-over-HTTPS results for them. */
public class HttpsDnsResolver implements HostService, HostListener {

    /**
     * Global preference key under which getPrimaryHost and setPrimaryHost keep the primary host
     * string.
     */
    private static final String DISTRICT_CONFIG_KEY = "key_district_config";

    public static final HostService INSTANCE = new HttpsDnsResolver();

    /**
     * Built on first use by getHelper with double-checked locking; volatile so other threads see
     * the finished instance.
     */
    private volatile UrlSpeedTester helper = null;
    /**
     * In-memory address records keyed by host name, filled only by updateHostIps and guarded by
     * its own monitor; separate from the persisted map inside dnsCacheStore.
     */
    private final Map<String, DohDnsCache.DnsAddress> hostCache = new HashMap<>();
    /**
     * Hosts given to addHosts; filterHosts and getHostsOrdered return them, and getHostsOrdered
     * prefers them over backup endpoints.
     */
    private final Set<String> forcedHosts = new HashSet<>();
    /**
     * Hosts given to markHostsBad; selectHosts returns them, and while the set is non-empty
     * getValidHosts returns them instead of backup domains.
     */
    private final Set<String> blockedHosts = new HashSet<>();
    /**
     * Every host string already handled by cacheHost, so each is registered and promoted once; its
     * monitor also guards ipHosts.
     */
    private final Set<String> checkedHosts = new HashSet<>();
    /**
     * The subset of cacheHost inputs that match the IP-address pattern; mapHost swaps these for
     * the base URL host before certificate checks.
     */
    private final Set<String> ipHosts = new HashSet<>();
    /**
     * Counts measureLatency calls, going back to 0 instead of overflowing past Integer.MAX_VALUE.
     */
    private final AtomicInteger requestCounter = new AtomicInteger(0);

    /**
     * Counter value at the last background trigger or retry; triggerBackgroundTest acts only after
     * the counter has moved past it.
     */
    private volatile int lastRequestCount = 0;
    /**
     * Set by setEnabled and returned by isRunning.
     */
    private volatile boolean enabled = false;
    /**
     * Routes TLS checks through verifyHostname, so a connection made to a bare IP is checked
     * against a host name.
     */
    private final HostnameVerifier hostnameVerifier = (hostName, sslSession) -> verifyHostname(hostName, sslSession);
    /**
     * Shared manager holding host promotions, success and failure stats and the persisted address
     * map; getHostManager exposes it.
     */
    private final PrimaryHostManager dnsCacheStore = new PrimaryHostManager();
    /**
     * Config saved by onResult when a failed result had lines or was updated; applyConfig and
     * configure reuse it to restart the auto test.
     */
    private volatile HostRegistry lastConfig = null;

    /**
     * Returns an empty set for null or empty input. Otherwise it takes up to limit lines from
     * sortLines and turns each into "ip:8443" through getHostForLine, which also registers the IP.
     * It skips lines without an IP after the limit is applied, so the result can be smaller than
     * limit. Example: limit 3, with one of the three picked lines lacking an IP, yields 2 hosts.
     */
    private Set<String> buildLineHosts(List<LineInfo> lines, int limit, @NonNull HostRegistry ignored) {
        Set<String> hosts = new HashSet<>();
        if (lines == null || lines.isEmpty()) {
            return hosts;
        }
        for (LineInfo line : sortLines(lines, limit, ignored)) {
            if (TextUtils.isEmpty(line.ipaddr)) {
                continue;
            }
            String host = getHostForLine(line);
            // Records the IP-to-"ip:8443" alias in the caller's registry alongside the returned
            // host.
            ignored.addAlias(line.ipaddr, host);
            hosts.add(host);
        }
        return hosts;
    }

    /**
     * A null list is ignored; each address goes to cacheHost in its textual form.
     */
    private void cacheAddresses(List<InetAddress> ips) {
        if (ips == null) {
            return;
        }
        for (InetAddress address : ips) {
            String host = address.getHostAddress();
            if (host != null) {
                cacheHost(host);
            }
        }
    }

    /**
     * Skips null, empty and already-seen hosts. The whole step runs under the checkedHosts lock,
     * so mapHost never sees ipHosts half-updated. IP literals go to ProxyRegistry.addIp and
     * ipHosts, anything else to addDomains, and both kinds are then promoted in dnsCacheStore.
     */
    private void cacheHost(String host) {
        if (host == null || host.isEmpty()) {
            return;
        }
        synchronized (checkedHosts) {
            if (!checkedHosts.add(host)) {
                return;
            }
            if (Patterns.IP_ADDRESS.matcher(host).matches()) {
                ProxyRegistry.addIp(host);
                ipHosts.add(host);
            } else {
                ProxyRegistry.addDomains(host);
            }
            dnsCacheStore.promoteHost(host);
        }
    }

    /**
     * Used when no line list is available. Each configured host not already in the registry is
     * returned as "host:8443"; an empty config gives an empty set.
     */
    private Set<String> fallbackHosts(@NonNull HostRegistry ignored) {
        List<String> hosts = configuredHosts();
        Set<String> candidates = new HashSet<>();
        for (String host : hosts) {
            if (!TextUtils.isEmpty(host) && !ignored.containsHost(host)) {
                candidates.add(withPort(host));
            }
        }
        return candidates;
    }

    /**
     * A null result falls back to lastConfig. The auto test starts only when the helper reports
     * that the retest interval has passed.
     */
    private void applyConfig(@Nullable HostRegistry result) {
        if (result == null) {
            result = lastConfig;
        }
        if (result != null && getHelper().isTimeToRetest()) {
            getHelper().startAutoTest(result, EvalConfigManager.getSniffingSettings());
        }
    }

    /**
     * Splits lines into those in the last quality test's available set and the rest, then sorts
     * each group by ascending ping. It fills up to limit from the available group first and then
     * from the rest, dropping IPs already in the registry or in the blocked test list. Example:
     * limit 2, available A(50 ms) and B(no ping), other C(10 ms) gives A, B; C is never reached
     * even though it is fastest. A limit of zero or less gives an empty list.
     */
    private static List<LineInfo> sortLines(@NonNull List<LineInfo> ranked, int limit,
            @NonNull HostRegistry ignored) {
        ILineQuality quality = TikAvailable.get().getLastTestDirectly();
        Set<Integer> availableIds = quality.getAllAvailableLine();
        List<LineInfo> preferred = new ArrayList<>();
        List<LineInfo> fallback = new ArrayList<>();
        Map<Integer, Long> speedByLine = new HashMap<>();

        for (LineInfo line : ranked) {
            // Null entries are dropped before they reach the ping map or either group.
            if (line == null) {
                continue;
            }
            int id = line.id;
            Long speed = quality.getPingTime(id);
            if (speed != null && speed > 0) {
                speedByLine.put(id, speed);
            } else {
                // Missing or non-positive pings become Integer.MAX_VALUE, so untested lines sort
                // after every measured one.
                speedByLine.put(id, 2147483647L);
            }
            if (availableIds.contains(id)) {
                preferred.add(line);
            } else {
                fallback.add(line);
            }
        }

        // Collections.sort is stable, so lines with equal pings keep their input order.
        Comparator<LineInfo> comparator = Comparator.comparingLong((LineInfo line) -> pingOf(speedByLine, line));
        if (!preferred.isEmpty()) {
            Collections.sort(preferred, comparator);
        }
        if (!fallback.isEmpty()) {
            Collections.sort(fallback, comparator);
        }

        List<LineInfo> result = new ArrayList<>();
        List<String> blocked = EvalConfigManager.getBlockedTestLineIps();
        while (result.size() < limit && !preferred.isEmpty()) {
            LineInfo line = preferred.remove(0);
            if (!ignored.containsHost(line.ipaddr) && !blocked.contains(line.ipaddr)) {
                result.add(line);
            }
        }
        while (result.size() < limit && !fallback.isEmpty()) {
            LineInfo line = fallback.remove(0);
            if (!ignored.containsHost(line.ipaddr) && !blocked.contains(line.ipaddr)) {
                result.add(line);
            }
        }
        return result;
    }

    /**
     * Registers the bare host before appending the port, because cacheHost must see it without
     * ":8443".
     */
    private String withPort(@NonNull String host) {
        cacheHost(host);
        return host + ":8443";
    }

    /**
     * Returns a fixed-size view of the cached config's hosts, or an empty list when there is no
     * config or it has no hosts.
     */
    private List<String> configuredHosts() {
        ServerConfig config = AppSettings.getInstance().getCachedConfig();
        if (config != null && config.hosts != null && config.hosts.length > 0) {
            return Arrays.asList(config.hosts);
        }
        return Collections.emptyList();
    }

    /**
     * Null or empty records count as expired. Otherwise a record expires 10 s after updateTime,
     * measured in server time; for example, updateTime 1000 and now 11000 give 10000 >= 10000, so
     * it is expired.
     */
    private boolean isExpired(@Nullable DohDnsCache.DnsAddress value) {
        if (value == null || value.dnsAddress == null || value.dnsAddress.isEmpty()) {
            return true;
        }
        return ServerTimeUtils.currentTimeMillis() - value.updateTime >= TimeUnit.SECONDS.toMillis(10L);
    }

    /**
     * A canceled request or missing network means no retry. Otherwise the result depends only on
     * whether OkUtils classifies the error as type 1.
     */
    private static boolean shouldRetry(RequestSnapshot snapshot) {
        if (snapshot.isCanceled()) {
            return false;
        }
        if (!ErrorUtils.isNetworkAvailable(FobApp.getAppContext())) {
            return false;
        }
        int errorType = OkUtils.detectErrorType(null, snapshot.getError());
        return errorType != 1;
    }

    /**
     * Lines missing from the map rank with Integer.MAX_VALUE, the same as untested lines.
     */
    private static long pingOf(Map<Integer, Long> speedByLine, LineInfo line) {
        Long value = speedByLine.get(line.id);
        return value == null ? 2147483647L : value;
    }

    /**
     * IP hosts recorded by cacheHost are verified under the base URL host name; all other names go
     * to OkHttp's verifier unchanged.
     */
    private boolean verifyHostname(String hostName, SSLSession sslSession) {
        return OkHostnameVerifier.INSTANCE.verify(mapHost(hostName), sslSession);
    }

    @Override
    @Nullable
    public DohDnsCache.DnsAddress getRecord(String host) {
        // Looks only at the in-memory cache filled by updateHostIps, not the persisted records
        // that findRecord reads; returns null when nothing is stored.
        synchronized (hostCache) {
            return hostCache.isEmpty() ? null : hostCache.get(host);
        }
    }

    @Override
    public Set<String> getHosts() {
        // An empty quality-report list yields an immutable empty set.
        String[] serviceHosts = EvalConfigManager.getQualityReportList();
        return serviceHosts.length > 0 ? new HashSet<>(Arrays.asList(serviceHosts)) : Collections.emptySet();
    }

    @Override
    public void markHostsBad(@Nullable String... hosts) {
        // A null or empty call clears the set. Otherwise each newly added host goes through
        // resolveHost, so its bare name is registered once.
        if (hosts == null || hosts.length <= 0) {
            blockedHosts.clear();
            return;
        }
        for (String host : hosts) {
            if (blockedHosts.add(host)) {
                resolveHost(host);
            }
        }
    }

    @Override
    public String resolveHost(@Nullable String host) {
        if (host == null) {
            return null;
        }
        if (host.length() <= 0) {
            return host;
        }
        int portIndex = host.indexOf(":");
        if (portIndex < 0) {
            cacheHost(host);
            return host;
        }
        host = host.substring(0, portIndex);
        cacheHost(host);
        return host;
    }

    @NonNull
    @Override
    public Set<String> filterHosts(HostRegistry ignored) {
        Set<String> result = new HashSet<>();
        for (String host : forcedHosts) {
            if (!ignored.containsHost(host)) {
                result.add(host);
            }
        }
        return result;
    }

    @Override
    public void addHosts(@Nullable String... hosts) {
        // Same convention as markHostsBad: a null or empty call clears the forced set, and each
        // new host is registered through resolveHost.
        if (hosts == null || hosts.length <= 0) {
            forcedHosts.clear();
            return;
        }
        for (String host : hosts) {
            if (forcedHosts.add(host)) {
                resolveHost(host);
            }
        }
    }

    @Override
    public void onResult(HostRegistry result, int lineCount) {
        dnsCacheStore.saveTopHosts();
        if (result.failed) {
            if (lineCount <= 0 && !result.updated) {
                getHelper().startUrlTestForced(result);
            } else {
                lastConfig = result;
                getHelper().startAutoTest(result, EvalConfigManager.getSniffingSettings());
            }
        } else {
            applyConfig(result);
        }
    }

    @NonNull
    @Override
    public Set<String> selectHosts(@NonNull HostRegistry ignored) {
        Set<String> result = new HashSet<>();
        for (String host : blockedHosts) {
            if (!ignored.containsHost(host)) {
                result.add(host);
            }
        }
        return result;
    }

    @NonNull
    @Override
    public Set<String> getAvailableHosts(HostRegistry result) {
        // The batch size comes from the retry setting when the result was already updated, else
        // from the initial setting. It then blocks for the first emission of available lines; an
        // error counts as no lines, and the config hosts are used instead.
        int limit = result.updated
                ? EvalConfigManager.getJoinLineInitRetrySize()
                : EvalConfigManager.getJoinLineInitSize();
        if (limit <= 0) {
            return Collections.emptySet();
        }
        List<LineInfo> items;
        try {
            items = LineManager.getInstance().getAvailableLines().blockingFirst();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            items = null;
        }
        return items == null || items.isEmpty() ? fallbackHosts(result) : buildLineHosts(items, limit, result);
    }

    @NonNull
    @Override
    public Set<String> getHostsOrdered(HostRegistry ignored) {
        // Forced hosts win. Backup endpoints are read only when none are forced, and each newly
        // added one is registered through resolveHost. The returned HashSet keeps no order.
        Set<String> result = new HashSet<>();
        if (!forcedHosts.isEmpty()) {
            for (String host : forcedHosts) {
                if (!ignored.containsHost(host)) {
                    result.add(host);
                }
            }
        } else {
            String[] hosts = EvalConfigManager.getBackupEndPoints();
            if (hosts != null) {
                for (String host : hosts) {
                    if (!TextUtils.isEmpty(host) && !ignored.containsHost(host) && result.add(host)) {
                        resolveHost(host);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public String getPrimaryHost() {
        // Any failure reading the preference, including a wrong stored type, yields "".
        try {
            return (String) PrefsUtils.getGlobalValue(DISTRICT_CONFIG_KEY, "");
        } catch (Throwable ignored) {
            return "";
        }
    }

    @Override
    public synchronized void updateHostIps(@Nullable Map<String, String[]> hosts) {
        if (hosts == null || hosts.isEmpty()) {
            return;
        }
        synchronized (hostCache) {
            for (Map.Entry<String, String[]> entry : hosts.entrySet()) {
                DohDnsCache.DnsAddress value = hostCache.get(entry.getKey());
                if (value == null) {
                    value = new DohDnsCache.DnsAddress(entry.getKey(), new ArrayList<>());
                    hostCache.put(entry.getKey(), value);
                }
                for (String ip : entry.getValue()) {
                    try {
                        InetAddress address = InetAddress.getByName(ip);
                        cacheHost(address.getHostAddress());
                        if (!value.dnsAddress.contains(address)) {
                            value.dnsAddress.add(address);
                            try {
                                ProxyRegistry.addIp(address.getHostAddress());
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            }
                        }
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void putRecord(String hostname, DohDnsCache.DnsAddress dnsAddress) {
        DohDnsCache dnsCache = getHostManager().getDnsCache();
        synchronized (this) {
            dnsCache.dohDnsMap.put(dnsAddress.hostName, dnsAddress);
        }
        LogUtils.i("updateHttpsDns = > " + dnsAddress);
        getHostManager().saveDnsCache(dnsCache);
        ProxyRegistry.addResolvedAddresses(dnsAddress.dnsAddress);
        cacheAddresses(dnsAddress.dnsAddress);
        if (shouldUseHttpsDns(hostname)) {
            getHelper().probeHost(hostname, dnsAddress.dnsAddress);
        }
    }

    @Override
    public void triggerBackgroundTest() {
        if (ProxyRegistry.isEnabled()) {
            return;
        }
        if (isDnsEnabled()) {
            return;
        }
        if (requestCounter.get() != lastRequestCount) {
            lastRequestCount = requestCounter.get();
            getHelper().onBackToApp();
        }
    }

    @Override
    public void testHost(HttpUrl url, RequestSnapshot snapshot) {
        if (isDnsHost(url)) {
            recordPing(url.host(), snapshot.getElapsedMs());
        } else {
            recordLatency(hostAndPort(url), snapshot.getElapsedMs());
        }
        getHelper().shouldRetryOnError(url, snapshot);
    }

    @Override
    public void setHostAddresses(String hostname, Collection<InetAddress> addresses) {
        DohDnsCache.DnsAddress current = findRecord(hostname);
        Set<InetAddress> addressSet = new HashSet<>(addresses);
        synchronized (this) {
            if (!isExpired(current)) {
                addressSet.addAll(current.dnsAddress);
            }
        }
        putRecord(hostname, new DohDnsCache.DnsAddress(hostname, new ArrayList<>(addressSet)));
    }

    @NonNull
    @Override
    public Set<String> getHostsWithLimit(@NonNull HostRegistry ignored, int limit) {
        List<LineInfo> items = LineManager.getInstance().getAllLines();
        if (items == null || items.isEmpty()) {
            try {
                items = LineManager.getInstance().getAvailableLines().blockingFirst();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        return items != null && !items.isEmpty()
                ? buildLineHosts(items, limit, ignored)
                : fallbackHosts(ignored);
    }

    @NonNull
    @Override
    public String mapHost(@NonNull String host) {
        synchronized (checkedHosts) {
            return ipHosts.contains(host) ? BaseUrlManager.getHost() : host;
        }
    }

    /**
     * Double-checked lazy creation; the volatile field ensures the published helper is fully
     * built.
     */
    protected UrlSpeedTester getHelper() {
        if (helper == null) {
            synchronized (this) {
                if (helper == null) {
                    helper = new UrlSpeedTester(this, this);
                }
            }
        }
        return helper;
    }

    @Override
    public void measureLatency(HttpUrl url, RequestSnapshot snapshot) {
        if (!requestCounter.compareAndSet(Integer.MAX_VALUE, 0)) {
            requestCounter.addAndGet(1);
        }
        if (!isDnsHost(url)) {
            recordAttempt(hostAndPort(url), snapshot);
            return;
        }
        recordResult(url.host(), snapshot);
        if (getHelper().shouldRetryOnError(url, snapshot)) {
            lastRequestCount = requestCounter.get();
        }
    }

    @NonNull
    @Override
    public String getHostForLine(@NonNull LineInfo line) {
        cacheHost(line.ipaddr);
        return line.ipaddr + ":8443";
    }

    @Override
    public synchronized void reloadHosts() {
        Iterator<Map.Entry<String, DohDnsCache.DnsAddress>> iterator =
                getHostManager().getDnsCache().dohDnsMap.entrySet().iterator();
        while (iterator.hasNext()) {
            DohDnsCache.DnsAddress value = iterator.next().getValue();
            if (value.dnsAddress == null || value.isExpired() || value.dnsAddress.isEmpty()) {
                iterator.remove();
                continue;
            }
            cacheAddresses(value.dnsAddress);
            ProxyRegistry.addResolvedAddresses(value.dnsAddress);
            if (shouldUseHttpsDns(value.hostName)) {
                getHelper().probeHost(value.hostName, value.dnsAddress);
            }
        }
    }

    @NonNull
    @Override
    public List<String> getHostList() {
        // Copies the sorted base URLs, dropping empty entries.
        List<String> result = new ArrayList<>();
        for (String host : BaseUrlManager.getSortedUrls()) {
            if (!TextUtils.isEmpty(host)) {
                result.add(host);
            }
        }
        return result;
    }

    @Override
    public void setPrimaryHost(String host) {
        try {
            PrefsUtils.putGlobalValue(DISTRICT_CONFIG_KEY, host);
        } catch (Throwable ignored) {
        }
    }

    @NonNull
    @Override
    public Set<String> getSortedHosts(HostRegistry ignored) {
        int limit = ignored.updated
                ? EvalConfigManager.getJoinLineRealtimeRetrySize()
                : EvalConfigManager.getJoinLineRealtimeSize();
        if (limit <= 0) {
            return Collections.emptySet();
        }
        List<LineInfo> items = LineManager.getInstance().getAllLines();
        if (items == null || items.isEmpty()) {
            try {
                items = LineManager.getInstance().getAvailableLines().blockingFirst();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        return buildLineHosts(items, limit, ignored);
    }

    @Override
    public void configure(boolean enabled, int defaultRequestCount, int failedRequestCount,
            int failedRequestType) {
        if (lastConfig != null) {
            getHelper().startAutoTest(lastConfig, EvalConfigManager.getSniffingSettings());
        }
    }

    @NonNull
    @Override
    public Set<String> getValidHosts(HostRegistry result) {
        Set<String> hosts = new LinkedHashSet<>();
        if (blockedHosts.isEmpty()) {
            for (String host : EvalConfigManager.getBackupDomains()) {
                if (!TextUtils.isEmpty(host) && !result.containsHost(host) && hosts.add(host)) {
                    resolveHost(host);
                }
            }
        } else {
            for (String host : blockedHosts) {
                if (!result.containsHost(host)) {
                    hosts.add(host);
                }
            }
        }
        return hosts;
    }

    @Override
    public boolean shouldUseHost(HttpUrl url) {
        if (url == null) {
            return false;
        }
        if (url.port() == 8443) {
            return true;
        }
        return BaseUrlManager.getHostSet().contains(url.host());
    }

    @Override
    public void putAddresses(String hostname, List<InetAddress> addresses) {
        cacheAddresses(addresses);
        if (shouldUseHttpsDns(hostname)) {
            getHelper().probeHostSafely(hostname, addresses);
        }
    }

    @Override
    public HostnameVerifier getHostnameVerifier() {
        return hostnameVerifier;
    }

    private static String hostAndPort(HttpUrl url) {
        return url.host() + ":" + url.port();
    }

    private boolean shouldUseHttpsDns(String hostname) {
        return BaseUrlManager.isKnownHost(hostname);
    }

    private boolean isDnsHost(HttpUrl url) {
        return BaseUrlManager.getHostSet().contains(url.host());
    }

    private void recordResult(String hostname, RequestSnapshot snapshot) {
        // Reports a failure, passing whether shouldRetry allows another attempt.
        dnsCacheStore.onHostFailed(hostname, shouldRetry(snapshot));
    }

    private void recordPing(String hostname, long durationMs) {
        // Elapsed milliseconds are narrowed to int for PrimaryHostManager.
        dnsCacheStore.onHostSuccess(hostname, Long.valueOf(durationMs).intValue());
    }

    private void recordAttempt(String hostname, RequestSnapshot snapshot) {
        // Same failure report as recordResult, used for "host:port" keys.
        dnsCacheStore.onHostFailed(hostname, shouldRetry(snapshot));
    }

    private void recordLatency(String hostname, long durationMs) {
        // Same success report as recordPing, used for "host:port" keys and helper test results.
        dnsCacheStore.onHostSuccess(hostname, Long.valueOf(durationMs).intValue());
    }

    @Override
    public void startSpeedTest() {
        getHelper().startSpeedTest();
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void onError(Throwable throwable) {
        getHelper().onNetworkError(throwable);
    }

    @Override
    public Single<Boolean> observeReady() {
        // Exposes the helper's asynchronous latency test as the readiness signal.
        return getHelper().testLatencyAsync();
    }

    @Override
    public void onConnect(String hostname, InetAddress address, RequestSnapshot snapshot) {
    }

    @Override
    public void onDisconnect(String hostname, InetAddress address, RequestSnapshot snapshot) {
    }

    @Override
    public boolean isRunning() {
        return enabled;
    }

    @Override
    public void refresh() {
        getHelper().cancelRefresh();
    }

    @Override
    public void onHostTested(String hostname, RequestSnapshot snapshot, boolean area) {
        // Helper test results are recorded as successes with their elapsed time.
        recordLatency(hostname, snapshot.getElapsedMs());
    }

    @Override
    public PrimaryHostManager getHostManager() {
        return dnsCacheStore;
    }

    @Override
    public void flush() {
    }

    /** Restores the saved DoH records (and probes them), then runs the startup host test. */
    @Override
    public void initialize() {
        reloadHosts();
        startSpeedTest();
    }

    @Override
    public void clearCache() {
        synchronized (hostCache) {
            hostCache.clear();
        }
        synchronized (this) {
            getHostManager().getDnsCache().dohDnsMap.clear();
        }
        getHostManager().saveDnsCache(getHostManager().getDnsCache());
    }

    @Override
    public boolean isDnsEnabled() {
        // Reports whether the helper is testing; triggerBackgroundTest checks it to avoid starting
        // a second test.
        return getHelper().isTesting();
    }

    @Override
    public void onHostChecked(String hostname, RequestSnapshot snapshot, boolean area) {
        // Helper checks are recorded as failures, using shouldRetry on the snapshot.
        recordAttempt(hostname, snapshot);
    }

    @Nullable
    @Override
    public DohDnsCache.DnsAddress findRecord(String hostname) {
        return getHostManager().getDnsRecord(hostname);
    }

    @Override
    public void onHostError(String hostname, RequestSnapshot snapshot) {
        recordResult(hostname, snapshot);
    }

    @Override
    public void onHostSuccess(String hostname, RequestSnapshot snapshot) {
        recordPing(hostname, snapshot.getElapsedMs());
    }

    @Override
    public void onTestFailed(TestReason reason, @Nullable Throwable throwable) {
    }
}
