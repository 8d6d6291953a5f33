/*
 * Singleton that holds the app's runtime configuration and per-user switches, backed by global
 * preferences. Remote app info comes from ApiService, is cached in memory and stored as Base64
 * JSON of its locally cached fields, so `getAppInfo` can fall back to it before the network
 * answers. Proxy-bypass package lists merge the server rule's direct list with the user's own
 * selection, which is stored under a key tied to the logged-in user id. The class also runs update
 * checks and server notifications against an activity, and keeps DNS and ping diagnostic strings
 * filled by background work. Callers obtain it through `getInstance`, whose constructor records
 * the first-seen time.
 */
package com.melnovio.common.app;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.tordevio.core.FobApp;
import com.tordevio.core.entity.ThirdAppInfo;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.DeviceInfo;
import com.tordevio.core.util.ToastUtils;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.ServerTimeUtils;
import com.tordevio.core.util.PrefsUtils;
import com.tordevio.core.util.ListUtils;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.dralarex.shadowsocks.Constants;
import com.rxjava.rxlife.RxLife;
import com.melnovio.common.BaseApp;
import com.melnovio.common.R;
import com.melnovio.common.ad.AdManager;
import com.melnovio.common.api.ApiService;
import com.melnovio.common.api.ServerConfig;
import com.melnovio.common.api.BaseUrlManager;
import com.melnovio.common.api.DnsManager;
import com.melnovio.common.api.base.BaseResponse;
import com.melnovio.common.api.entity.AppInfo;
import com.melnovio.common.app.entity.IpInfo;
import com.melnovio.common.app.entity.Notifications;
import com.melnovio.common.app.entity.RuleInfo;
import com.melnovio.common.app.entity.Update;
import com.melnovio.common.base.BaseActivity;
import com.melnovio.common.connect.ConnectManager;
import com.melnovio.common.connect.vpn.VpnManager;
import com.melnovio.common.dialog.CommonAlertDialog;
import com.melnovio.common.line.LineManager;
import com.melnovio.common.line.entity.LineInfo;
import com.melnovio.common.line.entity.LineResult;
import com.melnovio.common.line.ping.PingManager;
import com.melnovio.common.firebase.FirebaseTracker;
import com.melnovio.common.overwrite.OverwriteHelper;
import com.melnovio.common.report.LogUploader;
import com.melnovio.common.utils.SafePreferences;
import com.melnovio.common.utils.DialogUtils;
import com.tordevio.core.util.DateTimeUtils;
import com.melnovio.common.utils.ThirdAppQuery;
import app.executor.ExecutorUtils;
import error.ErrorInfo;
import account.SessionManager;
import cache.LocalCached;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import java.lang.annotation.Annotation;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;

/**
 * All preference keys below are plain strings; several are combined with the current user id from
 * `getConfigIndex`, so each account keeps its own values on the same device.
 */
public class AppSettings {

    /**
     * Holds the Base64 JSON written by `saveLocalAppInfo`.
     */
    private static final String appLocalKey = "KEY_APP_LOCAL";
    private static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000L;
    /**
     * Stored next to the cached app info; `loadLocalAppInfo` ignores any cache whose stored
     * version differs from `CURRENT_INFO_VERSION`, so raising this constant discards older caches.
     */
    private static final String appLocalInfoVersionKey = "KEY_APP_LOCAL_INFO_VERSION";
    public static final int CURRENT_INFO_VERSION = 1;
    /**
     * Volatile so the double-checked locking in `getInstance` and `getSharedAppInfo` sees a fully
     * built instance.
     */
    private static volatile AppSettings instance;
    private final String privacyDialogKey = "isShowPrivacyDialog";
    /**
     * Suffixed with the user id: for user 42 the stored key is "KEY_KILL_SWITCH42". The
     * test-server, test-trojan and UDP keys work the same way.
     */
    private final String killSwitchKey = "KEY_KILL_SWITCH";
    private final String udpRelayKey = "KEY_UDP_RELAY";
    private final String useTestTrojanKey = "KEY_USE_TEST_TROJAN";
    private final String useTestServerKey = "KEY_USE_TEST_SERVER";
    private final String showAdKey = "KEY_SHOW_AD";
    private final String selectLanguageKey = "KEY_SELECT_LANGUAGE";
    /**
     * Prefixed with the user id: for user 42 the stored key is "42KEY_DIS_PROXY_APP". Both
     * proxy-app keys follow this order too.
     */
    private final String disProxyAppKey = "KEY_DIS_PROXY_APP";
    private final String proxyAppEnableKey = "KEY_PROXY_APP_ENABLE";
    private final String proxyAppAllKey = "KEY_PROXY_APP_ALL";
    private final String lastUpdateShowKey = "LAST_UPDATE_SHOW";
    private final String guideShowKey = "IS_GUIDE_SHOW";
    private final String launchShowAdKey = "IS_LAUNCH_SHOW_AD";
    /**
     * Holds the elapsed time of first launch; a stored value of 0 or less means none has been
     * recorded yet.
     */
    private final String installMillisKey = "KEY_INSTALL_MILLIS";
    /**
     * Written by `cacheAppInfo` on the network thread and read from any thread by `getAppInfo`,
     * hence volatile.
     */
    private volatile AppInfo remoteAppInfo;
    /**
     * Built lazily from preferences inside `getAppInfo` under a lock on this instance; it is used
     * only while `remoteAppInfo` is null.
     */
    private AppInfo localAppInfo;
    private boolean sessionFlag = false;
    private boolean newUser;
    private List<InetAddress> dnsAddresses;
    private boolean defaultEnabled = true;
    private IpInfo ipInfo;
    private RuleInfo ruleInfo;
    private boolean enabled = true;
    /**
     * Starts at the library's default port and only changes through `addLocalPort`; it is not
     * persisted, so a new process starts from the default again.
     */
    private int localPort = Constants.Default.LOCAL_PORT;
    /**
     * Empty until `refreshDnsResult` has run on the executor.
     */
    private String dnsResult = "";
    /**
     * Set only after a config parses and is not explicitly disabled; failed or disabled reads are
     * not cached, so they are retried on the next call.
     */
    private ServerConfig cachedConfig;
    private boolean connectedFlag = false;
    private boolean packageFlag = false;
    private String pingResult = "";
    private volatile boolean inBackground;

    private AppSettings() {
        // Records the install time on first creation if none is stored; the returned value is not
        // needed here.
        getInstallMillis(ServerTimeUtils.getErrorRangeElapsed());
    }

    /**
     * Runs `ignoreCallback` and rethrows whatever it throws without a checked-exception
     * declaration; `throw sneakyThrow(t)` lets the compiler treat the call as ending the method.
     */
    public static void runUnchecked(ErrorInfo errorInfo) {
        try {
            ignoreCallback(errorInfo);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Success callback for the subscription made in `subscribeAppInfo`; the caching itself has
     * already happened in `cacheAppInfo` inside the stream.
     */
    private static void onAppInfoLoaded(com.melnovio.common.api.entity.AppInfo appInfo) throws Exception {
    }

    /**
     * Used in `flatMap` after each network fetch: the result becomes the in-memory remote info, is
     * stored to preferences, and is passed on unchanged to subscribers.
     */
    private ObservableSource<AppInfo> cacheAppInfo(AppInfo entity) throws Exception {
        remoteAppInfo = entity;
        saveLocalAppInfo(entity);
        return Observable.just(entity);
    }

    private static void onAppInfoRefreshed(com.melnovio.common.api.entity.AppInfo appInfo) throws Exception {
    }

    /**
     * Error consumer that swallows failures from the app-info and rule-info requests, so a failed
     * request leaves the previous values in place.
     */
    private static void ignoreError(Throwable throwable) throws Exception {
    }

    private static void ignoreCallback(ErrorInfo errorInfo) throws Exception {
    }

    /**
     * Rule info is used by every proxy-app method; until this runs, `ruleInfo` is null and only
     * the user's own selection counts.
     */
    private void setRuleInfo(RuleInfo ruleInfo) throws Exception {
        this.ruleInfo = ruleInfo;
    }

    /**
     * Builds a text such as "host / result: addr1, addr2, " for diagnostics, with a trailing
     * separator after each address; null entries are skipped and an empty lookup gives "host /
     * result: empty".
     */
    private void refreshDnsResult() {
        StringBuilder resultBuilder = new StringBuilder();
        try {
            // An unparsable base URL is turned into an `UnknownHostException`, so it ends up in
            // `dnsResult` through the same catch as a failed lookup, and the host part is then
            // missing.
            HttpUrl httpUrl = HttpUrl.parse(BaseUrlManager.getBaseUrl());
            if (httpUrl == null) {
                throw new UnknownHostException(BaseUrlManager.getBaseUrl());
            }
            String host = httpUrl.host();
            resultBuilder.append(host);
            resultBuilder.append(" / result: ");

            LogUtils.i(String.format("get host = > %s dns", host));
            List<InetAddress> addresses = DnsManager.getInstance().lookup(host);
            if (ListUtils.isNotEmpty(addresses)) {
                for (InetAddress address : addresses) {
                    if (address != null) {
                        resultBuilder.append(address.getHostAddress());
                        resultBuilder.append(", ");
                    }
                }
            } else {
                resultBuilder.append("empty");
            }
        } catch (UnknownHostException e) {
            LogUtils.w(String.format("UnknownHostException e => %s", e));
            resultBuilder.append(e.toString());
        }
        // Assigned once at the end, so readers see either the old text or the complete new one,
        // never a partial build.
        dnsResult = resultBuilder.toString();
    }

    private void onIpInfoChanged(IpInfo ipInfo) {
    }

    /**
     * On the "google" channel this opens the store listing; any other channel opens the official
     * website URL from the current app info.
     */
    private void openWebsiteOrGooglePlay(Context context, MaterialDialog dialog, DialogAction dialogAction) {
        String channel = DeviceInfo.getChannel();
        if ("google".equals(channel)) {
            openGooglePlay(context);
        } else {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getAppInfo().offical_website_url)));
        }
    }

    private void openWebsiteOrStore(Context context, MaterialDialog dialog, DialogAction dialogAction) {
        String channel = DeviceInfo.getChannel();
        if ("google".equals(channel)) {
            openGooglePlay(context);
        } else {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getAppInfo().offical_website_url)));
        }
    }

    /**
     * True when more than a day has passed since the optional update dialog was last shown in
     * silent mode; with nothing stored, the stored time is 0 and the check passes.
     */
    private boolean shouldShowUpdate() {
        long lastUpdateShowTime = PrefsUtils.getGlobalValue(lastUpdateShowKey, 0L);
        return ServerTimeUtils.currentTimeMillis() - lastUpdateShowTime > ONE_DAY_MILLIS;
    }

    /**
     * Stores the user's selected package list as a JSON string under the user-prefixed key, so
     * switching accounts switches selections.
     */
    private void saveDisProxyApps(String json) {
        PrefsUtils.putGlobalValue(getConfigIndex() + disProxyAppKey, json);
    }

    private String loadDisProxyApps() {
        return PrefsUtils.getGlobalValue(getConfigIndex() + disProxyAppKey, "");
    }

    private Observable<com.melnovio.common.api.entity.AppInfo> loadAppInfo() {
        return ApiService.getInstance().getAppStaticData()
                .flatMap(this::cacheAppInfo);
    }

    /**
     * Copies only five fields from the stored JSON onto `appInfo`; every other field keeps its
     * `AppInfo` default. A missing cache or a version mismatch leaves `appInfo` untouched.
     */
    private void loadLocalAppInfo(AppInfo appInfo) {
        try {
            String json = SafePreferences.getObject(appLocalKey, "");
            if (TextUtils.isEmpty(json)) {
                return;
            }
            // Stored as an int by `saveLocalAppInfo`; the default 0 never equals
            // `CURRENT_INFO_VERSION` (1), so a cache without a version is treated as absent.
            int version = SafePreferences.getObject(appLocalInfoVersionKey, 0);
            if (version != CURRENT_INFO_VERSION) {
                return;
            }

            // Reverses `saveLocalAppInfo`: Base64 text back to UTF-8 JSON. A decode or parse
            // failure, or a null result, lands in the catch before any field is assigned.
            byte[] gsonBytes = Base64.decode(json.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
            String jsonStr = new String(gsonBytes, StandardCharsets.UTF_8);
            AppInfo localInfo = JsonUtils.fromJsonString(jsonStr, com.melnovio.common.api.entity.AppInfo.class);
            appInfo.trojan_manually_doh = localInfo.trojan_manually_doh;
            appInfo.clash_dns_via_proxy = localInfo.clash_dns_via_proxy;
            appInfo.experiment_always_conn_multi = localInfo.experiment_always_conn_multi;
            appInfo.experiment_clash_for_single = localInfo.experiment_clash_for_single;
            appInfo.request_multi_count = localInfo.request_multi_count;
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void saveLocalAppInfo(AppInfo appInfo) {
        try {
            Gson gson = new GsonBuilder()
                    .addSerializationExclusionStrategy(new AnnotationExclusionStrategy(LocalCached.class))
                    .create();
            String gsonStr = gson.toJson(appInfo);
            byte[] gsonBytes = gsonStr.getBytes(StandardCharsets.UTF_8);
            byte[] encodeBytes = Base64.encode(gsonBytes, Base64.DEFAULT);
            String encodeStr = new String(encodeBytes, StandardCharsets.UTF_8);
            PrefsUtils.putGlobalValue(appLocalKey, encodeStr);
            // Written after the payload so the version always describes the data just stored.
            PrefsUtils.putGlobalValue(appLocalInfoVersionKey, CURRENT_INFO_VERSION);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Handles each notification by type: "user_message" shows a single-button dialog, "upload_log"
     * uploads logs, and any other type is ignored. In both handled cases the notification is
     * marked read only after the user confirms or the upload reports back.
     */
    @SuppressLint("CheckResult")
    private void showNotifications(AppCompatActivity activity, List<Notifications.NotificationInfo> notifications) {
        if (ListUtils.isNotEmpty(notifications)) {
            for (Notifications.NotificationInfo notification : notifications) {
                LogUtils.i(String.format("TikApp show NotifyDialog notify = > %s", notification));
                if ("user_message".equals(notification.type)) {
                    new CommonAlertDialog.Builder(activity)
                            .setSingleMode()
                            .setTitle(notification.title)
                            .setContent(notification.content)
                            .setSingleButton((dialog, which) -> onNotificationConfirmed(notification, dialog, which))
                            .create()
                            .show();
                } else if ("upload_log".equals(notification.type)) {
                    // The upload runs with the "server" tag; marking read happens in
                    // `onUploadLogDone`, so a failed upload leaves the notification unread for a
                    // later check.
                    LogUploader.getInstance().upload("server").subscribe(response -> onUploadLogDone(notification, response));
                }
            }
        }
    }

    /**
     * The read-mark request is fired and forgotten; its result and errors are not observed.
     */
    private static void onUploadLogDone(Notifications.NotificationInfo notification, BaseResponse baseResponse) throws Exception {
        ApiService.getInstance().markNotificationRead(notification.id).subscribe();
    }

    private static void onNotificationConfirmed(Notifications.NotificationInfo notification, DialogInterface dialog, int which) {
        dialog.dismiss();
        ApiService.getInstance().markNotificationRead(notification.id).subscribe();
    }

    /**
     * Pings the API base host as a pseudo line with id -100, then reads back that line's result
     * from `LineManager` under the same id to fill `pingResult`.
     */
    private void pingTikHost() {
        LineInfo host = new LineInfo(-100, "Tik Host");
        host.https_host = BaseUrlManager.getBaseUrl();
        PingManager.getInstance().startPingLine(host, new PingManager.GroupFinishListener() {
            @Override
            public void onFinish() {
                // Must use the same id as the `LineInfo` above; with no result for that id,
                // `pingResult` keeps its previous text.
                LineResult result = LineManager.getInstance().getLineResult(-100);
                if (result != null) {
                    pingResult = result.toString();
                }
                LogUtils.i("ping host result : " + result);
            }
        });
    }

    /**
     * Returns the stored first-launch time, or stores and returns `currentElapsedTime` when none
     * is recorded. The first call therefore fixes the value for later `getUsageDays` calls.
     */
    private long getInstallMillis(long currentElapsedTime) {
        long installMillis = PrefsUtils.getGlobalValue(installMillisKey, 0L);
        if (installMillis <= 0) {
            installMillis = currentElapsedTime;
            PrefsUtils.putGlobalValue(installMillisKey, installMillis);
        }
        return installMillis;
    }

    /**
     * Mapping function for `getThirdAppsObservable`; the emitted value only triggers a sorted
     * load.
     */
    private List<ThirdAppInfo> loadThirdApps(Boolean aBoolean) throws Exception {
        return loadThirdAppInfos(true);
    }

    private void handleNotifications(AppCompatActivity activity, Notifications notifications) throws Exception {
        showNotifications(activity, notifications.notifications);
    }

    /**
     * Decides between force dialog, optional dialog, "newest version" toast or nothing, based on
     * the installed version code and the `silent` flag.
     */
    private void handleUpdate(boolean silent, BaseActivity activity, Update update) throws Exception {
        if (update == null) {
            return;
        }
        Update.UpdateInfo updateInfo = update.update_info;
        int versionCode = DeviceInfo.getVersionCode(FobApp.getAppContext());
        // Example: installed code 10 and server version 12 means an update exists; a null
        // `update_info` or an equal or higher installed code goes to the up-to-date branch.
        if (updateInfo != null && versionCode < updateInfo.version) {
            // A forced update always shows. A manual check (`silent` false) always shows. A silent
            // check shows only when `shouldShowUpdate` says a day has passed.
            if (updateInfo.force_upgrade || !silent || shouldShowUpdate()) {
                if (updateInfo.force_upgrade) {
                    showForceUpdate(activity, updateInfo.whatsnew);
                } else {
                    // Only silent displays are recorded, so manual checks do not delay the next
                    // automatic reminder.
                    if (silent) {
                        PrefsUtils.putGlobalValue(lastUpdateShowKey, System.currentTimeMillis());
                    }
                    showOptionalUpdate(activity, updateInfo.whatsnew);
                }
            }
        } else if (!silent) {
            // Shown only on a manual check with no newer version; silent checks stay quiet in that
            // case.
            ToastUtils.showToast(activity, activity.getResources().getString(R.string.newest_version));
        }
    }

    /**
     * The forced dialog offers only "Ok", which leads to the store or the website.
     */
    private void showForceUpdate(Context context, String whatsNew) {
        DialogUtils.showOptionDialog(context, "Update", whatsNew, true, true, "Ok", (dialog, dialogAction) -> openWebsiteOrGooglePlay(context, dialog, dialogAction));
    }

    /**
     * "Ok" opens the store or the website and "Cancel" just dismisses; nothing is recorded on
     * cancel.
     */
    private void showOptionalUpdate(Context context, String whatsNew) {
        DialogUtils.showConfirmDialog(context, "Update", whatsNew, "Ok", "Cancel",
                (dialog, dialogAction) -> openWebsiteOrStore(context, dialog, dialogAction),
                (dialog, dialogAction) -> dismissDialog(dialog, dialogAction));
    }

    private static void dismissDialog(MaterialDialog dialog, DialogAction dialogAction) {
        dialog.dismiss();
    }

    /**
     * Reads the installed package list and filters it through `getThirdApps`; if the query returns
     * nothing, `getThirdApps` falls back to its own app query.
     */
    private List<ThirdAppInfo> loadThirdAppInfos(boolean sort) {
        Context context = FobApp.getAppContext();
        List<PackageInfo> packageInfos = ThirdAppQuery.getInstalledPackages(context);
        return getThirdApps(packageInfos, sort);
    }

    /**
     * Returns the user's saved package selection whether or not the feature is switched on; empty,
     * null or unparsable JSON all yield a new empty mutable set.
     */
    @NonNull
    public Set<String> loadProxyApps() {
        String appsJson = loadDisProxyApps();
        if (TextUtils.isEmpty(appsJson)) {
            return new HashSet<>();
        }
        try {
            Set<String> proxyApps = JsonUtils.fromJsonType(appsJson, new TypeToken<HashSet<String>>() {
            }.getType());
            return proxyApps == null ? new HashSet<>() : proxyApps;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return new HashSet<>();
    }

    /**
     * Union of the rule's direct packages and the user's selection (the latter only when enabled);
     * the set removes duplicates between the two.
     */
    @NonNull
    private Set<String> collectProxyApps() {
        Set<String> disProxyApps = new HashSet<>();
        if (ruleInfo != null && ruleInfo.getApp() != null) {
            List<String> direct = ruleInfo.getApp().getDirect();
            if (ListUtils.isNotEmpty(direct)) {
                disProxyApps.addAll(direct);
            }
        }
        Set<String> proxySet = getProxyAppSet();
        if (!proxySet.isEmpty()) {
            disProxyApps.addAll(proxySet);
        }
        return disProxyApps;
    }

    /**
     * Removes rule-listed direct packages from the app list so they cannot be chosen. For each
     * direct entry only the first matching app is removed, because of the `break`.
     */
    private List<ThirdAppInfo> getThirdApps(List<PackageInfo> packageInfos, boolean sort) {
        final Context context = FobApp.getAppContext();
        List<ThirdAppInfo> thirdAppInfos;
        // A null or empty package list falls back to a full query rather than returning nothing.
        if (packageInfos == null || packageInfos.isEmpty()) {
            thirdAppInfos = ThirdAppQuery.getThirdApps(context, sort);
        } else {
            thirdAppInfos = ThirdAppQuery.getThirdAppsFromPackages(context, packageInfos, sort);
        }
        if (ruleInfo != null && ruleInfo.getApp() != null) {
            List<String> direct = ruleInfo.getApp().getDirect();
            if (ListUtils.isNotEmpty(direct)) {
                for (String directApp : direct) {
                    // Index-based loop so removal can happen in place; the `break` right after
                    // `remove` keeps the shifted indices from being skipped.
                    for (int i = 0; i < thirdAppInfos.size(); i++) {
                        if (directApp.equals(thirdAppInfos.get(i).getPackageName())) {
                            thirdAppInfos.remove(i);
                            break;
                        }
                    }
                }
            }
        }
        return thirdAppInfos;
    }

    /**
     * Does not create the singleton: before `getInstance` has run it returns a fresh default
     * `AppInfo` on every call.
     */
    public static AppInfo getSharedAppInfo() {
        if (instance == null) {
            synchronized (AppSettings.class) {
                if (instance == null) {
                    return new AppInfo();
                }
            }
        }
        return instance.getAppInfo();
    }

    /**
     * Double-checked locking on the class; the volatile `instance` ensures other threads see the
     * constructed object.
     */
    public static AppSettings getInstance() {
        if (instance == null) {
            synchronized (AppSettings.class) {
                if (instance == null) {
                    instance = new AppSettings();
                }
            }
        }
        return instance;
    }

    public void onLocalPortChanged(int port) {

    }

    public void onLanguageChanged(String language) {

    }

    @SuppressLint("CheckResult")
    public void onStart() {
    }

    public int getKillSwitchCheckTimes() {
        return getAppInfo().kill_switch_check_times;
    }

    public void onRetryConfig(int totalTimes, int oldTime, int retryTimes) {
    }

    /**
     * Reads the bundled config text once and keeps it only when `enabled` is not explicitly false;
     * a null `enabled` counts as enabled.
     */
    public ServerConfig getCachedConfig() {
        if (cachedConfig != null) {
            return cachedConfig;
        }
        try {
            String configJson = BaseApp.readConfigText();
            if (TextUtils.isEmpty(configJson)) {
                return null;
            }
            ServerConfig serverConfig = JsonUtils.fromJsonString(configJson, com.melnovio.common.api.ServerConfig.class);
            if (serverConfig != null && !Boolean.FALSE.equals(serverConfig.enabled)) {
                cachedConfig = serverConfig;
                return serverConfig;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isAvailable() {
        return true;
    }

    /**
     * Stores the IP info, then schedules a DNS refresh on the executor.
     */
    @Deprecated
    public void applyIpInfo(IpInfo ipInfo) {
        setIpInfo(ipInfo);
        refreshDnsAsync();
    }

    /**
     * Does nothing when no account is logged in. The request is bound to the activity's lifecycle
     * and delivered on the main thread, which the dialogs need.
     */
    public void checkNotifications(AppCompatActivity activity) {
        if (!SessionManager.getInstance().isAccountLogin()) {
            return;
        }
        ApiService.getInstance().getNotifications()
                .as(RxLife.asOnMain(activity))
                .subscribe(response -> handleNotifications(activity, response));
    }

    public void saveLanguage(String language) {
        PrefsUtils.putGlobalValue(selectLanguageKey, language);
    }

    public String getLanguage() {
        return PrefsUtils.getGlobalValue(selectLanguageKey, DeviceInfo.getLanguage2());
    }

    /**
     * Loads and sorts installed apps on an IO thread; subscribers receive the list on that thread
     * unless they switch.
     */
    public Observable<List<ThirdAppInfo>> getThirdAppsObservable() {
        return Observable.just(true).subscribeOn(Schedulers.io()).
                observeOn(Schedulers.io()).map(this::loadThirdApps);
    }

    /**
     * Returns the cached remote info without a request when available; otherwise the request also
     * caches the result through `cacheAppInfo`.
     */
    public Observable<com.melnovio.common.api.entity.AppInfo> getAppInfoObservable() {
        if (remoteAppInfo != null) {
            return Observable.just(remoteAppInfo);
        }
        return loadAppInfo();
    }

    public void onPingChanged(int ping) {

    }

    /**
     * Adds both subscriptions to the caller's container, so disposing it cancels them. Errors are
     * swallowed; the rule request has no explicit scheduler here.
     */
    public void subscribeAppInfo(CompositeDisposable disposable) {
        Consumer<Throwable> onError = AppSettings::ignoreError;
        disposable.add(loadAppInfo()
                .subscribeOn(Schedulers.io())
                .subscribe(AppSettings::onAppInfoLoaded, onError));
        disposable.add(ApiService.getInstance().getRuleInfo()
                .subscribe(this::setRuleInfo, onError));
    }

    /**
     * The tracker refresh runs every time, while the network fetch runs only while no remote info
     * has been loaded.
     */
    public void refreshAppInfo() {
        FirebaseTracker.getInstance().refresh();
        if (remoteAppInfo != null) {
            return;
        }
        getAppInfoObservable()
                .compose(OverwriteHelper.getTransformer())
                .subscribe(AppSettings::onAppInfoRefreshed, Throwable::printStackTrace);
    }

    /**
     * For a new user, and only when a reward ad can show, the connection service is marked
     * started; a remote failure there is printed and ignored.
     */
    public void setNewUser(boolean newUser) {
        this.newUser = newUser;
        if (newUser && AdManager.getInstance().isRewardAdCanShow()) {
            try {
                ConnectManager.getInstance().getServiceBinder().setStarted(true);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // Each call with `true` overwrites the stored date, formatted as "yyyy-MM-dd".
        if (this.newUser) {
            PrefsUtils.putGlobalValue("key_new_user_time",
                    DateTimeUtils.formatNow("yyyy-MM-dd"));

        }
    }

    public void setInBackground(boolean inBackground) {
        this.inBackground = inBackground;
    }

    public boolean isOldUser() {
        return !newUser;
    }

    public boolean isGuideShown() {
        return PrefsUtils.getGlobalValue(guideShowKey, false);
    }

    public void saveGuideShown() {
        PrefsUtils.putGlobalValue(guideShowKey, true);
    }

    public boolean isLaunchShowAd() {
        return PrefsUtils.getGlobalValue(launchShowAdKey, false);
    }

    public void setLaunchShowAd(boolean launchShowAd) {
        PrefsUtils.putGlobalValue(launchShowAdKey, launchShowAd);
    }

    /**
     * Counts days from first launch, starting at 1: right after install the difference is 0 days,
     * giving 1; after 36 hours `toDays` gives 1, giving 2.
     */
    public int getUsageDays() {
        long installMillis = getInstallMillis(ServerTimeUtils.getErrorRangeElapsed());
        long now = ServerTimeUtils.getErrorRangeElapsed();
        long usedDays = TimeUnit.MILLISECONDS.toDays(now - installMillis);
        return (int) usedDays + 1;
    }

    /**
     * Test-server and test-trojan flags are per user and default to false.
     */
    public boolean isUseTestServer() {
        return PrefsUtils.getGlobalValue(useTestServerKey + getConfigIndex(), false);
    }

    public void setUseTestServer(boolean useTestServer) {
        PrefsUtils.putGlobalValue(useTestServerKey + getConfigIndex(), useTestServer);
    }

    public boolean isUseTestTrojan() {
        return PrefsUtils.getGlobalValue(useTestTrojanKey + getConfigIndex(), false);
    }

    public void setUseTestTrojan(boolean show) {
        PrefsUtils.putGlobalValue(useTestTrojanKey + getConfigIndex(), show);
    }

    public boolean isShowAd() {
        return PrefsUtils.getGlobalValue(showAdKey, true);
    }

    public void setShowAd(boolean show) {
        PrefsUtils.putGlobalValue(showAdKey, show);
    }

    public boolean isKillSwitchOn() {
        return PrefsUtils.getGlobalValue(killSwitchKey + getConfigIndex(), false);
    }

    public void setKillSwitch(boolean enable) {
        PrefsUtils.putGlobalValue(killSwitchKey + getConfigIndex(), enable);
    }

    /**
     * Off by default; while off, `getProxyAppSet` ignores the saved selection.
     */
    public Boolean isProxyAppEnabled() {
        return PrefsUtils.getGlobalValue(getConfigIndex() + proxyAppEnableKey, false);
    }

    public void setProxyAppEnable(boolean enable) {
        PrefsUtils.putGlobalValue(getConfigIndex() + proxyAppEnableKey, enable);
    }

    public Boolean isProxyAppAll() {
        return PrefsUtils.getGlobalValue(getConfigIndex() + proxyAppAllKey, true);
    }

    public void setProxyAppAll(boolean enable) {
        PrefsUtils.putGlobalValue(getConfigIndex() + proxyAppAllKey, enable);
    }

    /**
     * The user id separates per-account preference keys; it is added as a suffix for some keys and
     * a prefix for others, so both forms must stay as they are to keep reading existing values.
     */
    private int getConfigIndex() {
        return SessionManager.getInstance().getUserId();
    }

    /**
     * Until the user sets it, the server's `is_ss_udp_relay` value from the current app info is
     * the default.
     */
    public boolean isUdpRelay() {
        return PrefsUtils.getGlobalValue(udpRelayKey + getConfigIndex(), getAppInfo().is_ss_udp_relay);
    }

    public void setUdpRelay(boolean udpRelay) {
        PrefsUtils.putGlobalValue(udpRelayKey + getConfigIndex(), udpRelay);
    }

    public void markPrivacyDialogShown() {
        PrefsUtils.putGlobalValue(privacyDialogKey, true);
    }

    /**
     * Tries the store app for this package, then a browser store page, then a toast;
     * `ActivityNotFoundException` also ends in the toast.
     */
    public void openGooglePlay(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String packageName = context.getPackageName();
            intent.setData(Uri.parse("market://details?id=" + packageName));
            intent.setPackage("com.android.vending");
            // Resolving first avoids a launch with no handler on devices without the store app.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            } else {
                Intent webIntent = new Intent(Intent.ACTION_VIEW);
                webIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                if (webIntent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(webIntent);
                } else {
                    ToastUtils.showToast(context, R.string.update_message_google, 1);
                }
            }
        } catch (ActivityNotFoundException e) {
            // Uses the application context here.
            ToastUtils.showToast(context.getApplicationContext(), R.string.update_message_google, 1);
        }
    }

    public void setIpInfo(IpInfo ipInfo) {
        this.ipInfo = ipInfo;
        onIpInfoChanged(ipInfo);
    }

    /**
     * Runs the blocking DNS lookup on the executor; read the text later with `getDnsResult`.
     */
    public void refreshDnsAsync() {
        ExecutorUtils.post(this::refreshDnsResult);
    }

    public String getDnsResult() {
        return dnsResult.toString();
    }

    /**
     * A missing value yields a new empty `IpInfo` each call; it is not stored.
     */
    public IpInfo getIpInfo() {
        return ipInfo != null ? ipInfo : new IpInfo();
    }

    /**
     * Bound to the activity's lifecycle on the main thread; `silent` is passed to the request and
     * also drives the dialog rules in `handleUpdate`.
     */
    public void checkAppUpdate(BaseActivity activity, boolean silent) {
        ApiService.getInstance().getUpdateInfo(silent)
                .as(RxLife.asOnMain(activity))
                .subscribe(update -> handleUpdate(silent, activity, update), new RxObserver());
    }

    /**
     * Bumps the in-memory port by one each call; nothing keeps it within a port range.
     */
    public void addLocalPort() {
        localPort++;
        LogUtils.i("addLocalPort port => " + localPort);
    }

    public int getLocalPort() {
        LogUtils.i("getLocalPort port => " + localPort);
        return localPort;
    }

    /**
     * Reads the port from the VPN manager's current state instead of the in-memory counter.
     */
    public int getVpnLocalPort() {
        int port = VpnManager.getInstance().getState().getLocalPort();
        LogUtils.i("getLocalPort port => " + port);
        return port;
    }

    public void onStatusChanged(int status) {

    }

    public void onSystemError() {
    }

    public boolean isConnected() {
        return connectedFlag;
    }

    public void setConnected(boolean connectedFlag) {
        this.connectedFlag = connectedFlag;
    }

    public boolean isPackageFlag() {
        return packageFlag;
    }

    public void setPackageFlag(boolean packageFlag) {
        this.packageFlag = packageFlag;
    }

    public String getPingResult() {
        return pingResult;
    }

    public boolean isSessionFlag() {
        return sessionFlag;
    }

    public void setSessionFlag(boolean sessionFlag) {
        this.sessionFlag = sessionFlag;
    }

    /**
     * Order: remote info if fetched, otherwise the preference-backed local copy, built once under
     * a lock. After the remote info arrives, the local copy is no longer returned.
     */
    @NonNull
    public AppInfo getAppInfo() {
        if (remoteAppInfo != null) {
            return remoteAppInfo;
        }
        if (localAppInfo != null) {
            return localAppInfo;
        }
        synchronized (this) {
            if (localAppInfo != null) {
                return localAppInfo;
            }
            AppInfo localApp = new AppInfo();
            loadLocalAppInfo(localApp);
            localAppInfo = localApp;
            return localApp;
        }
    }

    /**
     * Copies the merged set into a new list; order follows the set's iteration order.
     */
    public List<String> getProxyAppList() {
        return new ArrayList<>(collectProxyApps());
    }

    public void setProxyApps(Set<String> disProxyApps) {
        saveDisProxyApps(JsonUtils.toJson(disProxyApps));
    }

    /**
     * Rule entries come first in rule order, then the user's selection, each followed by a comma.
     * Duplicates are kept: direct [a, b] plus selection {b} gives "a,b,b,".
     */
    public String getProxyAppsString() {
        StringBuilder apps = new StringBuilder();
        if (ruleInfo != null && ruleInfo.getApp() != null) {
            List<String> direct = ruleInfo.getApp().getDirect();
            if (ListUtils.isNotEmpty(direct)) {
                for (String app : direct) {
                    apps.append(app);
                    apps.append(",");
                }
            }
        }
        Set<String> proxyAppSet = getProxyAppSet();
        if (!proxyAppSet.isEmpty()) {
            for (String app : proxyAppSet) {
                apps.append(app);
                apps.append(",");
                LogUtils.i("select direct ===> " + app);
            }
        }
        return apps.toString();
    }

    /**
     * Same sources as `getProxyAppsString` but taken from the merged set, so duplicates are
     * removed and order is not fixed; the same example gives a and b once each, with a trailing
     * comma. An empty set gives "".
     */
    public String getProxyAppsCsv() {
        Set<String> disProxyApps = collectProxyApps();
        if (disProxyApps.isEmpty()) {
            return "";
        }

        StringBuilder resultBuilder = new StringBuilder();
        for (String app : disProxyApps) {
            resultBuilder.append(app);
            resultBuilder.append(",");
        }
        return resultBuilder.toString();
    }

    /**
     * When disabled, an immutable empty set is returned, so callers must not add to the result.
     */
    @NonNull
    public Set<String> getProxyAppSet() {
        return isProxyAppEnabled() ? loadProxyApps() : Collections.emptySet();
    }

    /**
     * Unsorted, and run on the calling thread.
     */
    public List<ThirdAppInfo> getThirdAppList() {
        return loadThirdAppInfos(false);
    }

    /**
     * Filters a caller-supplied package list; null or empty falls back to a full unsorted query.
     */
    public List<ThirdAppInfo> getThirdAppsFor(List<PackageInfo> packageInfos) {
        return getThirdApps(packageInfos, false);
    }

    // Serializes only fields carrying the annotation, directly or through their declaring class.
    private static class AnnotationExclusionStrategy implements ExclusionStrategy {
        /**
         * The annotation that marks what gets serialized; here always `LocalCached`.
         */
        private final Class<? extends Annotation> annotationType;

        private AnnotationExclusionStrategy(Class<? extends Annotation> annotationType) {
            this.annotationType = annotationType;
        }

        /**
         * Skips a field only when neither the field nor its declaring class carries the
         * annotation.
         */
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            return f.getDeclaringClass().getAnnotation(annotationType) == null && f.getAnnotation(annotationType) == null;
        }

        /**
         * Classes are never skipped; all filtering is done per field.
         */
        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }
}
