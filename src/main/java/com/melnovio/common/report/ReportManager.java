/*
 * Central reporting hub: a lazily created singleton that hands out shared report builders, fills
 * common device, user and attribution parameters, and uploads log entries through ApiService. A
 * builder passed to reportBuilder is checked, turned into a LogsBean whose store is the builder's
 * name, and sent by sendLogWithRetry. handleReportError decides the fate of a failed send:
 * client_connect_log entries go into a cache persisted in preferences, which reportErrorLogs later
 * uploads as a batch, while other stores are resent. Before each upload, connect-log entries get
 * host, retry and last-error pairs merged into their kv list.
 */
package com.melnovio.common.report;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import account.SessionManager;
import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.DeviceIdUtils;
import com.tordevio.core.util.DeviceInfo;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.PrefsUtils;
import com.tordevio.core.util.DisplayUtils;
import com.tordevio.core.util.ServerTimeUtils;
import com.tordevio.core.util.StringUtils;
import com.google.gson.reflect.TypeToken;
import com.melnovio.common.analytics.BaseReferrerTracker;
import com.melnovio.common.api.ApiParams;
import com.melnovio.common.api.ApiService;
import com.melnovio.common.api.IpAddressUtils;
import com.melnovio.common.api.base.BaseResponse;
import com.melnovio.common.app.AppSettings;
import com.melnovio.common.firebase.FirebaseTracker;
import com.melnovio.common.report.entity.LogsBean;
import com.melnovio.common.report.entity.ReportContent;
import com.melnovio.common.utils.DeviceInfoCache;
import com.melnovio.common.utils.RegionUtils;
import error.ErrorInfo;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Builders live in instance fields, so every caller of getInstance shares the same builder
 * objects, path buffer and reported-key set.
 */
public class ReportManager {

    /**
     * Volatile so the double-checked lock in getInstance hands other threads a fully constructed
     * instance.
     */
    private static volatile ReportManager sHolder = null;

    private ReportManager() {
    }

    /**
     * Store names under which logs are uploaded; the constants below are all plain string keys.
     */
    static final String HOST_RACING = "host_racing";

    static final String REVERSE_PROXY_RACING_LOG = "reverse_proxy_racing_log";

    static final String CLIENT_BANDWIDTH = "client_bandwidth";

    static final String CLIENT_CHECK_VPN = "client_check_vpn";

    static final String CLIENT_PACKAGE = "client_package";

    static final String CLIENT_FEEDBACK = "client_feedback";

    static final String CLIENT_AD = "client_ad";

    static final String CLIENT_AD_USER_EXP = "client_ad_user_exp";

    static final String TEST_LOG = "test-log";

    static final String CLIENT_EVENT = "client_event";

    /**
     * The one store with extra handling: kv merging before upload, persistent caching on failure,
     * and survival across restarts in ErrorLogCache.
     */
    static final String CLIENT_CONNECT_LOG = "client_connect_log";

    static final String CLIENT_LOG = "client_log";

    static final String ANDROID_ERROR_LOG = "android_error_log";

    private volatile DeviceInfoReport deviceInfoReport;

    private Map<String, AdReportBuilder> adReportBuilders;

    private volatile ErrorReportBuilder errorReportBuilder;

    private AdRewardReportBuilder adRewardReportBuilder;

    /**
     * Filled on first successful lookup in getAppVersion; volatile so a value written on one
     * thread is seen by others.
     */
    private volatile String cachedAppVersion;
    private ConnectReportBuilder connectReportBuilder;

    private AdReporter adReporter;

    private FeedbackReportBuilder feedbackReportBuilder;

    private volatile PackageListReport packageListReport;

    private volatile LiveCheckReportBuilder liveCheckReportBuilder;

    /**
     * Guarded by the instance lock in appendPath and pollPath; pollPath replaces the builder
     * instead of clearing it.
     */
    private volatile StringBuilder pathBuilder = new StringBuilder();

    private volatile HostRacingReport hostRacingReport;

    private volatile PingReport pingReport;

    private AppReporter appReporter;
    private volatile EventReportBuilder eventReportBuilder;
    private volatile ConnectReportBuilder2 connectReportBuilder2;
    private volatile BandwidthReportBuilder bandwidthReport;

    /**
     * Built together with the singleton, so the first getInstance call reads the persisted error
     * logs from preferences.
     */
    private final ErrorLogCache errorLogCache = new ErrorLogCache();

    /**
     * Double-checked locking: the unsynchronized read keeps later calls lock-free, and the second
     * check inside the lock stops two threads from each creating an instance.
     */
    public static ReportManager getInstance() {
        if (sHolder == null) {
            synchronized (ReportManager.class) {
                if (sHolder == null) {
                    sHolder = new ReportManager();
                }
            }
        }
        return sHolder;
    }

    /**
     * Enriches every connect-log entry, then uploads the whole list in a single request under
     * CLIENT_CONNECT_LOG, even if some entries belong to other stores.
     */
    public static Observable<BaseResponse> buildUploadObservable(@NonNull List<LogsBean> errorLogs, boolean isForcedUpload) {
        return Observable.just(errorLogs)
                .map(logs -> {
                    for (LogsBean logsBean : logs) {
                        // Null entries are skipped here but stay in the list that is uploaded.
                        if (logsBean == null) continue;

                        // Retry parameters are merged first and host/IP parameters second; both
                        // calls return early for entries whose store is not CLIENT_CONNECT_LOG.
                        reportConnectLogWithFlag(logsBean, isForcedUpload);
                        reportConnectLog(logsBean);

                    }
                    return logs;
                })
                .flatMap(logs -> ApiService.getInstance().reportLogs(logs, CLIENT_CONNECT_LOG));
    }

    /**
     * Uses the cached value when present; otherwise looks it up from DeviceInfoCache and stores
     * it.
     */
    public String getAppVersion() {
        String appVer = this.cachedAppVersion;
        // An empty lookup result is stored as empty, so the lookup runs again on the next call.
        if (TextUtils.isEmpty(appVer)) {
            appVer = DeviceInfoCache.getDeviceName(FobApp.getAppContext());
            this.cachedAppVersion = appVer;
        }

        return appVer;
    }


    /**
     * Created on first call and kept in the field; no locking here, unlike the double-checked
     * getters.
     */
    public ConnectReportBuilder getReportConfig() {
        if (connectReportBuilder == null) {
            connectReportBuilder = new ConnectReportBuilder();
        }
        return connectReportBuilder;
    }

    /**
     * Whole check-and-create runs under the instance lock, so concurrent callers get the same
     * AdReporter.
     */
    public AdReporter getEventTracker() {
        synchronized (this) {
            if (adReporter == null) {
                adReporter = new AdReporter();
            }
            return adReporter;
        }
    }

    public FeedbackReportBuilder getVpnChecker() {
        if (feedbackReportBuilder == null) {
            feedbackReportBuilder = new FeedbackReportBuilder();
        }
        return feedbackReportBuilder;
    }

    public LiveCheckReportBuilder getNetworkInfo() {
        if (liveCheckReportBuilder == null) {
            liveCheckReportBuilder = new LiveCheckReportBuilder();
        }
        return liveCheckReportBuilder;
    }

    /**
     * Builds a '>'-joined trail: appendPath("a") then appendPath("b") leaves "a>b" until pollPath
     * takes it.
     */
    public void appendPath(String key) {
        synchronized (this) {
            if (pathBuilder.length() > 0) {
                pathBuilder.append(">");
            }
            pathBuilder.append(key);
        }
    }

    /**
     * Null builders are ignored, and any exception from validation, building or sending is printed
     * rather than propagated to the caller.
     */
    public static void reportBuilder(ReportBuilder builder) {
        if (builder == null) return;
        try {

            doReport(builder);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    public HostRacingReport getLogStore() {
        if (hostRacingReport == null) {
            synchronized (this) {
                if (hostRacingReport == null) {
                    hostRacingReport = new HostRacingReport();
                }
            }
        }
        return hostRacingReport;
    }

    public PackageListReport getPackageInfo() {
        if (packageListReport == null) {
            packageListReport = new PackageListReport();
        }
        return packageListReport;
    }

    private volatile String networkType;
    private volatile String hostAddress;

    /**
     * Wraps the builder itself; compare resolveProxy, which wraps a detached copy. A null builder
     * yields the shared no-op sender.
     */
    ReportSender toSender(ReportBuilder builder) {
        if (builder != null) {
            return new OnceReportTask(builder);
        }
        return NoOpReportTask.INSTANCE;
    }

    /**
     * Prefers the value from setProxyInfo; when it is empty, reads the first element of the
     * NetworkUtils pair for the current context without caching it.
     */
    public String getNetworkType() {
        String nt = networkType;
        if (TextUtils.isEmpty(nt)) {
            nt = NetworkUtils.getNetworkPairFromContext(FobApp.getAppContext()).first;
        }
        return nt;
    }

    public PingReport getBandwidth() {
        if (pingReport == null) {
            pingReport = new PingReport();
        }
        return pingReport;
    }

    /**
     * Only for CLIENT_CONNECT_LOG entries: computes host/IP pairs from the existing kv list and
     * merges them into it in place.
     */
    public static void reportConnectLog(@Nullable LogsBean logsBean) {
        if (logsBean == null) return;
        if (!CLIENT_CONNECT_LOG.equals(logsBean.getStore())) return;
        List<LogsBean.KvBean> kvBeans = getKvList(logsBean);
        Map<String, String> kvs = ConnectReportBuilder2.buildHostIpParams(kvBeans);
        mergeKvs(kvBeans, kvs);


    }

    /**
     * Attaches an empty list to the bean when it has none, so callers can always add to the
     * returned list and the changes land on the bean.
     */
    @NonNull
    public static List<LogsBean.KvBean> getKvList(@NonNull LogsBean logsBean) {
        List<LogsBean.KvBean> kvBeans = logsBean.getKvX();
        if (kvBeans == null) {
            kvBeans = new ArrayList<>();
            logsBean.setKvX(kvBeans);
        }
        return kvBeans;
    }

    /**
     * Records errorMsg as the last-error pairs of a connect-log entry by merging them into its kv
     * list.
     */
    private static void cacheConnectLog(@Nullable LogsBean logsBean, String errorMsg, boolean isAutoReport) {
        if (logsBean == null) return;
        if (!CLIENT_CONNECT_LOG.equals(logsBean.getStore())) return;
        List<LogsBean.KvBean> kvBeans = getKvList(logsBean);
        Map<String, String> kvs = new HashMap<>();
        ConnectReportBuilder2.putLastError(kvBeans, errorMsg, kvs);
        mergeKvs(kvBeans, kvs);
    }

    /**
     * Overwrites matching keys in place, then appends the rest. Example: kv list [a=1, b=2] with
     * map {b=3, c=4} becomes [a=1, b=3, c=4]. The map is emptied of matched keys as a side effect.
     */
    private static void mergeKvs(List<LogsBean.KvBean> kvBeans, Map<String, String> kvs) {
        if (kvs == null || kvs.isEmpty()) return;

        for (LogsBean.KvBean kvBean : kvBeans) {
            if (kvs.containsKey(kvBean.getKey())) {
                // Removing the key means a duplicate key later in the list keeps its old value and
                // the key is not appended again.
                kvBean.setValue(kvs.remove(kvBean.getKey()));
            }
        }

        for (Map.Entry<String, String> entry : kvs.entrySet()) {
            kvBeans.add(new LogsBean.KvBean(entry.getKey(), entry.getValue()));
        }

    }


    /**
     * Only for CLIENT_CONNECT_LOG entries: merges retry parameters, built from the current kv list
     * and the forced-upload flag, into that list.
     */
    public static void reportConnectLogWithFlag(@Nullable LogsBean logsBean, boolean isForcedUpload) {
        if (logsBean == null) return;
        if (!CLIENT_CONNECT_LOG.equals(logsBean.getStore())) return;
        List<LogsBean.KvBean> kvBeans = getKvList(logsBean);
        Map<String, String> kvs = ConnectReportBuilder2.buildRetryParams(kvBeans, isForcedUpload);
        mergeKvs(kvBeans, kvs);


    }


    /**
     * Adds shared fields to params, overwriting keys already present; attribution fields are added
     * only when the referrer tracker has a non-empty value.
     */
    public void fillCommonParams(Map<String, String> params) {

        Context appContext = FobApp.getAppContext();
        if (SessionManager.getInstance().isUserExpiredNow()) {
            params.put("isVIP", "1");
        } else {
            params.put("isVIP", "0");
        }

        String email = SessionManager.getInstance().getUserInfoOrEmpty().email;
        if (!TextUtils.isEmpty(email)) params.put("nickName", email);
        params.put("userId", String.valueOf(SessionManager.getInstance().getUserId()));
        params.put("appVersion", getAppVersion());
        params.put("device", ApiParams.DEVICE);
        params.put("model", DeviceInfo.getModel());
        params.put("hardWare", DeviceInfo.getHardware());

        params.put("oSBrand", DeviceInfo.getBrand());
        params.put("osVersion", DeviceInfo.getOsVersion());
        params.put("network", getNetworkType());
        params.put("mac", DeviceInfoCache.getMacInfo().mac);
        params.put("channel", DeviceInfo.getChannel());
        // Order matters: COMMON_PARAMS overrides the keys set above, but region, screen, uuid and
        // everything below overwrite any same-named common parameter.
        if (!COMMON_PARAMS.isEmpty()) params.putAll(COMMON_PARAMS);


        params.put("region", getRegion());
        params.put("screen", DisplayUtils.getScreenWidth(appContext) + "x" + DisplayUtils.getScreenHeight(appContext));

        params.put("uuid", DeviceIdUtils.getOrCreateDeviceId(appContext));


        params.put("bundleId", DeviceInfo.getPackageName2());
        // Integer division by 1000, so a value of 1999 gives "1".
        params.put("__time__", String.valueOf(ServerTimeUtils.getErrorRangeElapsed() / 1000L));
        String local_ip = AppSettings.getInstance().getIpInfo().getIp();
        // local_ip is always present (empty when unknown); is_local_ipv6 is only added when an
        // address exists.
        params.put("local_ip", StringUtils.isEmpty(local_ip) ? "" : local_ip);
        if (!TextUtils.isEmpty(local_ip)) {
            params.put("is_local_ipv6", IpAddressUtils.isIpv6Address(local_ip) ? "1" : "0");
        }
        params.put("newUser", SessionManager.isLocalDateToday() ? "1" : "0");
        params.put("installDay", String.valueOf(AppSettings.getInstance().getUsageDays()));
        String utmSource = BaseReferrerTracker.getInstance().getUtmSource();
        String utmCampaign = BaseReferrerTracker.getInstance().getUtmCampaign();
        String referrerUrl = BaseReferrerTracker.getInstance().getReferrerUrl();
        String installNetwork = BaseReferrerTracker.getInstance().getGclid();
        Long installTime = BaseReferrerTracker.getInstance().getInstallTime();
        String attributionCampaign = BaseReferrerTracker.getInstance().getAttributionCampaign();
        if (!TextUtils.isEmpty(utmSource)) {
            params.put("utm_source", utmSource);
        }
        if (!TextUtils.isEmpty(utmCampaign)) {
            params.put("utm_campaign", utmCampaign);
        }
        if (!TextUtils.isEmpty(attributionCampaign)) {
            params.put("utm_campaign_id", attributionCampaign);
        }

        if (!TextUtils.isEmpty(installNetwork)) {
            params.put("install_network", installNetwork);
        }

        // A null, zero or negative install time is left out.
        if (installTime != null && installTime > 0) {
            params.put("install_timestamp", String.valueOf(installTime));
        }

        if (!TextUtils.isEmpty(referrerUrl)) {
            params.put("track_url", referrerUrl);
        }
    }

    /**
     * Precondition: builder is non-null. copyAndClear gives a detached builder; when it returns
     * null, the shared no-op sender is used instead.
     */
    ReportSender resolveProxy(ReportBuilder builder) {
        ReportBuilder b = builder.copyAndClear();
        if (b != null) {
            return new OnceReportTask(b);
        }
        return NoOpReportTask.INSTANCE;
    }

    /**
     * Reuses the single racing builder, with h as sub-entrance and p as event, then sends right
     * away.
     */
    public void reportRacing(String h, String p) {
        AdRewardReportBuilder builder = getRacingBuilder();
        builder.start().setSubEntrance(h).setEvent(p).build().send();
    }

    /**
     * Returns the accumulated path and starts a fresh buffer, so each segment is returned once;
     * returns null when nothing was appended since the last poll.
     */
    @Nullable
    public String pollPath() {
        synchronized (this) {
            if (pathBuilder.length() > 0) {
                String path = pathBuilder.toString();
                pathBuilder = new StringBuilder();
                return path;
            }
            return null;
        }
    }

    public AdRewardReportBuilder getRacingBuilder() {
        if (adRewardReportBuilder == null) {
            synchronized (this) {
                if (adRewardReportBuilder == null) {
                    adRewardReportBuilder = new AdRewardReportBuilder();
                }
            }
        }
        return adRewardReportBuilder;
    }

    public ConnectReportBuilder2 getAdTracker() {
        if (connectReportBuilder2 == null) {
            connectReportBuilder2 = new ConnectReportBuilder2();
        }
        return connectReportBuilder2;
    }

    /**
     * Uses the country code from the stored IP info unless it is empty or "unknown" in any letter
     * case; then falls back to RegionUtils' default.
     */
    public String getRegion() {
        String cc = AppSettings.getInstance().getIpInfo().getCountry_code();
        if (!TextUtils.isEmpty(cc) && !"unknown".equalsIgnoreCase(cc))
            return cc;
        return RegionUtils.getDefaultRegion();
    }

    /**
     * Overrides the values returned by getNetworkType and getHostAddress; passing empty strings
     * restores the NetworkUtils fallback.
     */
    public void setProxyInfo(String networkType, String hostAddress) {
        this.networkType = networkType;
        this.hostAddress = hostAddress;

    }

    /**
     * One AdReportBuilder per store key, created on first request; the lock makes check-then-put
     * atomic, so two threads asking for the same store share one builder.
     */
    public AdReportBuilder getStoreCounter(String store) {
        synchronized (this) {
            if (adReportBuilders == null) {
                adReportBuilders = new ConcurrentHashMap<>();
            }
            AdReportBuilder counterReportBuilder = adReportBuilders.get(store);
            if (counterReportBuilder == null) {
                counterReportBuilder = new AdReportBuilder();
                adReportBuilders.put(store, counterReportBuilder);
            }
            return counterReportBuilder;
        }
    }

    public ErrorReportBuilder getUserInfo() {
        if (errorReportBuilder == null) {
            errorReportBuilder = new ErrorReportBuilder();
        }
        return errorReportBuilder;
    }

    public DeviceInfoReport getReportQueue() {
        if (deviceInfoReport == null) {
            synchronized (this) {
                if (deviceInfoReport == null) {
                    deviceInfoReport = new DeviceInfoReport();
                }
            }
        }
        return deviceInfoReport;
    }

    /**
     * Same scheme as getNetworkType, using the second element of the NetworkUtils pair.
     */
    public  String getHostAddress() {
        String addr = hostAddress;
        if (TextUtils.isEmpty(addr)) {
            addr = NetworkUtils.getNetworkPairFromContext(FobApp.getAppContext()).second;
        }
        return addr;
    }

    public AppReporter getAppState() {
        if (appReporter == null) {
            appReporter = new AppReporter();
        }
        return appReporter;
    }

    /**
     * Each of these six getters returns the same EventReportBuilder, viewed through a different
     * interface.
     */
    public tracking.StatsApi getStatsApi() {
        return getApiStore();
    }

    public tracking.AnalyticsApi getAnalyticsApi() {
        return getApiStore();
    }

    public tracking.RetryApi getRetryApi() {
        return getApiStore();
    }

    public tracking.UtmApi getUtmApi() {
        return getApiStore();
    }

    public tracking.UserApi getUserApi() {
        return getApiStore();
    }

    public tracking.DeviceApi getDeviceApi() {
        return getApiStore();
    }


    /**
     * Double-checked lazy creation through the builder's own factory method.
     */
    private EventReportBuilder getApiStore() {
        if (eventReportBuilder == null) {
            synchronized (this) {
                if (eventReportBuilder == null) {
                    eventReportBuilder = EventReportBuilder.createBuilder();
                }
            }
        }
        return eventReportBuilder;
    }

    public BandwidthReportBuilder getCacheStore() {
        if (bandwidthReport == null) {
            bandwidthReport = new BandwidthReportBuilder();
        }
        return bandwidthReport;
    }

    /**
     * Keys act as a set; the Boolean value is never read, only key presence in isReported.
     */
    void markReported(String key) {
        reportedKeys.put(key, Boolean.TRUE);
    }

    boolean isReported(String key) {
        return reportedKeys.containsKey(key);
    }

    /**
     * A builder must be non-null, non-empty and started. A rejected PingReport keeps its started
     * flag untouched, while other rejected builders are reset and logged.
     */
    private static void doReport(ReportBuilder builder) {
        if (!isBuilderValid(builder)) {
            if (builder instanceof PingReport) return;
            builder.setStarted(false);
            LogUtils.i("report but builder not valid = " + builder);
            return;
        }
        // Reset before building and sending, so a second reportBuilder call on the same builder is
        // rejected until it is started again.
        builder.setStarted(false);
        // Params are captured into the LogsBean before builder.send runs.
        LogsBean logsBean = buildLogBean(builder.getParams());
        logsBean.setStore(builder.getName());
        runBuilderSafely(builder);
        sendLog(logsBean);
    }

    /**
     * Any Throwable from the builder's own send goes to FirebaseTracker, so the log upload that
     * follows still happens.
     */
    private static void runBuilderSafely(ReportBuilder builder) {
        try {
            builder.send();


        } catch (Throwable ex) {
            FirebaseTracker.getInstance().recordException(ex);
        }
    }

    private static boolean isBuilderValid(ReportBuilder builder) {
        return builder != null && builder.isNotEmpty() && builder.isStarted();
    }

    private static LogsBean buildLogBean(Map<String, String> paramsMap) {
        return new ReportContent(paramsMap).getLog();
    }

    private static void sendLog(LogsBean logsBean) {
        sendLogWithRetry(logsBean, 0);
    }

    /**
     * Takes the cached entries not already in flight and uploads them as one batch; they leave the
     * cache only when the upload succeeds.
     */
    @SuppressLint("CheckResult")
    private void reportErrorLogs(boolean isForcedUpload) {
        List<LogsBean> errorLogs = errorLogCache.takeUnreportedLogs();
        if (errorLogs != null && !errorLogs.isEmpty()) {
            LogUtils.w("failAutoReport", "errorLogs size = " + errorLogs.size());
            buildUploadObservable(errorLogs, isForcedUpload)
                    .subscribe(response -> {
                        // Removal also rewrites the persisted copy; the error path gets the same
                        // list through ReportConsumer.
                        errorLogCache.removeReportedLogs(errorLogs);
                    }, new ReportConsumer(this, errorLogs));


        }
    }

    /**
     * Same as reportErrorLogsNow: non-forced upload.
     */
    public void reportErrorLogsNow2() {
        reportErrorLogs(false);
    }

    public void reportErrorLogsForced() {
        reportErrorLogs(true);
    }

    public void reportErrorLogsNow() {
        reportErrorLogs(false);
    }

    /**
     * Each call builds a new single-bean upload; the ReportTask subscriber gets the store, bean
     * and attempt count for failure handling.
     */
    private static void sendLogWithRetry(LogsBean logsBean, int retryCount) {
        final String curStore = logsBean.getStore();
        Observable.just(ApiService.getInstance())
                .flatMap(apiService -> sendEventLog(logsBean, curStore, apiService))
                .subscribe((response) -> {
                }, new ReportTask(curStore, logsBean, retryCount));
    }


    /**
     * Re-merges host/IP pairs on every attempt, then uploads the bean alone under its store.
     */
    private static ObservableSource sendEventLog(LogsBean logsBean, String curStore, ApiService apiService) throws Exception {
        reportConnectLog(logsBean);
        return apiService.reportLogs(Collections.singleton(logsBean), curStore);
    }

    /**
     * Clears the in-flight flags so the logs can be taken again, and writes the error message into
     * each log.
     */
    private void markUploaded(List<LogsBean> logs, ErrorInfo error) throws Exception {
        errorLogCache.onReportSuccess(logs, error.getErrorMsg());
    }

    /**
     * Connect logs are cached for a later batch upload instead of being resent. Other stores are
     * resent while retryCount is below 3: attempts 0, 1 and 2 each trigger one resend, so at most
     * four sends in all.
     */
    private static void handleReportError(String store, LogsBean logsBean, int retryCount, ErrorInfo error) throws Exception {
        if (CLIENT_CONNECT_LOG.equals(store)) {
            getInstance().cacheErrorLog(logsBean, error.getErrorMsg());
            LogUtils.w("report error store is = > " + store);
        } else {
            if (retryCount < 3) {
                sendLogWithRetry(logsBean, retryCount + 1);
            }
        }
    }


    /**
     * Rethrows checked exceptions from markUploaded unchanged without declaring them.
     */
    static void markUploadedSafe(ReportManager manager, List logs, ErrorInfo error) {
        try {
            manager.markUploaded(logs, error);
        } catch (Throwable e) {
            throw ReportManager.<RuntimeException>sneakyThrow(e);
        }
    }

    static void handleReportErrorSafe(String store, LogsBean logsBean, int retryCount, ErrorInfo error) {
        try {
            handleReportError(store, logsBean, retryCount, error);
        } catch (Throwable e) {
            throw ReportManager.<RuntimeException>sneakyThrow(e);
        }
    }

    /**
     * The unchecked cast to T is erased, so the original Throwable is thrown as is; the method
     * never returns, and callers write throw on it only to satisfy the compiler.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private void cacheErrorLog(LogsBean logsBean, String errorMsg) {
        errorLogCache.addErrorLog(logsBean, errorMsg);
    }

    /**
     * Synchronized send with a one-way flag, so the builder is reported at most once per task,
     * however many times or threads call send.
     */
    private static class OnceReportTask implements ReportSender {
        private boolean sent = false;
        private final ReportBuilder builder;

        @Override
        public synchronized void send() {
            if (sent) return;
            sent = true;
            ReportManager.reportBuilder(builder);
        }

        private OnceReportTask(ReportBuilder builder) {
            this.builder = builder;
        }
    }

    /**
     * Shared sender used when there is nothing to report; send does nothing.
     */
    private static class NoOpReportTask implements ReportSender {

        public static final ReportSender INSTANCE = new NoOpReportTask();

        @Override
        public void send() {

        }
    }


    /**
     * In-memory list of failed connect logs mirrored to global preferences as JSON; every access
     * to the list is synchronized on the cache.
     */
    private static class ErrorLogCache {

        private final String storageKey = "key_error_log";
        private final List<LogsBean> errorLogs;

        /**
         * Stamps the error onto the bean before the locked section; the duplicate check relies on
         * LogsBean equality.
         */
        private void addErrorLog(LogsBean logsBean, String errorMsg) {
            if (logsBean == null) return;
            ReportManager.cacheConnectLog(logsBean, errorMsg, true);
            synchronized (this) {
                // 避免重复添加
                if (!errorLogs.contains(logsBean)) {
                    errorLogs.add(logsBean);
                    saveErrorLogs(errorLogs);
                }
            }
        }

        /**
         * Writes the whole list each time, replacing the previous JSON under storageKey.
         */
        private void saveErrorLogs(List<LogsBean> list) {
            PrefsUtils.putGlobalValue(storageKey, JsonUtils.toJson(list));
        }

        @NonNull
        private List<LogsBean> loadErrorLogs() {

            Type type = new TypeToken<ArrayList<LogsBean>>() {
            }.getType();
            List<LogsBean> errorLogs =
                    JsonUtils.fromJsonType((String) PrefsUtils.getGlobalValue(storageKey, ""), type);
            if (errorLogs == null) {
                return new ArrayList<>();
            }
            // only connect logs are kept across restarts
            for (Iterator<LogsBean> it = errorLogs.iterator(); it.hasNext(); ) {
                LogsBean next = it.next();
                // Null entries pass this filter and stay in the list; later loops skip them.
                if (next != null && !CLIENT_CONNECT_LOG.equals(next.getStore())) {
                    LogUtils.d("remove logbean store is = " + next.getStore());
                    it.remove();
                }
            }
            return errorLogs;
        }

        /**
         * Marks each returned bean as reporting so a concurrent call cannot take it twice; returns
         * null rather than an empty list when nothing is available.
         */
        public List<LogsBean> takeUnreportedLogs() {
            synchronized (this) {
                if (errorLogs.isEmpty()) return null;
                List<LogsBean> pending = new ArrayList<>();
                for (LogsBean logsBean : errorLogs) {
                    if (logsBean == null || logsBean.isReporting) continue;
                    logsBean.isReporting = true;
                    pending.add(logsBean);
                }
                if (pending.isEmpty()) return null;
                return pending;
            }
        }

        /**
         * Resets the in-flight flag and merges errorMsg into each log; the logs stay in the cache
         * and are not saved here.
         */
        public void onReportSuccess(List<LogsBean> logs, String errorMsg) {
            synchronized (this) {
                for (LogsBean log : logs) {
                    if (log != null) {
                        log.isReporting = false;
                        cacheConnectLog(log, errorMsg, false);
                    }
                }
            }
        }

        /**
         * Removes each given log, then persists the shorter list.
         */
        public void removeReportedLogs(List<LogsBean> logs) {
            synchronized (this) {
                for (LogsBean log : logs) {
                    errorLogs.remove(log);
                }
                saveErrorLogs(errorLogs);
            }
        }

        /**
         * Loading in the constructor means the list is populated before any other method can run.
         */
        private ErrorLogCache() {
            this.errorLogs = loadErrorLogs();
        }

    }


    /**
     * Values apply to every later fillCommonParams call; being a ConcurrentHashMap, it rejects a
     * null key or value with NullPointerException.
     */
    public static void putCommonParam(String key, String value) {
        COMMON_PARAMS.put(key, value);
    }


    /**
     * Shared by all callers, concurrent map so puts and the putAll in fillCommonParams can run on
     * different threads.
     */
    private static final Map<String, String> COMMON_PARAMS = new ConcurrentHashMap<>();

    /**
     * Plain HashMap with no lock in markReported or isReported.
     */
    private final HashMap<String, Boolean> reportedKeys = new HashMap<>();




}
