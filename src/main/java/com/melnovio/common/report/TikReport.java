/*
 * Collects analytics log entries through builder objects and sends each one through ApiClient
 * under a named store. A builder fills a parameter map with the shared user and device values from
 * fillCommonParams plus its own fields. Its build call makes it the singleton's pending builder,
 * and report then sends a snapshot of it as one log. Sends to the connect-log store that fail are
 * kept in a list persisted to shared preferences, which the constructor reloads and
 * retryFailedReports resends. The builder getters lazily create one reused instance per kind, and
 * ad builders are kept per unique id.
 */
package com.melnovio.common.report;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.tordevio.core.FobApp;
import com.tordevio.core.entity.MacInfo;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.DeviceUtils;
import com.tordevio.core.util.GsonUtils;
import com.tordevio.core.util.ScreenUtils;
import com.tordevio.core.util.SpUtils;
import com.tordevio.core.util.UuidUtils;
import com.google.gson.reflect.TypeToken;
import com.melnovio.common.api.ApiClient;
import com.melnovio.common.api.ApiConfig;
import com.melnovio.common.api.IpUtils;
import com.melnovio.common.api.error.ApiException;
import com.melnovio.common.app.AppCache;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.utils.LocaleUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 埋点系统
 */

public class TikReport {
    /**
     * Store names are set on each log and passed to reportLogs to choose where the entry goes.
     */
    static final String clientLogStore = "client_log",    // 客户端
            connectLogStore = "client_connect_log",     // 服务器连接失败日志
            adStore = "client_ad",                       // 广告日志
            adUserExpStore = "client_ad_user_exp",       // 客户端用户操作以及表现日志内容
            checkVpnStore = "client_check_vpn",     // 测活与服务器质量检查日志
            feedbackStore = "client_feedback",    // 反馈信息表
            errorLogStore = "android_error_log",   // 错误日志表（android端）
            packageStore = "client_package"
            ;

    static final String bandwidthStore = "client_bandwidth",     // 带宽统计
            testLogStore = "test-log";
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile TikReport instance;
    /**
     * Preference key under which errorLogs is kept as JSON.
     */
    private final String errorLogKey = "key_error_log";

    private PingBuilder pingBuilder;
    private ReportBuilder pendingBuilder;
    private LiveCheckBuilder liveCheckBuilder;
    private ErrorBuilder errorBuilder;
    /**
     * Keyed by the caller's unique id and filled only by getAdBuilder.
     */
    private Map<String, AdBuilder> adBuilders;
    private FeedbackBuilder feedbackBuilder;
    private ConnectBuilder connectBuilder;
    private AdClickBuilder adClickBuilder;
    private TrafficBuilder trafficBuilder;
    private PackageBuilder packageBuilder;

    /**
     * Logs whose send to the connect-log store failed, waiting for retryFailedReports.
     */
    private List<LogsBean> errorLogs;
    /**
     * Only the keys matter here: register always stores true and isRegistered checks only for
     * presence.
     */
    private HashMap<String, Boolean> registered;

    private TikReport() {
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds LogsBean
        // items rather than plain maps.
        Type type = new TypeToken<ArrayList<LogsBean>>() {
        }.getType();
        errorLogs = (List<LogsBean>) GsonUtils.fromJson((String) SpUtils.get(errorLogKey, ""), type);
        // A null parse result, meaning nothing usable was saved, starts an empty list.
        if (errorLogs == null) {
            errorLogs = new ArrayList<>();
        } else {
            Iterator<LogsBean> iterator = errorLogs.iterator();
            while (iterator.hasNext()) {
                LogsBean bean = iterator.next();
                // Null entries and connect-log entries are kept; every entry of any other store is
                // removed, and the pruned list reaches storage only on the next save or successful
                // retry.
                if (bean == null || connectLogStore.equals(bean.getStore())) continue;
                LogUtils.d("remove logbean store is = " + bean.getStore());
                iterator.remove();
            }
        }
        registered = new HashMap<>();
    }

    private LogsBean createLog(final Map<String, String> map) {
        return new ReportContent(map).getLog();
    }

    private String getRegion() {
        String region = AppCache.getInstance().getIpInfo().getCountry_code();
        // Falls back to the device locale's country when the cached IP lookup gave no code or
        // "unknown" in any letter case.
        return (TextUtils.isEmpty(region) || "unknown".equalsIgnoreCase(region)) ? LocaleUtils.getCountryCode() : region;
    }

    private boolean isValidBuilder(final ReportBuilder builder) {
        // A builder can be sent only once started and holding at least one parameter.
        return builder != null && !builder.map.isEmpty() && builder.isStart;
    }

    private void saveErrorLog(LogsBean log) {
        errorLogs.add(log);
        // The whole list is rewritten after each addition, so failed logs survive a restart.
        SpUtils.put(errorLogKey, GsonUtils.toJson(errorLogs));
    }

    public static TikReport getInstance() {
        if (instance == null) {
            synchronized (TikReport.class) {
                // The second null check inside the lock stops two threads that both saw null from
                // each creating an instance.
                if (instance == null) instance = new TikReport();
            }
        }
        return instance;
    }

    public ErrorBuilder getErrorBuilder() {
        if (errorBuilder == null) {
            errorBuilder = new ErrorBuilder();
        }
        return errorBuilder;
    }

    boolean isRegistered(final String store) {
        return registered.containsKey(store);
    }

    /**
     * Synchronized so two callers with the same id cannot each create and store a different
     * builder.
     */
    public synchronized AdBuilder getAdBuilder(String uniqueId) {
        if (adBuilders == null) {
            adBuilders = new ConcurrentHashMap<>();
        }
        AdBuilder adBuilder = adBuilders.get(uniqueId);
        if (adBuilder == null) {
            adBuilder = new AdBuilder();
            adBuilders.put(uniqueId, adBuilder);
        }
        return adBuilder;
    }

    @SuppressLint("CheckResult")
    public void retryFailedReports() {
        // Every saved log is sent under the connect-log store. The sent logs are removed from
        // memory and storage only when the call succeeds.
        if (!errorLogs.isEmpty()) {
            LogUtils.w("failAutoReport", "errorLogs size = " + errorLogs.size());
            // Sending a copy means logs added while the request is in flight stay in errorLogs,
            // since removeAll deletes only the sent ones; on failure nothing is removed.
            final List<LogsBean> sending = new ArrayList<>(errorLogs);
            ApiClient.getInstance()
                    .reportLogs(sending, connectLogStore)
                    .subscribe(r -> {
                        errorLogs.removeAll(sending);
                        // Storage is rewritten with the remaining entries, or cleared when none
                        // remain.
                        SpUtils.put(errorLogKey, errorLogs.isEmpty() ? "" : GsonUtils.toJson(errorLogs));
                    });
        }
    }

    void register(final String store) {
        registered.put(store, true);
    }

    public FeedbackBuilder getFeedbackBuilder() {
        if (feedbackBuilder == null) {
            feedbackBuilder = new FeedbackBuilder();
        }
        return feedbackBuilder;
    }

    public AdClickBuilder getAdClickBuilder() {
        if (adClickBuilder == null) {
            adClickBuilder = new AdClickBuilder();
        }
        return adClickBuilder;
    }

    public PingBuilder getPingBuilder() {
        if (pingBuilder == null) {
            pingBuilder = new PingBuilder();
        }
        return pingBuilder;
    }

    /**
     * Writes the shared user, app, device and network values into the given map, replacing any
     * earlier values under the same keys. nickName is added only when the email is non-empty, and
     * is_local_ipv6 only when a local IP is known.
     */
    public void fillCommonParams(Map<String, String> commonParams) {
        if (UserManager.getInstance()
                .isVip()) {
            commonParams.put("isVIP", "1");
        } else {
            commonParams.put("isVIP", "0");
        }

        String nickname = UserManager.getInstance()
                .getUserInfo().email;
        if (!TextUtils.isEmpty(nickname))
            commonParams.put("nickName", nickname);
        commonParams.put("userId", String.valueOf(UserManager.getInstance()
                .getUserId()));
        commonParams.put("appVersion", DeviceUtils.getVersionName(FobApp.getContext()));
        commonParams.put("device", ApiConfig.device);
        commonParams.put("model", DeviceUtils.getModel());
        commonParams.put("hardWare", DeviceUtils.getHardware());
        commonParams.put("oSBrand", DeviceUtils.getBrand());
        commonParams.put("osVersion", DeviceUtils.getOsVersion());
        commonParams.put("network", DeviceUtils.getNetworkType(FobApp.getContext()));
        commonParams.put("mac", MacInfo.getInstance().mac);
        commonParams.put("channel", DeviceUtils.getChannel());
        commonParams.put("region", getRegion());
        commonParams.put("screen", ScreenUtils.getScreenWidth(FobApp.getContext()) + "x" + ScreenUtils.getScreenHeight(FobApp.getContext()));
        commonParams.put("uuid", UuidUtils.getUuid(FobApp.getContext()));
        commonParams.put("bundleId", DeviceUtils.getPackageName());
        // Whole seconds from milliseconds: 12345678 ms becomes "12345".
        commonParams.put("__time__", String.valueOf(System.currentTimeMillis() / 1000));
        final String localIp = AppCache.getInstance().getIpInfo().getIp();
        commonParams.put("local_ip", localIp);
        if (!TextUtils.isEmpty(localIp))
            commonParams.put("is_local_ipv6", !IpUtils.isIpv6(localIp) ? "0" : "1");
    }

    @SuppressLint("CheckResult")
    public void report() {
        // Calling report with nothing pending does nothing.
        if (pendingBuilder == null) return;
        // The clone is a snapshot for the send, and the pending builder's flag is cleared at once,
        // so a second report before the next start finds it invalid and sends nothing.
        ReportBuilder copyBuilder = pendingBuilder.clone();
        pendingBuilder.isStart = false;
        if (!isValidBuilder(copyBuilder)) {
            // Invalid ping builders are dropped silently; other kinds are logged.
            if (copyBuilder instanceof PingBuilder) return;
            copyBuilder.isStart = false;
            LogUtils.i("report but builder not valid = " + copyBuilder);
            return;
        }
        copyBuilder.isStart = false;
        LogsBean log = createLog(copyBuilder.map);
        log.setStore(copyBuilder.store);
        ApiClient.getInstance()
                .reportLogs(Collections.singleton(log), copyBuilder.store)
                .subscribe(r -> {

                }, e -> {
                    // Failures for live checks are ignored; the rest go to onReportError, which
                    // keeps only connect-log entries.
                    if (copyBuilder instanceof LiveCheckBuilder)
                        return;
                    onReportError(copyBuilder, log, (ApiException) e);
                });
    }

    TikReport setPendingBuilder(ReportBuilder pendingBuilder) {
        this.pendingBuilder = pendingBuilder;
        // Returns the singleton field rather than this; both are the same object once getInstance
        // has run.
        return instance;
    }

    public void onReportError(final ReportBuilder builder, LogsBean bean,
            ApiException error) throws Exception {
        // Only connect-log failures are saved for retry; failures for any other store are dropped.
        if (connectLogStore.equals(builder.store)) {
            //上报失败，保存连接日志
            saveErrorLog(bean);
            LogUtils.w("report error store is = > " + builder.store);
        }
    }

    public TrafficBuilder getTrafficBuilder() {
        if (trafficBuilder == null) {
            trafficBuilder = new TrafficBuilder();
        }
        return trafficBuilder;
    }

    public LiveCheckBuilder getLiveCheckBuilder() {
        if (liveCheckBuilder == null) {
            liveCheckBuilder = new LiveCheckBuilder();
        }
        return liveCheckBuilder;
    }

    public ConnectBuilder getConnectBuilder() {
        if (connectBuilder == null) {
            connectBuilder = new ConnectBuilder();
        }
        return connectBuilder;
    }

    /**
     * Intended call order is start, setError, build and then report on the returned TikReport.
     */
    public static class ErrorBuilder extends ReportBuilder {

        public TikReport build() {
            // The test passes whenever isStart is set, whatever the map holds.
            if ((!map.isEmpty() && isStart) || isStart)
                return TikReport.getInstance().setPendingBuilder(this);
            // An unstarted builder is still made pending but with an empty map, so the following
            // report finds it invalid and skips it.
            map.clear();
            LogUtils.w("Error Report is not started");
            return TikReport.getInstance().setPendingBuilder(this);
        }

        public ErrorBuilder setError(String error) {
            map.put("error", error);
            return this;
        }

        public ErrorBuilder start() {
            // Clearing first drops values from the previous use, since getErrorBuilder always
            // returns the same instance.
            map.clear();
            store = errorLogStore;

            isStart = true;
            TikReport.getInstance().fillCommonParams(map);
            return this;
        }
    }

    public PackageBuilder getPackageBuilder() {
        if (packageBuilder == null) {
            packageBuilder = new PackageBuilder();
        }
        return packageBuilder;
    }
}
