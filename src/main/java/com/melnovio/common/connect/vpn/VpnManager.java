/*
 * Turns a chosen region into a configured tunnel service. connect records the attempt and checks
 * whether any handler is active; if one is, it waits 800 ms. getConfigAndConnect then fetches a
 * config through ConnectFlow, and handleConfig sends a single ConnectInfo or a MultiConnectInfo to
 * a BoostServiceHandler picked by selectService. That handler is configured with a BoostInfoGroup
 * profile and passed to a VpnPreparer. The instance shares mutable state across these steps:
 * in-flight subscriptions, the pending config log, currentHost and the delegate behind getState.
 * Failures go out as VpnEvents.ErrorEvent on EventBus, and the instance also subscribes to
 * EventBus for reset and ping events.
 */
package com.melnovio.common.connect.vpn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.boost.BoostController;
import app.boost.BoostService;
import app.boost.BoostServiceHandler;
import app.executor.ExecutorUtils;
import io.reactivex.functions.Consumer;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.DisplayUtils;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.PrefsUtils;
import com.tordevio.core.util.StringUtils;
import com.tordevio.core.util.ToastUtils;
import com.dralarex.shadowsocks.gts.GtsInfo;
import com.melnovio.clash.ClashConnector;
import com.melnovio.common.R;
import com.melnovio.common.api.BaseUrlManager;
import com.melnovio.common.app.AppSettings;
import com.melnovio.common.base.BaseActivity;
import com.melnovio.common.connect.ConnectFlow;
import com.melnovio.common.connect.ConnectManager;
import com.melnovio.common.connect.ConnectResponse;
import com.melnovio.common.connect.entity.BoostInfo;
import com.melnovio.common.connect.entity.BoostInfoGroup;
import com.melnovio.common.connect.entity.ConnectInfo;
import com.melnovio.common.connect.entity.MultiConnectInfo;
import com.melnovio.common.firebase.FirebaseTracker;
import com.melnovio.common.line.LineManager;
import com.melnovio.common.line.available.GtsBypass;
import com.melnovio.common.line.entity.RegionList;
import com.melnovio.common.report.ReportManager;

import error.ErrorInfo;
import error.ErrorUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import rxhttp.RxHttpPlugins;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VpnManager {
    /**
     * volatile is needed so the double-checked locking in getInstance never hands out a partly
     * constructed instance.
     */
    private static volatile VpnManager instance;

    private static final String agreeVpnKey = "IS_AGREE_VPN";

    /**
     * Set by setActivity and cleared by unbindAndClear. It is held strongly, unlike the activity
     * passed to connect, which is only kept through a WeakReference across the delay.
     */
    private Activity activity;
    private final String tag = "TikVpn";
    /**
     * Filled once in the constructor with the clash, ss and gts handlers plus a null entry. Every
     * loop over it skips nulls.
     */
    private final List<BoostServiceHandler> services = new ArrayList<>();
    /**
     * Not final, because flushPendingDisposables swaps in a fresh list rather than clearing this
     * one.
     */
    private List<Disposable> disposables = new ArrayList<>();
    /**
     * Exposed as getState(). Its delegate is reassigned at construction and again on every
     * handleConfig, so it reflects the handler chosen for the latest config.
     */
    private final VpnServiceDelegate state = new VpnServiceDelegate();

    private RegionList.Region region;
    private final BoostServiceHandler ssService;
    private final BoostServiceHandler gtsService;
    private final BoostServiceHandler smartunService;
    private final BoostServiceHandler clashService;

    /**
     * Reset to "" at the start of each single or multi connect. It is then filled from the
     * pre-resolution server value for ss and gts, or from the resolved IP for trojan and ws.
     * getCurrentHost reads it.
     */
    public String currentHost;
    public boolean running = false;
    /**
     * The log of the config request in flight. It is cleared on success, on error and in
     * doFinally, so it is non-null only while a request is outstanding.
     */
    private ConnectFlow.ConnectLog pendingSession;
    @Deprecated
    private String lastLatency = "0";
    @Deprecated
    private String autoMode = "auto";

    /**
     * Throwables are printed and swallowed, so one failing service does not stop updateServices
     * from starting the rest.
     */
    private void initService(Application app, boolean update, BoostService service) {
        if (service != null) {
            try {
                service.start(app, update, null);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Precedence is gts, then ws, then trojan, then ss. A config matching none of them leaves the
     * proto untouched. A config flagged both gts and ws gets 3.
     */
    private BoostInfo setProtoFromConfig(BoostInfo info, ConnectInfo.Config config) {
        if (config.isGts()) {
            info.setProfileProto(3);
        } else if (config.isWs()) {
            info.setProfileProto(4);
        } else if (config.isTrojan()) {
            info.setProfileProto(5);
        } else if (config.isSs()) {
            info.setProfileProto(2);
        }
        return info;
    }

    /**
     * smartun gets code 6 and returns before the config is inspected. Every other proto is mapped
     * from its config flags.
     */
    private BoostInfo setProtoFromInfo(BoostInfo info, ConnectInfo i) {
        if (i.getProto() == ConnectInfo.Proto.smartun) {
            info.setProfileProto(6);
            return info;
        }
        return setProtoFromConfig(info, i.getConfig());
    }

    /**
     * The default delegate is set before any check, so even a null or unknown response leaves
     * state pointing at a handler. A MultiConnectInfo replaces it with the jsonSupport handler
     * before the auto flag is recorded.
     */
    private <T extends ConnectResponse> void handleConfig(T config, VpnPreparer preparer) {
        state.setDelegate(selectDefaultService());
        if (config == null) {
            reportParseError("configs return null");
        } else if (config instanceof ConnectInfo) {
            ConnectManager.getInstance().setAutoFlag(state.isAuto());
            startSingleConfig((ConnectInfo) config, preparer, state.getDelegate());
        } else if (config instanceof MultiConnectInfo) {
            state.setDelegate(selectMultiService());
            ConnectManager.getInstance().setAutoFlag(state.isAuto());
            startMultiConfig((MultiConnectInfo) config, preparer, state.getDelegate());
        } else {
            reportParseError("unknown type " + config.getClass());
        }
    }

    /**
     * For a single config, either retries through the default region, or configures the service
     * now, or configures it once a host lookup completes.
     */
    private void startSingleConfig(ConnectInfo info, VpnPreparer preparer, BoostServiceHandler service) {
        LogUtils.i("startConfig info => " + info);

        // A config with no proto triggers a fresh connectRegion on the default region.
        // buildCallback routes that result back into handleConfig, and the subscription is kept in
        // disposables so disconnect can cancel it.
        if (ConnectFlow.hasNoProtoConfig(info)) {
            disposables.add(
                    ConnectFlow.connectRegion(LineManager.getInstance().getDefaultRegion(), true)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(buildCallback(preparer), new StatusConsumer(this)));
            return;
        }
        // A user who is not yet an old user gets a State error event, and nothing is configured.
        if (!AppSettings.getInstance().isOldUser()) {
            reportStateError("App is not Foreground before connect");
            return;
        }

        // Cleared before any lookup, so a value from a previous connection is never reported for
        // this one.
        currentHost = "";
        ReportManager.getInstance().getAdTracker()
                .setLineInfo(LineManager.getInstance().findLineById(info.lineID))
                .setConnectMode(getProtoNameForInfo(info, service))
                .reportManualRetry(ConnectFlow.getRetryCount());

        // ss and gts with a host wait for resolution. configure and prepare then run inside the
        // callback, which comes from the executor that resolveHostAsync posts to.
        if ((info.isSs() || info.isGts()) && !StringUtils.isEmpty(info.config.host)) {
            resolveHostAsync(info.config.host, ip -> connectWithResolvedIp(service, info, preparer, ip));
        } else {
            // For trojan and ws the lookup only feeds currentHost. The service is configured right
            // away without waiting for it, and an address that is already IPv4 skips the lookup.
            if (info.isTrojan()) {
                if (!isValidIp(info.config.trojanConf.server)) {
                    resolveHostAsync(info.config.trojanConf.server, this::setHostFromTrojan);
                }
            }

            if (info.isWs()) {
                if (!isValidIp(info.config.sswConf.server)) {
                    resolveHostAsync(info.config.sswConf.server, this::setHostFromSsw);
                }
            }

            service.configure(info.session, buildProfile(info));
            preparer.prepare(service);
        }
    }

    /**
     * Builds one group profile from several configs. Any null or empty config aborts the whole
     * attempt with a parse error instead of connecting with the rest.
     */
    private void startMultiConfig(MultiConnectInfo info, VpnPreparer preparer, BoostServiceHandler service) {
        // validate
        List<ConnectInfo.Config> configs = info.configs;

        if (configs == null) {
            reportParseError("configs return null");
            return;
        }

        if (configs.isEmpty()) {
            reportParseError("configs return empty");
            return;
        }

        if (!AppSettings.getInstance().isOldUser()) {
            reportStateError("App is not Foreground before connect");
            return;
        }

        LogUtils.i("startConfig info => " + info.configs);

        // The group starts with the shared tags, enabled flag and per-app names from
        // createProfile. The valid configs are appended below.
        BoostInfoGroup group = createProfile();
        group.setHosts(info.hosts);
        int index = 0;
        Set<String> methodSet = new HashSet<>();
        Set<String> protoSet = new HashSet<>();

        // index is 1-based so the error names the config's position. For example, a bad first
        // entry reports "configs contains invalid 1".
        for (ConnectInfo.Config config : info.configs) {
            index++;
            if (config == null || (config.ssConf == null && config.sswConf == null && config.gtsConf == null && config.trojanConf == null)) {
                reportParseError("configs contains invalid " + index);
                return;
            }

            // getProtoName must run before getServiceConfig. For gts it may rewrite config.inJson,
            // and getServiceConfig then copies that rewritten JSON into gtsConf.gtsJson.
            String protoName = getProtoName(config, service);
            BoostInfo boostInfo = getServiceConfig(config);
            // A null BoostInfo is skipped rather than rejected, so the group can end up empty;
            // that case is caught below.
            if (boostInfo != null) {
                BoostInfo proto = setProtoFromConfig(boostInfo, config);
                group.addInfo(proto);
                methodSet.add(boostInfo.method);
                protoSet.add(protoName);
            }
        }

        if (group.getInfos().isEmpty()) {
            reportParseError("configs contains no valid");
            return;
        }

        // Both sets are sorted so the reported strings do not depend on HashSet order. For
        // example, {"trojan", "ssw"} is always reported as "[ssw, trojan]".
        Object[] protoArray = protoSet.toArray();
        Arrays.sort(protoArray);
        Object[] methodArray = methodSet.toArray();
        Arrays.sort(methodArray);

        ReportManager.getInstance().getAdTracker().setMethod(Arrays.toString(methodArray));
        currentHost = "";
        ReportManager.getInstance().getAdTracker()
                .setLineInfo(null)
                .setConnectMode(Arrays.toString(protoArray))
                .reportManualRetry(ConnectFlow.getRetryCount());

        // A group has no single info.session, so each multi connect gets a new random session id.
        service.configure(UUID.randomUUID().toString(), group);
        preparer.prepare(service);
    }

    /**
     * Releases each service in turn. An exception from one is printed, and the loop goes on to
     * release the others.
     */
    private void stopServices(Context context, List<BoostService> bindingServices) {
        for (BoostService s : bindingServices) {
            new StringBuilder().append("stopping ").append(s);
            try {
                s.isActive();
                s.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Double-checked locking: the lock is taken only while the instance is still null.
     */
    public static VpnManager getInstance() {
        if (instance == null) {
            synchronized (VpnManager.class) {
                if (instance == null) {
                    instance = new VpnManager();
                }
            }
        }
        return instance;
    }

    private VpnManager() {
        // Each connector is wrapped with a short label. The clash connector gets a callback that
        // runs resetConnection, which calls ConnectManager.disconnect2.
        ssService = VpnSessionWrapper.wrap("ss", new ShadowsocksController());
        gtsService = VpnSessionWrapper.wrap("gts", new ShadowVpnConnector());
        smartunService = null;
        clashService = VpnSessionWrapper.wrap("clash", new ClashConnector(() -> resetConnection()));
        // smartunService is null, so the list always holds exactly three usable handlers and one
        // null.
        services.addAll(Arrays.asList(clashService, ssService, gtsService, null));

        // Gives getState() a delegate before the first connect ever reaches handleConfig.
        state.setDelegate(selectDefaultService());

        try {
            EventBus.getDefault().register(this);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the service handler for the given protocol; falls back to the shadowsocks service.
     */
    private BoostServiceHandler selectService(@NonNull ConnectInfo.Proto proto, boolean jsonSupport, @Nullable ConnectInfo info) {
        // gts goes to the dedicated gts handler only when is_gts_go is off. With is_gts_go on, gts
        // falls through to the clash check below.
        if (proto == ConnectInfo.Proto.gts && !AppSettings.getSharedAppInfo().is_gts_go) {
            return gtsService != null ? gtsService : ssService;
        }

        // smartunService is always null here, so smartun resolves to ssService.
        if (proto == ConnectInfo.Proto.smartun) {
            return smartunService != null ? smartunService : ssService;
        }

        // clash is used for multi-config requests or the single-clash experiment, if the proto allows it
        if (hasClashService() && clashService != null) {
            // Clash is chosen when jsonSupport is set (multi configs) or the single-clash
            // experiment is on. In both cases the info must be absent or a secure proto, so a
            // single non-secure config still goes to ssService.
            if ((jsonSupport || ConnectFlow.isSingleClashExperiment(true))
                    && (info == null || ConnectFlow.isSecureProto(info))) {
                return clashService;
            }
        }

        return ssService;
    }

    /**
     * Null and empty collections are ignored. Each disposable is disposed in iteration order.
     */
    private void disposeAll(Collection<Disposable> list) {
        if (list != null && !list.isEmpty()) {
            for (Disposable disposable : list) {
                disposable.dispose();
            }
        }
    }

    /**
     * The stack text is wrapped in a new Exception so listeners get a Throwable like the other
     * error events.
     */
    private void showInitError(String msg, String stack) {
        ToastUtils.showToast(msg);
        VpnEvents.ErrorEvent errorEvent = new VpnEvents.ErrorEvent("Init", msg, new Exception(stack));
        EventBus.getDefault().post(errorEvent);
    }

    /**
     * Checks whether a VPN transport or a tunnel network interface is currently up.
     */
    public static boolean isVpnActive(Context context) {
        // On API 23 and above the active network's capabilities decide. Any throwable there falls
        // through to the interface scan.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                ConnectivityManager cm = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
                return caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
            } catch (Throwable t) {
                // fall back to the interface scan
            }
        }

        try {
            // Any interface that is up and whose name contains "tun", "ppp" or "pptp" counts as a
            // VPN, for example "tun0" or "ppp0".
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : interfaces) {
                if (networkInterface.isUp()) {
                    String name = networkInterface.getName();
                    if (name.contains("tun") || name.contains("ppp") || name.contains("pptp")) {
                        return true;
                    }
                }
            }
        } catch (Throwable t) {
        }

        return false;
    }

    private boolean isValidIp(String server) {
        if (StringUtils.isEmpty(server)) {
            return false;
        }
        int dotPos = 0;
        int dotNumsCount = 0;
        int nIndex = server.indexOf('.');
        // The loop runs until dotPos passes the end. After the last segment nIndex becomes length,
        // so dotPos becomes length + 1 and the loop ends. A trailing dot instead yields an empty
        // final segment, which fails to parse.
        while (dotPos <= server.length()) {
            if (nIndex == -1) {
                nIndex = server.length();
            }
            try {
                int i = Integer.parseInt(server.substring(dotPos, nIndex));
                if (i > 255 || i < 0) {
                    return false;
                }
            } catch (NumberFormatException exception) {
                return false;
            }
            dotNumsCount++;
            dotPos = nIndex + 1;
            nIndex = server.indexOf('.', dotPos);
        }
        return dotNumsCount == 4;
    }

    /**
     * Runs after the 800 ms wait in connect. It does nothing if the signal was cancelled in the
     * meantime or the activity has been collected.
     */
    private void connectAfterDelay(WeakReference<Activity> weakA, CancellationSignal signal, RegionList.Region region) {
        Activity act = weakA.get();
        if (!signal.isCanceled() && act != null) {
            EventBus.getDefault().post(new VpnEvents.MessageEvent(DisplayUtils.getStringById(R.string.traning)));
            getConfigAndConnect(region, new VpnPreparer(act));
        }
    }

    /**
     * Returns the name reported for a gts config and normalises its JSON. The test-server setting
     * overrides both the host and the JSON before anything is parsed.
     */
    private String prepareGtsJson(ConnectInfo.Config config, BoostServiceHandler service) {
        String gtsJson;
        // 测试环境服务器的配置
        if (AppSettings.getInstance().isUseTestServer()) {
            config.host = "test.server.example";
            gtsJson = "{\"addr\":\"test.server.example:7777\",\"headerKey\":\"HEADER_KEY_PLACEHOLDER\",\"kcp\":{\"addr\":\"test.server.example:7778\",\"data_shards\":10,\"enable\":true,\"interval\":10,\"mtu\":1400,\"nc\":1,\"nodelay\":1,\"parity_shards\":4,\"resend\":2,\"window\":256},\"mtu\":\"1300\",\"net\":\"10.55.0.2/24\",\"password\":\"PASSWORD_PLACEHOLDER\",\"proto\":\"UDP\",\"token\":\"TOKEN_PLACEHOLDER\"}";
        } else {
            // Outside test mode the JSON comes from the server's config, and it may be empty.
            gtsJson = config.inJson;
        }
        // Parsing happens only when JSON exists and the service is not the dedicated gts
        // connector. Otherwise the result is "gts-all" and inJson is left as it is.
        if (!TextUtils.isEmpty(gtsJson) && !service.canHandle(ShadowVpnConnector.class)) {
            GtsInfo gtsInfo = JsonUtils.fromJsonString(gtsJson, GtsInfo.class);
            if (AppSettings.getInstance().isUseTestTrojan()) {
                gtsInfo.setProto("UDP");
            }
            // "udp" and "kcp" (case-insensitive) give their own names. Anything else, or an
            // unparseable JSON, counts as tcp and sets isGtsTcp.
            String protoName = "gts-tcp";
            if (gtsInfo != null) {
                if ("udp".equalsIgnoreCase(gtsInfo.getProto())) {
                    protoName = "gts-udp";
                } else if ("kcp".equalsIgnoreCase(gtsInfo.getProto())) {
                    protoName = "gts-kcp";
                } else {
                    config.gtsConf.isGtsTcp = true;
                }
            } else {
                config.gtsConf.isGtsTcp = true;
            }
            // The parsed object is serialised back, so inJson leaves here in JsonUtils' form with
            // any test proto override applied.
            config.inJson = JsonUtils.toJson(gtsInfo);
            return protoName;
        } else {
            return "gts-all";
        }
    }

    /**
     * pendingSession is cleared first, so a disconnect during handling does not report this
     * finished request again.
     */
    private void onConfigReceived(ConnectFlow.ConnectLog log, VpnPreparer preparer, ConnectResponse info) throws Exception {
        pendingSession = null;
        ReportManager.getInstance().getAdTracker().supplier(log.getText(), null);
        handleConfig(info, preparer);
    }

    /**
     * Records the error against the request log, then shows it to the user and posts it as a
     * GetConf error event.
     */
    private void onConfigError(ConnectFlow.ConnectLog log, ErrorInfo errorInfo) throws Exception {
        pendingSession = null;
        ReportManager.getInstance().getAdTracker().supplier(log.getText(), errorInfo.getThrowable());
        reportConfigError(errorInfo);
    }

    /**
     * Receives the resolved address text, or "" when the host was empty or could not be resolved.
     */
    public interface HostResolveCallback {
        void onResolved(String ip);
    }

    /**
     * Resolution blocks, which is why it only runs inside resolveHostAsync's executor post. An
     * UnknownHostException is turned into an "" result.
     */
    private static void resolveHost(String host, HostResolveCallback callback) {
        try {
            InetAddress address = InetAddress.getByName(host);
            callback.onResolved(address.getHostAddress());
        } catch (UnknownHostException e) {
            callback.onResolved("");
            LogUtils.w("getIpByHost error => " + e);
        }
    }

    private static String replaceHostInAddr(String addr, String host) {
        String[] addrSplits = addr.split(":");
        return addrSplits.length > 1 ? String.format("%s:%s", host, addrSplits[1]) : addr;
    }

    private void connectWithResolvedIp(BoostServiceHandler service, ConnectInfo info, VpnPreparer preparer, String ip) {
        // ip不存在，直接连接
        if (StringUtils.isEmpty(ip)) {
            // A failed lookup still connects, with the config exactly as received.
            service.configure(info.session, buildProfile(info));
            preparer.prepare(service);
            return;
        }

        // ip存在，设置host和ip，并连接
        if (info.isGts()) {
            // currentHost keeps the server value from before the swap, then the server is replaced
            // by the resolved IP and the host is marked as UDP.
            currentHost = info.config.gtsConf.server;
            info.config.setHostUdp(true);
            info.config.gtsConf.server = ip;

            // gtsJson可能为空
            if (!TextUtils.isEmpty(info.config.inJson)) {
                // Both the main addr and, if present, the kcp addr get the IP while keeping their
                // own ports. The JSON is then written back so buildProfile copies it into gtsJson.
                GtsInfo gtsInfo = JsonUtils.fromJsonString(info.config.inJson, GtsInfo.class);
                gtsInfo.setAddr(replaceHostInAddr(gtsInfo.getAddr(), ip));
                if (gtsInfo.getKcp() != null) {
                    gtsInfo.getKcp().setAddr(replaceHostInAddr(gtsInfo.getKcp().getAddr(), ip));
                }
                info.config.inJson = JsonUtils.toJson(gtsInfo);
            }
        } else if (info.isSs()) {
            currentHost = info.config.ssConf.server;
            info.config.ssConf.server = ip;
        }
        // Reports the original host name alongside the IP it resolved to.
        ReportManager.getInstance().getAdTracker().setProxyInfo(info.config.host, ip);
        LogUtils.i("host-ip", ip);
        service.configure(info.session, buildProfile(info));
        preparer.prepare(service);
    }

    /**
     * Returns the per-protocol BoostInfo for one config in a multi group, falling back to ssConf.
     * gts and trojan first take a non-empty inJson into their JSON fields. Unlike getProtoConfig,
     * it reports no method.
     */
    private BoostInfo getServiceConfig(ConnectInfo.Config config) {
        if (config.isGts()) {
            if (!TextUtils.isEmpty(config.inJson)) {
                config.gtsConf.gtsJson = config.inJson;
            }
            return config.gtsConf;
        }

        if (config.isWs()) {
            return config.sswConf;
        }

        if (config.isTrojan()) {
            if (!TextUtils.isEmpty(config.inJson)) {
                config.trojanConf.trojanJson = config.inJson;
            }
            return config.trojanConf;
        }

        return config.ssConf;
    }

    /**
     * Single-config version of getServiceConfig. It also reports the chosen config's method to the
     * ad tracker. smartun gets a new BoostInfo carrying only smartunConfig.
     */
    private BoostInfo getProtoConfig(ConnectInfo info) {
        if (info.getProto() == ConnectInfo.Proto.smartun) {
            BoostInfo boostInfo = new BoostInfo();
            boostInfo.smartunConfig = info.smartunConfig;
            return boostInfo;
        }

        if (info.isGts()) {
            if (!TextUtils.isEmpty(info.config.inJson)) {
                info.config.gtsConf.gtsJson = info.config.inJson;
            }
            ReportManager.getInstance().getAdTracker().setMethod(info.config.gtsConf.method);
            return info.config.gtsConf;
        }

        if (info.isWs()) {
            ReportManager.getInstance().getAdTracker().setMethod(info.config.sswConf.method);
            return info.config.sswConf;
        }

        if (info.isTrojan()) {
            if (!TextUtils.isEmpty(info.config.inJson)) {
                info.config.trojanConf.trojanJson = info.config.inJson;
            }
            ReportManager.getInstance().getAdTracker().setMethod(info.config.trojanConf.method);
            return info.config.trojanConf;
        }

        ReportManager.getInstance().getAdTracker().setMethod(info.config.ssConf.method);
        return info.config.ssConf;
    }

    /**
     * Same order as setProtoFromConfig. For gts it goes through prepareGtsJson, which may rewrite
     * config.inJson as a side effect.
     */
    @NonNull
    private String getProtoName(ConnectInfo.Config config, BoostServiceHandler service) {
        return config.isGts()
                ? prepareGtsJson(config, service)
                : config.isWs()
                ? (config.sswConf.enableMpx ? "ssw-mpx" : "ssw")
                : config.isTrojan()
                ? "trojan"
                : "ss-all";
    }

    /**
     * Errors from clearing the bound network are printed and swallowed, so a connect attempt goes
     * on regardless.
     */
    public static void clearBindNetwork() {
        try {
            GtsBypass.get().clearBindNetwork();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty result from a failed lookup is ignored, so currentHost stays "" instead of being
     * overwritten.
     */
    private void setHostFromTrojan(String host) {
        if (!StringUtils.isEmpty(host)) {
            currentHost = host;
        }
    }

    private void setHostFromSsw(String host) {
        if (!StringUtils.isEmpty(host)) {
            currentHost = host;
        }
    }

    /**
     * The profile is named after the selected line, or "New profile" when none is selected. Its
     * tags come from the API host sets, and its names are the packages from the proxy app list.
     */
    private BoostInfoGroup createProfile() {
        String selected = LineManager.getInstance().getSelectedName();
        String name = TextUtils.isEmpty(selected) ? "New profile" : selected;
        BoostInfoGroup group = new BoostInfoGroup(name);
        group.setEnabled(AppSettings.getInstance().getAppInfo().clash_dns_via_proxy);
        group.addTags(BaseUrlManager.getSimpleHosts());
        group.addTags(BaseUrlManager.getHostSet());
        for (String pkg : AppSettings.getInstance().getProxyAppList()) {
            group.addName(pkg);
        }
        return group;
    }

    /**
     * Builds a one-entry group from a single ConnectInfo, with the proto code applied.
     */
    private BoostInfoGroup buildProfile(ConnectInfo info) {
        BoostInfoGroup group = createProfile();
        BoostInfo data = getProtoConfig(info);
        BoostInfo info2 = setProtoFromInfo(data, info);
        group.addInfo(info2);
        return group;
    }

    /**
     * The countdown comes after stopping, so the await in bindServicesAsync returns only once the
     * temporary services are released.
     */
    private void stopServicesAndCount(Context context, List<BoostService> bindingServices, CountDownLatch countDownLatch) {
        stopServices(context, bindingServices);
        countDownLatch.countDown();
    }

    /**
     * The field is swapped for a new list before disposing. Disposal runs doFinally handlers, and
     * any subscription added meanwhile lands in the fresh list rather than the one being iterated.
     */
    private void flushPendingDisposables() {
        if (!disposables.isEmpty()) {
            List<Disposable> pending = new ArrayList<>(disposables);
            disposables = new ArrayList<>();
            disposeAll(pending);
        }
    }

    /**
     * Same as getProtoName but starting from the ConnectInfo. The gts branch also rewrites
     * info.config.inJson.
     */
    @NonNull
    private String getProtoNameForInfo(ConnectInfo info, BoostServiceHandler service) {
        return info.isGts()
                ? getGtsProtoName(info, service)
                : info.isWs()
                ? (info.config.sswConf.enableMpx ? "ssw-mpx" : "ssw")
                : info.isTrojan()
                ? "trojan"
                : "ss-all";
    }

    /**
     * Creates throwaway ss and gts controllers, initialises each (failures ignored), and releases
     * them four seconds later on the given handler.
     */
    private void bindServices(Context context, Handler mHandler, CountDownLatch countDownLatch) {
        List<BoostService> bindingServices = Arrays.asList(
                new ShadowsocksController(),
                new ShadowVpnConnector());

        for (BoostService s : bindingServices) {
            try {
                s.init(context);
            } catch (Throwable e) {
            }
            new StringBuilder().append("binding ").append(s);
        }

        mHandler.postDelayed(() -> stopServicesAndCount(context, bindingServices, countDownLatch), TimeUnit.SECONDS.toMillis(4));
    }

    @SuppressLint("CheckResult")
    private void getConfigAndConnect(@NonNull RegionList.Region region, VpnPreparer preparer) {
        LogUtils.i("getConfigAndConnect region is => " + region);
        if (getContext() == null) {
            LogUtils.w("getConfigAndConnect but context is null, stop");
            ReportManager.getInstance().getAdTracker().error("context is null").build().send();
            ReportManager.getInstance().getUserApi().reportFailure(LineManager.getInstance().getVpnMode().getName(), "context is null");
            return;
        }

        // Earlier subscriptions are disposed before the new session is stored. Their doFinally
        // clears pendingSession, so doing this afterwards would wipe the new session.
        flushPendingDisposables();
        resetBindNetwork();
        // The new log becomes pendingSession so disconnect can report it if the user cancels
        // before a reply.
        final ConnectFlow.ConnectLog session = ConnectFlow.newLog();
        pendingSession = session;
        // The config arrives on the main thread. Errors go through ReplyConsumer with the same
        // session log, and doFinally clears pendingSession on any ending, including disposal.
        disposables.add(
                ConnectFlow.connect(region, hasClashService(), session)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(this::clearSession)
                        .subscribe(config -> onConfigReceived(session, preparer, config), new ReplyConsumer(this, session))
        );
    }

    /**
     * The message shown is derived from the throwable, and the same throwable is attached to the
     * GetConf event.
     */
    private void reportConfigError(ErrorInfo r) {
        String msg = ErrorUtils.getErrorMessage(r.getThrowable());
        ToastUtils.showToast(msg);
        VpnEvents.ErrorEvent errorEvent = new VpnEvents.ErrorEvent("GetConf", msg, r.getThrowable());
        EventBus.getDefault().post(errorEvent);
    }

    /**
     * The user always sees the same generic retry text. The specific reason only travels inside
     * the event's Throwable.
     */
    private void reportParseError(String msg) {
        String errorMsg = "Get session failed, please retry later";
        ToastUtils.showToast(errorMsg);
        Throwable throwable = new Throwable(msg);
        VpnEvents.ErrorEvent errorEvent = new VpnEvents.ErrorEvent("ParseConf", errorMsg, throwable);
        EventBus.getDefault().post(errorEvent);
    }

    public void setAgreeVpn(boolean agreeVpn) {
        PrefsUtils.putGlobalValue(agreeVpnKey, agreeVpn);
    }

    /**
     * Returns true if at least one non-null handler reports isActive, and any throwable from a
     * handler is printed. In every case it schedules an error-log flush 800 ms later.
     */
    public boolean stopAll() {
        boolean stopped = false;
        for (final BoostServiceHandler s : services) {
            if (s != null) {
                try {
                    boolean v = s.isActive();
                    if (v) {
                        LogUtils.i(s.name() + " stop()");
                    }
                    stopped = stopped || v;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        ExecutorUtils.postDelayedBackground(VpnManager::clearReport, 800);
        return stopped;
    }

    /**
     * Posts bindServices to the main looper and waits up to 10 seconds for its latch. The latch is
     * counted down after the four-second release.
     */
    public void bindServicesAsync(Context ctx) {
        final Context context = ctx.getApplicationContext();
        final Handler mHandler = new Handler(Looper.getMainLooper());
        try {
            new StringBuilder().append("current is ").append(getState());
            CountDownLatch countDownLatch = new CountDownLatch(1);
            mHandler.post(() -> bindServices(context, mHandler, countDownLatch));
            countDownLatch.await(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally clears every pending callback on this handler, including a release still
            // scheduled if the wait timed out.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Releases every non-null handler. Unlike stopServices, an exception here is not caught.
     */
    public void unbindServices() {
        LogUtils.i("unbindService...");
        for (BoostService s : services) {
            if (s != null) {
                s.release();
            }
        }
    }

    /**
     * An empty host is answered with "" straight away on the caller's thread. Otherwise the lookup
     * and the callback run from the executor.
     */
    public void resolveHostAsync(String host, HostResolveCallback callback) {
        if (StringUtils.isEmpty(host)) {
            LogUtils.i("host is empty");
            callback.onResolved("");
            return;
        }
        ExecutorUtils.post(() -> resolveHost(host, callback));
    }

    /**
     * Starts each non-null handler with the update flag through initService, which swallows
     * failures.
     */
    public void updateServices(Application app, boolean update) {
        for (BoostServiceHandler s : services) {
            if (s != null) {
                initService(app, update, s);
            }
        }
    }

    /**
     * The stored global value defaults to false when consent was never saved.
     */
    public boolean isAgreeVpn() {
        return (Boolean) PrefsUtils.getGlobalValue(agreeVpnKey, false);
    }

    /**
     * Cancels every pending HTTP call, disposes the in-flight subscriptions, runs stopAll, then
     * reports the cancel. The copied session, if any, has its log sent to the tracker first.
     */
    public void disconnect() {
        // Read before disposing, because disposal clears pendingSession through doFinally.
        final ConnectFlow.ConnectLog session = pendingSession;
        RxHttpPlugins.cancelAll();

        flushPendingDisposables();
        stopAll();

        if (session != null) {
            ReportManager.getInstance().getAdTracker().supplier(session.getText(), null);
        }
        ReportManager.getInstance().getAdTracker().connectCancel().build().send();
        ReportManager.getInstance().getUserApi().clear();
    }

    /**
     * Empty unless ConnectManager says the VPN is prepared. The tracked currentHost wins;
     * otherwise the active profile's server is used, but only when it is literal IPv4 text.
     */
    public String getCurrentHost() {
        if (ConnectManager.getInstance().isVpnPrepared()) {
            if (!TextUtils.isEmpty(currentHost)) {
                return currentHost;
            }

            BoostInfo boostInfo = getState().getBoostInfo();
            if (boostInfo != null) {
                if (isValidIp(boostInfo.server)) {
                    return boostInfo.server;
                }
            }
        }
        return "";
    }

    /**
     * Marks the tracker's connect-on step, which stores the duration read next.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(VpnEvents.ResetEvent resetEvent) {
        ReportManager.getInstance().getAdTracker().connectOn();
        long duration = ReportManager.getInstance().getAdTracker().duration;
        ReportManager.getInstance().getUserApi().updateVpnMode(LineManager.getInstance().getVpnMode().getName());
        // Logs an analytics event named after the selected line's title, with the duration read
        // just above as its value.
        FirebaseTracker.getAnalyticsTracker().logEventWithValue(LineManager.getInstance().getSelectedTitle(), duration);
    }

    /**
     * Tracker fields are recorded before the availability check, so blocked attempts are tracked
     * too. A disabled app shows the region error and stops.
     */
    public void connect(RegionList.Region region, Activity act, CancellationSignal signal) {
        ReportManager.getInstance().getAdTracker().strategy(region.isAuto())
                .markOffline(region.isOffline)
                .selectRegion(region.name);
        if (!AppSettings.getInstance().isEnabled()) {
            String errorMsg = getContext().getResources().getString(R.string.not_available_region);
            showInitError(errorMsg, "not available in your current region");
        } else {
            LogUtils.i("connect.....");
            LineManager.getInstance().cancelTests();
            // If a service was active, the connect waits 800 ms on a background thread and holds
            // the activity only weakly. If none was active, it connects now, unless the signal is
            // already cancelled.
            if (stopAll()) {
                WeakReference<Activity> weakA = new WeakReference<>(act);
                ExecutorUtils.postDelayedBackground(() -> connectAfterDelay(weakA, signal, region), 800);
            } else {
                if (!signal.isCanceled()) {
                    EventBus.getDefault().post(new VpnEvents.MessageEvent(DisplayUtils.getStringById(R.string.traning)));
                    getConfigAndConnect(region, new VpnPreparer(act));
                }
            }
        }
    }

    /**
     * Persists consent, registers with the tracker, then resumes the state delegate.
     */
    public void agreeAndStart() {
        setAgreeVpn(true);
        ReportManager.getInstance().getAdTracker().register();
        getState().resume();
    }

    public void registerLifecycle(Application app, Class<?> main, Class<?> others) {
        ShadowsocksController.initSs(app, main, others);
        ShadowVpnConnector.setMainActivityClass(app, main, others);
    }

    /**
     * Releases the handlers, then drops the activity reference set by setActivity.
     */
    public void unbindAndClear() {
        unbindServices();
        activity = null;
    }

    /**
     * Initialises each non-null handler with the application context from FobApp.
     */
    public void bindAllServices() {
        LogUtils.i("bindService...");
        Context ctx = getContext();
        for (BoostService s : services) {
            if (s != null) {
                s.init(ctx);
            }
        }
    }

    /**
     * POSTING runs this on the poster's thread. Events without a server are ignored.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEvent(VpnEvents.PingResultEvent pe) {
        if (pe.server != null) {
            ConnectManager.getInstance().setCurrentServer(pe.server, pe.rank);
            ReportManager.getInstance().getAdTracker().reportPingResult(pe.server, pe.rank, pe.pings);
        }
    }

    /**
     * Used for the no-proto retry, whose result goes straight into handleConfig without the
     * session bookkeeping in onConfigReceived.
     */
    private <T extends ConnectResponse> Consumer<T> buildCallback(VpnPreparer preparer) {
        return config -> onConfigResolved(preparer, config);
    }

    /**
     * Picks a handler for the current proto with jsonSupport off and no info, so clash is chosen
     * only under the single-clash experiment.
     */
    private BoostServiceHandler selectDefaultService() {
        return selectServiceFor(null);
    }

    /**
     * Static bridge that takes the manager explicitly and calls the private reporter.
     */
    public static void reportConfigError(VpnManager vpnManager, ErrorInfo errorInfo) {
        vpnManager.reportConfigError(errorInfo);
    }

    private BoostServiceHandler selectServiceFor(@Nullable ConnectInfo info) {
        return selectService(ConnectManager.getInstance().getProto(), false, info);
    }

    /**
     * jsonSupport is on and no info is given, so clash is chosen whenever it exists and the proto
     * is not routed to gts or smartun first.
     */
    private BoostServiceHandler selectMultiService() {
        return selectService(ConnectManager.getInstance().getProto(), true, null);
    }

    /**
     * The private method declares Exception, so any throwable is rethrown unchanged through
     * sneakyThrow rather than wrapped.
     */
    public static void onConfigError(VpnManager vpnManager, ConnectFlow.ConnectLog connectLog, ErrorInfo errorInfo) {
        try {
            vpnManager.onConfigError(connectLog, errorInfo);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * The doFinally action for getConfigAndConnect. It runs on success, error or disposal.
     */
    private void clearSession() throws Exception {
        pendingSession = null;
    }

    /**
     * Passed to ClashConnector in the constructor and runs ConnectManager.disconnect2.
     */
    private static void resetConnection() {
        ConnectManager.getInstance().disconnect2();
    }

    private void onConfigResolved(VpnPreparer preparer, ConnectResponse config) throws Exception {
        handleConfig(config, preparer);
    }

    /**
     * Scheduled by stopAll to send the collected error logs.
     */
    private static void clearReport() {
        ReportManager.getInstance().reportErrorLogsNow();
    }

    private String getGtsProtoName(ConnectInfo info, BoostServiceHandler service) {
        return prepareGtsJson(info.config, service);
    }

    private static void resetBindNetwork() {
        clearBindNetwork();
    }

    /**
     * Unlike the other error events, this one carries no Throwable.
     */
    private void reportStateError(String msg) {
        EventBus.getDefault().post(new VpnEvents.ErrorEvent("State", msg, null));
    }

    public void setActivity(BaseActivity act) {
        this.activity = act;
    }

    /**
     * True when the constructor's wrap produced a clash handler, which decides clash routing in
     * selectService and is passed to ConnectFlow.connect.
     */
    public boolean hasClashService() {
        return clashService != null;
    }

    public BoostController getState() {
        return state;
    }

    public Context getContext() {
        return FobApp.getAppContext();
    }

    public Activity getActivity() {
        return activity;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Type erasure turns this cast into no check at runtime, so the original throwable is
        // thrown as it is. The RuntimeException return type lets callers write "throw
        // sneakyThrow(t)".
        throw (T) thrown;
    }
}
