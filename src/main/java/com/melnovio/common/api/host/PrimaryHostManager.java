/*
 * Keeps primary-line host state: a list of recently successful hosts, a DNS-over-HTTPS address
 * cache and per-address latencies. A success moves a host to the newest end of the list and a
 * failure removes it; both also forward to a HostSelector, which getSelector creates lazily as a
 * NoopHostSelector. Recording a latency reorders that host's cached addresses fastest first and
 * writes the whole DNS cache to global preferences. saveTopHosts persists only the 20 newest
 * hosts. Lazy fields use double-checked locking on volatile references, and the list, cache and
 * latency map are read and changed under the manager's own lock.
 */
package com.melnovio.common.api.host;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.PrefsUtils;
import com.google.gson.reflect.TypeToken;
import com.melnovio.common.api.BaseUrlManager;
import com.melnovio.common.api.dns.DohDnsCache;
import com.melnovio.common.utils.SafePreferences;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/**
 * 主线路地址管理
 * <p>
 * 1、DNS缓存
 * 2、使用过的主线路地址
 * 3、主线路地址延迟记录
 */
public class PrimaryHostManager {
    private static final String PRIMARY_TEST_EPS_KEY = "primary_test_eps";
    private static final String LAST_PRIMARY_HOST_KEY = "last_primary_host";
    /**
     * Oldest host first and newest last. It is loaded once from preferences by getPrimaryTestHosts
     * and changed only inside synchronized(this), so readers must take the same lock.
     */
    private volatile List<String> primaryTestHosts = null;
    /**
     * Stays -1 until setLastPrimaryHost stores the caller's elapsedRealtime value.
     */
    private volatile long lastSwitchTime = -1L;
    /**
     * Written under the lock in incrementRefreshCount and read without it; volatile makes the
     * latest count visible to getRefreshCount.
     */
    private volatile int refreshCount;
    private volatile DohDnsCache dnsCache;
    /**
     * Keyed by address rather than host, so an IP shared by two hosts has one latency. It is a
     * plain HashMap and is only touched under the manager's lock.
     */
    private final Map<InetAddress, Integer> latencyMap = new HashMap<>();
    private volatile HostSelector selector;

    private interface HostSelector {

        void addHost(String host);

        void addHostWithLatency(String host, int latency);

        void blacklistHost(String host);

        void promoteHost(String host);

        String getCurrentHost();

        int getCurrentLatency();
    }

    /**
     * 加载上次使用过的主线路地址
     */
    private List<String> getPrimaryTestHosts() {
        // The second null check inside the lock stops two threads from both loading. Volatile
        // ensures that other threads see a fully built list.
        if (primaryTestHosts == null) {
            synchronized (this) {
                if (primaryTestHosts == null) {
                    primaryTestHosts = loadPrimaryTestHosts();
                }
            }
        }
        return primaryTestHosts;
    }

    /**
     * 获取最近使用的主线路地址列表
     *
     * @param limit 数量限制
     * @return 最近使用的主线路地址集合
     */
    private Set<String> getRecentHosts(int limit) {
        List<String> primaryTestHosts = getPrimaryTestHosts();
        Set<String> tops = new LinkedHashSet<>();
        synchronized (this) {
            int startIndex = primaryTestHosts.size() - 1;
            // Walks from newest to oldest. A host already taken makes add return false, so the
            // loop goes on without counting it; a new host stops the loop once the set reaches
            // limit. Example: [a,b,c,b] with limit 2 gives b, then c, and stops at {b,c}. A limit
            // of 1 or less still yields one host, because the size check happens after the first
            // add.
            for (int i = startIndex; i >= 0 && (tops.add(primaryTestHosts.get(i)) ? tops.size() < limit : true); i--) ;
        }
        return tops;
    }

    /**
     * 根据线路地址的延时时间对远程地址(IP)进行排序
     *
     * @param host 待排序的主机名
     */
    private void sortAddressesByLatency(String host) {
        Comparator<InetAddress> comparator = PrimaryHostManager.this::compareLatency;
        // The record object is the live one stored in the cache, so sorting its list changes the
        // cache in place.
        DohDnsCache.DnsAddress dnsRecord = getDnsRecord(host);
        if (dnsRecord != null && dnsRecord.dnsAddress != null) {
            // An empty list has nothing to order, so the cache is not rewritten.
            if (dnsRecord.dnsAddress.isEmpty()) {
                return;
            }
            Collections.sort(dnsRecord.dnsAddress, comparator);
            // Persists the whole cache, not just this host. Callers reach this under the lock via
            // recordLatency.
            saveDnsCache(getDnsCache());
        }
    }

    /**
     * 比较两个地址的延时时间
     *
     * @param address      第一个地址
     * @param otherAddress 第二个地址
     * @return 延时时间差值
     */
    private int compareLatency(InetAddress address, InetAddress otherAddress) {
        Integer latencyA = latencyMap.get(address);
        Integer latencyB = latencyMap.get(otherAddress);
        // An address with no measurement counts as Integer.MAX_VALUE, so it sorts after every
        // measured one. Example: 30 ms against 120 ms gives -90, putting the 30 ms address first;
        // two unmeasured addresses compare as 0.
        if (latencyB == null) {
            latencyB = Integer.MAX_VALUE;
        }
        if (latencyA == null) {
            latencyA = Integer.MAX_VALUE;
        }
        return latencyA - latencyB;
    }

    /**
     * 获取当前主机选择器
     *
     * @return 主机选择器
     */
    private HostSelector getSelector() {
        if (selector == null) {
            synchronized (this) {
                if (selector == null) {
                    // Forwarded selector calls have no effect and getCurrentHost yields null while
                    // this selector is in place.
                    selector = new NoopHostSelector();
                }
            }
        }
        return selector;
    }

    /**
     * 保存主线路当前tops的可测试端点
     *
     * @param hosts 主机集合
     */
    private static void savePrimaryTestHosts(Collection<String> hosts) {
        try {
            String value = "";
            // A null or empty collection stores an empty string, which loadPrimaryTestHosts reads
            // back as no history.
            if (hosts != null && !hosts.isEmpty()) {
                value = JsonUtils.toJson(new ArrayList<>(hosts));
            }
            PrefsUtils.putGlobalValue(PRIMARY_TEST_EPS_KEY, value);
        } catch (Throwable e) {
            // A serialization or preference failure is printed and dropped, so the stored value
            // keeps its previous content.
            e.printStackTrace();
        }
    }

    /**
     * 加载主线路历史记录
     *
     * @return 主机历史列表
     */
    private static List<String> loadPrimaryTestHosts() {
        List<String> hosts = null;
        try {
            String dns = (String) PrefsUtils.getGlobalValue(PRIMARY_TEST_EPS_KEY, "");
            // A missing key, or a parse that throws or returns null, leaves hosts null. The method
            // then returns a new empty ArrayList.
            if (!TextUtils.isEmpty(dns)) {
                TypeToken<List<String>> myTypeToken = new TypeToken<List<String>>() {
                };
                hosts = JsonUtils.fromJsonType(dns, myTypeToken.getType());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return hosts == null ? new ArrayList<>() : hosts;
    }

    /**
     * 更新主机记录
     *
     * @param host  主机名
     * @param isHit 当前主机是否命中成功
     */
    private void updateRecentHost(String host, boolean isHit) {
        synchronized (this) {
            List<String> primaryTestHosts = getPrimaryTestHosts();
            if (isHit) {
                // Removing first and then appending moves an existing host to the newest end
                // instead of duplicating it.
                primaryTestHosts.remove(host);
                if (primaryTestHosts.add(host)) {
                    // ArrayList.add always returns true, so the size check runs on every hit.
                    // Reaching 100 drops the oldest entry: 99 entries plus one new host gives 100,
                    // then index 0 goes and 99 remain.
                    if (primaryTestHosts.size() >= 100) {
                        primaryTestHosts.remove(0);
                    }
                }
            } else {
                // A miss only removes the host. The change stays in memory until saveTopHosts
                // writes it.
                primaryTestHosts.remove(host);
            }
        }
    }

    private String loadDnsInfoJson() {
        String dns = (String) PrefsUtils.getGlobalValue("SHARE_KEY_DNS_INFO", "");
        return dns;
    }

    /**
     * 获取历史DNS解析记录
     *
     * @param maskedHost 主机名
     * @return DNS缓存数据
     */
    @Nullable
    public DohDnsCache.DnsAddress getDnsRecord(String maskedHost) {
        synchronized (this) {
            // getDnsCache guarantees dohDnsMap is non-null, so an unknown host simply yields null
            // here.
            Map<String, DohDnsCache.DnsAddress> dohDnsMap = getDnsCache().dohDnsMap;
            return dohDnsMap.get(maskedHost);
        }
    }

    /**
     * 获取上一次使用的主机
     *
     * @return 主机名
     */
    @Nullable
    public String getLastPrimaryHost() {
        return SafePreferences.getObject(LAST_PRIMARY_HOST_KEY, "");
    }

    /**
     * 主机标记为故障
     *
     * @param maskedHost 主机名
     */
    public void onHostFailed(String maskedHost, boolean shouldBlacklist) {
        // A failure always drops the host from the recent list, whether or not it is blacklisted
        // in the selector.
        if (shouldBlacklist)
            getSelector().blacklistHost(maskedHost);
        updateRecentHost(maskedHost, false);
    }

    /**
     * 主机标记为在线状态
     *
     * @param maskedHost 主机名
     * @param latency    延迟时间(毫秒)
     */
    public void onHostSuccess(String maskedHost, int latency) {
        // The recent list is updated before the selector, and both steps happen on each success.
        updateRecentHost(maskedHost, true);
        getSelector().addHostWithLatency(maskedHost, latency);
    }

    /**
     * 获取主机DNS解析缓存
     *
     * @return DNS缓存
     */
    @NonNull
    DohDnsCache getDnsCache() {
        if (dnsCache == null) {
            synchronized (this) {
                if (dnsCache == null) {
                    // A missing or unparsable preference gives a null cache, which is replaced by
                    // an empty one.
                    DohDnsCache cache = JsonUtils.fromJsonString(loadDnsInfoJson(), DohDnsCache.class);
                    if (cache == null) {
                        cache = new DohDnsCache();
                    }
                    // Guarantees a non-null map, so getDnsRecord can index it without checking.
                    if (cache.dohDnsMap == null) {
                        cache.dohDnsMap = new HashMap<>();
                    }
                    dnsCache = cache;
                }
            }
        }
        return dnsCache;
    }

    /**
     * 保存DNS缓存
     *
     * @param dnsCache 待保存的DNS缓存
     */
    void saveDnsCache(DohDnsCache dnsCache) {
        // Serializes the whole cache in one write. The method takes no lock itself, so callers
        // hold the lock when the cache may be changing.
        PrefsUtils.putGlobalValue("SHARE_KEY_DNS_INFO", JsonUtils.toJson(dnsCache));
    }

    /**
     * 设置当前主机名
     *
     * @param host 主机名
     */
    void setLastPrimaryHost(String host, long elapsedRealtime) {
        // The switch time is set before the host is persisted, and it comes from the caller rather
        // than being read here.
        this.lastSwitchTime = elapsedRealtime;
        SafePreferences.putStringOrEmpty(LAST_PRIMARY_HOST_KEY, host);
    }

    /**
     * 记录主机地址的延时测试结果
     *
     * @param maskedHost 主机名
     * @param address    网络地址
     * @param millis     延时时间(毫秒)
     */
    void recordLatency(String maskedHost, InetAddress address, long millis) {
        synchronized (this) {
            // The long is narrowed to int. The host's addresses are re-sorted and saved inside the
            // same lock, so a sort never sees a half-updated map.
            latencyMap.put(address, (int) millis);
            sortAddressesByLatency(maskedHost);
        }
    }

    /**
     * 增加刷新线路次数
     */
    synchronized void incrementRefreshCount() {
        // Synchronized because ++ is a read-modify-write that volatile alone does not make atomic.
        refreshCount++;
    }

    public int getRefreshCount() {
        return refreshCount;
    }

    public long getLastSwitchTime() {
        return lastSwitchTime;
    }

    /**
     * 获取主机地址的延时时间
     *
     * @param address 网络地址
     * @return 延时时间(毫秒)
     */
    @Nullable
    public Integer getLatency(InetAddress address) {
        synchronized (this) {
            return latencyMap.get(address);
        }
    }

    /**
     * 保存最新的前20条主线路地址
     */
    void saveTopHosts() {
        // Only the 20 newest hosts are written, so the next load starts with at most 20 entries
        // even though memory can hold up to 99.
        savePrimaryTestHosts(getRecentHosts(20));
    }

    public void promoteHost(String host) {
        getSelector().promoteHost(host);
    }

    @NonNull
    public Set<String> getTopHosts() {
        // Computes the same 20 newest hosts as saveTopHosts without persisting them; each call
        // returns a new set.
        return getRecentHosts(20);
    }

    /**
     * 默认的主机选择器实现
     * <p>
     * 功能特性:
     * - 主机黑名单管理，自动排除失败主机
     * - 基于延迟的主机排序和选择
     * - 线程安全的主机队列管理
     * - 时间窗口内的黑名单自动过期
     */
    private static class DefaultHostSelector implements HostSelector {
        /**
         * A blacklisted host becomes selectable again 10 minutes after it was blacklisted.
         */
        private final long blacklistDurationMs = TimeUnit.MINUTES.toMillis(10);
        /**
         * Maps each host to the elapsedRealtime value at which it was blacklisted. isAvailable
         * removes expired entries.
         */
        private final Map<String, Long> blacklistTimes = new HashMap<>();
        /**
         * Ordered by comparePairs, so iteration meets lower latencies first and selectBestHost can
         * stop at the first available host.
         */
        private final TreeSet<Pair<String, Integer>> hostQueue;
        private String currentHost;
        private int currentLatency;

        /**
         * 构造默认主机选择器
         * 初始化延迟排序的主机队列，设置当前默认主机
         */
        public DefaultHostSelector() {
            this.hostQueue = new TreeSet<>(DefaultHostSelector::comparePairs);
            this.currentHost = BaseUrlManager.getHost();
            // Integer.MAX_VALUE marks the starting host as unmeasured.
            this.currentLatency = Integer.MAX_VALUE;
        }

        /**
         * 比较两个延迟主机对的大小
         *
         * @param first  第一个主机延迟对
         * @param second 第二个主机延迟对
         * @return 比较结果：相等返回0，否则按延迟大小排序
         */
        private static int comparePairs(Pair first, Pair second) {
            // A pair with the same host name compares equal regardless of latency; otherwise pairs
            // are ordered by ascending latency.
            if (first.first.equals(second.first)) {
                return 0;
            }
            return Integer.compare((int) first.second, (int) second.second);
        }

        /**
         * 检查主机是否可用（未被黑名单限制）
         * 基于黑名单过期时间判断主机是否可以解除黑名单
         *
         * @param host 待检查的主机名
         * @return true表示主机可用，false表示主机在黑名单中
         */
        private boolean isAvailable(String host) {
            Long blacklistTime = blacklistTimes.get(host);
            if (blacklistTime == null) {
                return true;
            }
            // Uses elapsedRealtime, so wall-clock changes do not shorten or extend a blacklist.
            // Example: blacklisted at 1,000,000 ms and checked at 1,600,000 ms, the 600,000 ms gap
            // equals the window, so the host is available and its entry is removed.
            long now = SystemClock.elapsedRealtime();
            long duration = now - blacklistTime;
            boolean available = duration >= blacklistDurationMs;
            if (available) {
                blacklistTimes.remove(host);
            }
            return available;
        }

        /**
         * 添加候选主机到队列并尝试更新当前主机
         * 将主机添加到延迟排序的队列中，如果主机可用则重新选择当前主机
         *
         * @param host    待添加的主机名
         * @param latency 主机的延迟时间（毫秒）
         */
        private void addCandidate(String host, int latency) {
            // The pair joins the queue even when the host is blacklisted, so it can be chosen once
            // the blacklist expires.
            hostQueue.add(new Pair<>(host, latency));
            if (isAvailable(host)) {
                // 检查是否可以更新当前主机
                selectBestHost(host, latency);
            }
        }

        /**
         * 从队列中重新选择最佳主机
         * 遍历延迟排序的主机队列，选择第一个可用的主机作为当前主机
         *
         * @param host    触发重新选择的主机名
         * @param latency 触发重新选择的主机延迟
         */
        private void selectBestHost(String host, int latency) {
            Iterator<Pair<String, Integer>> iterator = hostQueue.iterator();
            while (iterator.hasNext()) {
                Pair<String, Integer> next = iterator.next();
                if (next == null) {
                    iterator.remove();
                    continue;
                }
                // isAvailable may remove expired blacklist entries during this walk. If no entry
                // is available, currentHost and currentLatency keep their previous values.
                if (isAvailable(next.first)) {
                    currentHost = next.first;
                    currentLatency = next.second;
                    break;
                }
            }
        }

        /**
         * 将指定主机加入黑名单
         * 记录主机加入黑名单的时间戳，使该主机在指定时间窗口内不可用
         *
         * @param host 待加入黑名单的主机名
         */
        @Override
        public void blacklistHost(String host) {
            synchronized (this) {
                // The timestamp is stored before reselecting, so the host just blacklisted is
                // skipped by the walk that follows.
                blacklistTimes.put(host, SystemClock.elapsedRealtime());
                // 重新评估当前主机
                selectBestHost(host, Integer.MAX_VALUE);
            }
        }

        /**
         * 添加带延迟信息的候选主机
         * 将主机添加到候选队列并评估是否成为当前主机
         *
         * @param host    主机名
         * @param latency 主机延迟时间（毫秒）
         */
        @Override
        public void addHostWithLatency(String host, int latency) {
            synchronized (this) {
                addCandidate(host, latency);
            }
        }

        /**
         * 提升指定主机的优先级
         * 如果主机不在候选队列中则添加
         *
         * @param host 待提升优先级的主机名
         */
        @Override
        public void promoteHost(String host) {
            synchronized (this) {
                // The pair is built only to query the queue; a host added here gets
                // Integer.MAX_VALUE and sorts behind every measured host.
                Pair<String, Integer> pair = new Pair<>(host, Integer.MAX_VALUE);
                if (!hostQueue.contains(pair)) {
                    addCandidate(host, Integer.MAX_VALUE);
                }
            }
        }

        /**
         * 添加普通候选主机
         * 使用默认延迟值将主机添加到候选队列
         *
         * @param host 主机名
         */
        @Override
        public void addHost(String host) {
            // Takes no lock itself; addHostWithLatency synchronizes on the selector.
            addHostWithLatency(host, Integer.MAX_VALUE);
        }

        /**
         * 获取当前选中的主机
         *
         * @return 当前主机名
         */
        @Override
        public String getCurrentHost() {
            return currentHost;
        }

        /**
         * 获取当前主机的延迟时间
         *
         * @return 当前主机延迟（毫秒）
         */
        @Override
        public int getCurrentLatency() {
            return currentLatency;
        }
    }

    /**
     * 空操作主机选择器实现
     * <p>
     * 空实现，不执行任何实际操作
     */
    private static class NoopHostSelector implements HostSelector {

        /**
         * 空实现：不执行任何操作
         */
        @Override
        public void addHost(String host) {
        }

        /**
         * 空实现：不执行任何操作
         */
        @Override
        public void blacklistHost(String host) {
        }

        /**
         * 空实现：不执行任何操作
         */
        @Override
        public void addHostWithLatency(String host, int latency) {
        }

        /**
         * 返回null
         */
        @Override
        public String getCurrentHost() {
            return null;
        }

        /**
         * 空实现：不执行任何操作
         */
        @Override
        public void promoteHost(String host) {

        }

        /**
         * 返回延迟为0
         */
        @Override
        public int getCurrentLatency() {
            return 0;
        }
    }
}
