/*
 * Holds the process-wide API base URL and derives the v1, v2 and connect URLs from it. The
 * candidates are the product_url string array and the URL last saved under LAST_BEST_URL_KEY. init
 * must run first to load the array, give it descending weights and collect its hosts; until then
 * getBaseUrl sees an empty list and can only fall back to the saved value. After that, setBaseUrl
 * is the one writer: it validates and trims the URL, records its source, posts changes to the
 * LiveData, optionally persists the URL, and rebuilds the derived URLs. markUrlSuccess also moves
 * the matching URL to the front of sortedUrls.
 */
package com.melnovio.common.api;

import android.content.Context;
import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;

import app.annotations2.FieldMarker;
import app.annotations2.FieldNameOverride;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.PrefsUtils;
import com.tordevio.core.util.StringUtils;
import com.melnovio.common.R;
import com.melnovio.common.api.host.HttpsDnsResolver;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.HttpUrl;

/**
 * 基础地址管理工具。
 */
public class BaseUrlManager {
    /**
     * Global preference key. It is written only when a URL is applied with save set, as
     * markUrlSuccess does, and read by loadBaseUrl when nothing is selected yet.
     */
    public static final String LAST_BEST_URL_KEY = "KEY_LAST_BEST_URL";
    private static final String IP_PATH = "/api/1/ip";
    public static final String API_V2_PATH = "/api/2";
    public static final String API_V1_PATH = "/api/1";

    /**
     * setBaseUrl sets this to the caller's timestamp only when the base URL actually changes;
     * re-applying the same URL leaves it alone.
     */
    public static long lastUpdateTime;
    /**
     * 当前生效的服务器地址。
     */
    private static String currentBaseUrl;

    /**
     * 当前地址来源标记。
     */
    private static String currentSource;

    /**
     * productUrls keeps the resource order and is the list findProductUrl searches. sortedUrls
     * starts as the same array and is replaced by a reordered copy in sortByHost, so productUrls
     * itself is never reordered.
     */
    private static String[] productUrls = new String[0];
    private static String[] sortedUrls = new String[0];
    /**
     * One weight per productUrls index; a higher weight means an earlier place in sortedUrls. init
     * fills them from n-1 down to 0, e.g. [2, 1, 0] for three URLs.
     */
    private static int[] weights = new int[0];
    /**
     * Hosts with their first label dropped by stripFirstLabel. Both host sets are cleared and
     * rebuilt on each init.
     */
    private static final Set<String> simpleHosts = new HashSet<>();
    private static final Set<String> hosts = new HashSet<>();
    /**
     * This must stay declared above v1Url. Those initializers call getBaseUrl, which can post to
     * this LiveData during class initialization, and a field declared later would still be null at
     * that point.
     */
    private static final MutableLiveData<String> baseUrlLiveData = new MutableLiveData<>();

    /**
     * Host of the first parseable product URL, set by init and null before it. isCurrentHost
     * dereferences it, so init must have run first.
     */
    public static String host = null;
    /**
     * Static initializers run in textual order, so when these three fields are first computed,
     * productUrls is still empty. getBaseUrl then returns the saved URL or an empty string, which
     * gives "/api/1" here. updateUrls overwrites the fields on init and on every setBaseUrl.
     */
    @FieldMarker
    public static String v1Url = getBaseUrl() + API_V1_PATH;
    @FieldNameOverride(name = "BaseUrlV2")
    public static String v2Url = getBaseUrl() + API_V2_PATH;
    @FieldNameOverride(name = "ConnectUrl")
    public static String connectUrl = getBaseUrl() + API_V2_PATH;

    private static final AtomicBoolean initialized = new AtomicBoolean(false);

    private static String trimTrailingSlash(String url) {
        if ("/".equals(url)) {
            return "";
        }
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public static String getIpUrl(String baseUrl) {
        return TextUtils.isEmpty(baseUrl) ? null : (baseUrl + IP_PATH);
    }

    /**
     * This is a substring match, not equality, so the first entry in resource order that contains
     * the text wins. It returns null before init because the array is empty.
     */
    public static String findProductUrl(String host) {
        for (String url : productUrls) {
            if (url != null && url.contains(host)) return url;
        }
        return null;
    }

    public static String findIpUrl(String host) {
        String baseUrl = findProductUrl(host);
        return TextUtils.isEmpty(baseUrl) ? null : (baseUrl + IP_PATH);
    }

    /**
     * Lazily selects the base URL: the saved value first, otherwise the first product URL. Prefs
     * are read outside the lock and emptiness is checked again inside it, so only one concurrent
     * caller records the "init" source and posts the value. If both sources are empty, the field
     * stays empty and the next call repeats the lookup; after init that lookup yields
     * productUrls[0].
     */
    private static String loadBaseUrl() {
        boolean update = false;
        if (TextUtils.isEmpty(currentBaseUrl)) {
            String url = (String) PrefsUtils.getGlobalValue(LAST_BEST_URL_KEY, "");
            if (TextUtils.isEmpty(url) && productUrls.length > 0) {
                url = productUrls[0];
            }
            synchronized (BaseUrlManager.class) {
                if (TextUtils.isEmpty(currentBaseUrl)) {
                    currentSource = "init";
                    currentBaseUrl = url;
                    LogUtils.i("url init => " + url);
                    update = true;
                }
            }
            if (update) {
                notifyBaseUrl(currentBaseUrl);
            }
        }
        return currentBaseUrl;
    }

    /**
     * The url is matched against productUrls by substring, so either a full request URL or a bare
     * host works. The matched product URL becomes current and is persisted, then sortByHost
     * promotes every product URL containing the same text. A URL that matches nothing changes
     * nothing.
     */
    public static void markUrlSuccess(String source, String url) {
        String baseUrl = findProductUrl(url);
        if (!TextUtils.isEmpty(baseUrl)) {
            setBaseUrl(source, baseUrl, true, System.currentTimeMillis());
            sortByHost(url);
        }
    }

    /**
     * This only works until the first setBaseUrl call that parses a URL sets initialized; after
     * that every call returns false. A true result means setBaseUrl ran without throwing, not that
     * the URL passed its validation. The URL is never persisted here.
     */
    public static boolean tryUpdateUrl(String source, String baseUrl) {
        if (TextUtils.isEmpty(baseUrl) || initialized.get()) return false;
        try {
            setBaseUrl(source, baseUrl, false, System.currentTimeMillis());
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void updateUrls() {
        String source = getBaseUrl();
        v1Url = source + API_V1_PATH;
        v2Url = source + API_V2_PATH;
        connectUrl = source + API_V2_PATH;
    }

    public static void applyUrlOnFail(String source, String url) {
        String baseUrl = toHttpsUrl(url);
        if (!TextUtils.isEmpty(baseUrl)) {
            setBaseUrl(source, baseUrl, false, System.currentTimeMillis());
        }
    }

    /**
     * Drops the first label when the host has at least two dots: "a.b.c" becomes "b.c", while
     * "b.c" and hosts with no dot come back unchanged.
     */
    private static String stripFirstLabel(String host) {
        int first = host.indexOf(".");
        int last = host.lastIndexOf(".");
        if (first == last) return host;
        return host.substring(first + 1);
    }

    /**
     * Replaces all list state from resources, and sortedUrls shares the same array until the first
     * sortByHost. Entries that HttpUrl cannot parse stay in productUrls but add no host.
     */
    public static void init(Context context) {
        String[] urls = context.getResources().getStringArray(R.array.product_url);
        productUrls = urls;
        sortedUrls = urls;
        // Weight n-1-i makes the resource order the initial ranking.
        weights = new int[urls.length];
        for (int i = 0; i < weights.length; i++) {
            weights[i] = weights.length - i - 1;
        }
        hosts.clear();
        simpleHosts.clear();
        for (String url : productUrls) {
            HttpUrl httpUrl = HttpUrl.parse(url);
            if (httpUrl != null) {
                // The hosts set is still empty only while the first parseable URL is handled, so
                // host ends up as that URL's host.
                if (hosts.isEmpty()) {
                    host = httpUrl.host();
                }
                hosts.add(httpUrl.host());
                String simpleHost = stripFirstLabel(httpUrl.host());
                if (!TextUtils.isEmpty(simpleHost)) {
                    simpleHosts.add(simpleHost);
                }
            }
        }
        updateUrls();
    }

    /**
     * Gives matching URLs the top weight, sorts the indexes by weight in descending order, then
     * rewrites each weight as its rank so weights stay in 0..n-1 for the next call. Example: with
     * [A, B, C] and weights [2, 1, 0], a success on C gives [2, 1, MAX]. The sorted indexes are
     * [2, 0, 1], the weights become [1, 0, 2], and sortedUrls is [C, A, B]. Arrays.sort on objects
     * is stable, so ties keep their order.
     */
    private static synchronized void sortByHost(String host) {
        for (int i = 0; i < productUrls.length; i++) {
            if (productUrls[i].contains(host)) {
                weights[i] = Integer.MAX_VALUE;
            }
        }

        Integer[] indexs = new Integer[weights.length];
        for (int i = 0; i < indexs.length; i++) {
            indexs[i] = i;
        }

        Arrays.sort(indexs, (p0, p1) -> compareWeight(p0, p1));

        for (int i = 0; i < indexs.length; i++) {
            weights[indexs[i]] = weights.length - i - 1;
        }

        int length = productUrls.length;
        String[] strings = new String[length];
        for (int i = 0; i < length; i++) {
            strings[i] = productUrls[indexs[i]];
        }
        // sortedUrls gets a new array, so a reader holding the old one sees it unchanged.
        sortedUrls = strings;
    }

    /**
     * Rejects an empty URL, one StringUtils.isValidUrl refuses, a bare "/" and one HttpUrl cannot
     * parse, all before any state changes.
     */
    private static void setBaseUrl(String source, String baseUrl, boolean save, long time) {
        if (TextUtils.isEmpty(baseUrl) || !StringUtils.isValidUrl(baseUrl) || "/".equals(baseUrl)) {
            return;
        }

        baseUrl = trimTrailingSlash(baseUrl);

        HttpUrl httpUrl;
        try {
            httpUrl = HttpUrl.parse(baseUrl);
        } catch (Throwable e) {
            e.printStackTrace();
            return;
        }
        if (httpUrl == null) return;
        // From here on, any parseable URL shuts out tryUpdateUrl for good.
        initialized.compareAndSet(false, true);
        boolean equals = TextUtils.equals(baseUrl, currentBaseUrl);
        currentSource = TextUtils.isEmpty(source) ? "init" : source;
        currentBaseUrl = baseUrl;
        // The source is recorded even when the URL is unchanged, but lastUpdateTime and the
        // LiveData post happen only on a change.
        if (!equals) {
            lastUpdateTime = time;
            notifyBaseUrl(baseUrl);
        }
        if (save) {
            PrefsUtils.putGlobalValue(LAST_BEST_URL_KEY, baseUrl);
        }
        updateUrls();
    }

    public static String getIpUrlForHost(String url) {
        return toHttpsUrl(url) + IP_PATH;
    }

    public static boolean isCurrentHost(String keyword) {
        return BaseUrlManager.host.contains(keyword);
    }

    public static boolean hasHost(String host) {
        return getHostSet().contains(host);
    }

    /**
     * The arguments are swapped so that higher weights sort first.
     */
    private static int compareWeight(Integer p0, Integer p1) {
        return Integer.compare(weights[p1], weights[p0]);
    }

    public static String[] getProductUrls() {
        return productUrls;
    }

    /**
     * postValue may be called from any thread. If several values are posted before the main thread
     * runs, observers see only the last one.
     */
    private static void notifyBaseUrl(String value) {
        baseUrlLiveData.postValue(value);
    }

    public static Set<String> getHosts() {
        return getHostSet();
    }

    public static String getHost() {
        return BaseUrlManager.host;
    }

    public static void logFailure(String source) {
        String url = getBaseUrl();
        LogUtils.w("host = " + url + " : fail = " + source);
    }

    public static void reset() {
    }

    public static void refreshHostSelector() {
        HttpsDnsResolver.INSTANCE.clearCache();
    }

    /**
     * HttpUrl.get throws IllegalArgumentException on a URL it cannot parse, so a base URL must
     * already be selected.
     */
    public static String getCurrentHost() {
        String url = getBaseUrl();
        return HttpUrl.get(url).host();
    }

    public static String[] getSortedUrls() {
        return sortedUrls;
    }

    public static String getCurrentSource() {
        return currentSource;
    }

    public static int getProbeCode() {
        return HttpsDnsResolver.INSTANCE.getHostManager().getRefreshCount();
    }

    public static boolean isKnownHost(String host) {
        return getHostSet().contains(host);
    }

    public static Set<String> getHostSet() {
        return hosts;
    }

    public static long getProbeLatency() {
        return HttpsDnsResolver.INSTANCE.getHostManager().getLastSwitchTime();
    }

    public static Set<String> getSimpleHosts() {
        return simpleHosts;
    }

    /**
     * Substring match on the whole URL text, so the IP path found anywhere in it, including the
     * query, counts.
     */
    public static boolean isIpCheckUrl(HttpUrl httpUrl) {
        return httpUrl != null && httpUrl.toString().contains("/api/1/ip");
    }

    public static String toHttpsUrl(String host) {
        String url = "https://" + host;
        return trimTrailingSlash(url);
    }

    public static String getBaseUrl() {
        return loadBaseUrl();
    }

    public static MutableLiveData<String> getBaseUrlLiveData() {
        return baseUrlLiveData;
    }
}
