/*
 * Runs the client's connect flow: it builds connect requests, attaches line-test results, keeps
 * the server's answer as the current connection, and fills and uploads a connection report. A
 * public connect method builds an RxHttp request with the protocol, supported protocols and cipher
 * methods. It then goes through requestAndBindResult or requestMultiConnect, which first run a
 * blocking line test on the io scheduler and add available and excluded line ids. The returned
 * info is installed through applyConnectInfo, which also stamps connectStartTime, and a final
 * mapper may rewrite Trojan hosts to resolved addresses. connectInfo, connectState and
 * reqConnectionInfo are shared state; reset clears the first two, and clearConnectInfo empties the
 * report after a successful upload.
 */
package com.melnovio.common.connect;

import android.annotation.SuppressLint;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.PrefsUtils;
import com.tordevio.core.util.ServerTimeUtils;
import com.tordevio.core.util.StringUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.dralarex.shadowsocks.Constants;
import com.dralarex.shadowsocks.trojan.TrojanInfo;
import com.melnovio.common.BaseApp;
import com.melnovio.common.api.ApiService;
import com.melnovio.common.api.DnsManager;
import com.melnovio.common.api.base.BaseResponse;
import com.melnovio.common.api.entity.ReqConnectionInfo;
import com.melnovio.common.app.AppSettings;
import com.melnovio.common.connect.entity.BoostInfo;
import com.melnovio.common.connect.entity.CheckVpnResult;
import com.melnovio.common.connect.entity.ConnectInfo;
import com.melnovio.common.connect.entity.MultiConnectInfo;
import com.melnovio.common.connect.vpn.ProxyRegistry;
import com.melnovio.common.connect.vpn.VpnManager;
import com.melnovio.common.firebase.FirebaseTracker;
import com.melnovio.common.line.LineManager;
import com.melnovio.common.line.available.GOAvailable;
import com.melnovio.common.line.available.TikAvailable;
import com.melnovio.common.line.available.UdpingResult;
import com.melnovio.common.line.entity.LineInfo;
import com.melnovio.common.line.entity.RegionList;
import com.melnovio.common.api.RequestFactory;
import com.melnovio.common.report.ReportManager;
import com.melnovio.common.utils.TrafficMonitor;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.schedulers.Schedulers;
import rxhttp.RxHttpJsonParam;

import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import error.ErrorInfo;

import okhttp3.Dns;
import okhttp3.Response;

import account.SessionManager;

public class ConnectManager {

    /**
     * Volatile so that the unsynchronized first null check in getInstance sees a fully constructed
     * object once another thread has published it.
     */
    private volatile static ConnectManager instance;

    /**
     * Double-checked locking: the lock is taken only while no instance exists, and the second
     * check stops two racing threads from each constructing one.
     */
    public static ConnectManager getInstance() {
        if (instance == null) {
            synchronized (ConnectManager.class) {
                if (instance == null) {
                    instance = new ConnectManager();
                }
            }
        }
        return instance;
    }

    final String tag = getClass().getSimpleName();
    /**
     * Sent as available_proto by every single-line connect request; connectMultiple sends the
     * shorter multiProtocols list instead.
     */
    private final String[] supportedProtocols = new String[]{"SS", "GTS", "SSW", "Trojan"};
    private final String[] multiProtocols = new String[]{"SS", "Trojan"};
    /**
     * Report payload shared by reportConnectInfo, reportDuration and fillServerInfo;
     * clearConnectInfo resets it after the upload succeeds, so a non-zero server_id means a report
     * is still waiting.
     */
    public ReqConnectionInfo reqConnectionInfo = new ReqConnectionInfo();
    /**
     * Server-clock milliseconds stamped by every successful connect handler; durations are (now -
     * start) / 1000, so a start at 10,000 and a report at 105,000 gives total_duration 95 seconds.
     */
    public long connectStartTime = 0;
    /**
     * reportDuration runs only while this is true and sets it back to false, so each time it is
     * set yields at most one duration upload.
     */
    public boolean reportPending = false;
    public boolean keepAlive = false;
    public boolean proxyEnabled = false;
    public int lastLineId = -1;
    /**
     * Dropped together with the report fields in clearConnectInfo.
     */
    public CheckVpnResult checkVpnResult;
    public boolean vpnRunning = false;
    /**
     * Set by bindService; every notify call checks it for null first, so calls made before binding
     * do nothing.
     */
    private INotifyInterface serviceBinder;

    /**
     * Current connection; null means no connection, and most query methods then return false or a
     * default.
     */
    private ConnectInfo connectInfo;
    /**
     * Replaced by a fresh object on every install in applyConnectInfo and nulled by reset, so any
     * server or auto flag recorded earlier does not carry over to the next connection.
     */
    private ConnectState connectState;

    private ConnectManager() {
    }

    /**
     * Per-connection selection state; the server and protocol index are only recorded while
     * isActive holds. multiConnect is set when the install came from a MultiConnectInfo, and
     * autoSelect is set through setAutoFlag.
     */
    private static class ConnectState {
        BoostInfo server;
        int protocolIndex;
        boolean multiConnect;
        boolean autoSelect;

        /**
         * True for multi-line connections or after setAutoFlag(true); fillServerInfo and
         * setCurrentServer act only in that case.
         */
        boolean isActive() {
            return multiConnect || autoSelect;
        }
    }


    /**
     * Uploads the current report. On success the fields are cleared, and on error
     * ResultSubscriber handles it.
     */
    @SuppressLint("CheckResult")
    public void reportConnectState() {
        // Uploads the shared report; a successful response goes to clearConnectInfo, and any
        // failure goes to the ResultSubscriber built with this manager.
        ApiService.getInstance().reportConnectionInfo(getInstance().reqConnectionInfo)
                .subscribe(resp -> clearConnectInfo(resp), new ResultSubscriber(this));
    }

    /**
     * Puts each report field back to its empty value, with dns_duration set to -1 rather than 0,
     * and blanks the JSON copy kept under connect_info_key. The server_id of 0 lets
     * reportConnectInfo fill a new snapshot. Nothing happens when the report object is null.
     */
    private void clearConnectInfo(BaseResponse resp) throws Exception {
        if (reqConnectionInfo != null) {
            reqConnectionInfo.user_ip = "";
            reqConnectionInfo.server_id = 0;
            reqConnectionInfo.server_ip = "";
            reqConnectionInfo.proto = "";
            reqConnectionInfo.total_duration = 0L;
            reqConnectionInfo.http_success = false;
            reqConnectionInfo.http_duration = 0L;
            reqConnectionInfo.icmp_delay = 0;
            reqConnectionInfo.bandwidth = 0;
            reqConnectionInfo.dns_success = false;
            reqConnectionInfo.dns_duration = -1L;
            checkVpnResult = null;
            PrefsUtils.putValue(BaseApp.getAppContext2(), "connect_info_key", "");
        }
    }

    /**
     * Matches by line id only; false when either side is null.
     */
    public boolean isCurrentLine(LineInfo lineInfo) {
        return lineInfo != null && connectInfo != null
                && lineInfo.id == connectInfo.lineID;
    }

    public INotifyInterface getServiceBinder() {
        return serviceBinder;
    }

    /**
     * Ignored unless the current connection is multi-line or auto, so single-line non-auto
     * connections never record a server.
     */
    public void setCurrentServer(BoostInfo server, int protoIndex) {
        if (connectState != null && connectState.isActive()) {
            connectState.server = server;
            connectState.protocolIndex = protoIndex;
        }
    }

    /**
     * Fills and persists a snapshot only when no unsent report exists (server_id 0), a connection
     * is installed and the proxy flag is on. The JSON saved under connect_info_key keeps the
     * snapshot across restarts; a second call does nothing until clearConnectInfo resets
     * server_id.
     */
    public void reportConnectInfo() {
        if (reqConnectionInfo == null) {
            return;
        }
        if (reqConnectionInfo.server_id == 0 && connectInfo != null && isVpnPrepared()) {
            reqConnectionInfo.user_ip = AppSettings.getInstance().getIpInfo().getIp();
            reqConnectionInfo.server_id = connectInfo.lineID;
            reqConnectionInfo.server_ip = getServerIp();
            reqConnectionInfo.proto = connectInfo.protoName;
            reqConnectionInfo.total_duration = (ServerTimeUtils.currentTimeMillis() - connectStartTime) / 1000;
            reqConnectionInfo.bandwidth = TrafficMonitor.getInstance().getLatestSpeed();
            // Runs after the generic fields so that, for multi or auto connections, the chosen
            // server's address and protocol overwrite server_ip and proto.
            fillServerInfo(reqConnectionInfo);
            String json = JsonUtils.toJson(reqConnectionInfo);
            PrefsUtils.putValue(BaseApp.getAppContext2(), "connect_info_key", json);
        }
    }

    /**
     * Pushes the connected flag and the current region name to the bound service; a
     * RemoteException is only printed, so a dead binder never breaks the caller.
     */
    public void notifyService(boolean isConnected) {
        if (serviceBinder != null) {
            try {
                serviceBinder.setConnected(isConnected);
                String profileName = LineManager.getInstance().getRegionName();
                serviceBinder.notifyProfile(profileName);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Immediately pushes the current proxy flag so the service shows the right state as soon as it
     * binds.
     */
    public void bindService(INotifyInterface binder) {
        serviceBinder = binder;
        notifyService(ConnectManager.getInstance().isVpnPrepared());
    }

    public void setAutoFlag(boolean isAuto) {
        if (connectState != null) {
            connectState.autoSelect = isAuto;
        }
    }

    /**
     * Forwards a reason message to the bound service. A RemoteException is only printed, while any
     * other exception is also logged as the disconnect_click analytics event.
     */
    public void stopWithReason(String reason) {
        if (serviceBinder != null) {
            try {
                serviceBinder.notifyMessage(reason);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseTracker.getInstance().logEvent("disconnect_click");
            }
        }
    }

    /**
     * Uploads only after a connection existed, a report was flagged and the tunnel is no longer
     * running. It clears reportPending before filling the fields, so a repeated call cannot send
     * twice.
     */
    public void reportDuration() {
        if (connectInfo == null || !reportPending || VpnManager.getInstance().running) {
            return;
        }
        reportPending = false;
        reqConnectionInfo.user_ip = (AppSettings.getInstance().getIpInfo().getIp());
        reqConnectionInfo.server_id = connectInfo.lineID;
        reqConnectionInfo.server_ip = (getServerIp());
        reqConnectionInfo.proto = (connectInfo.protoName);
        reqConnectionInfo.total_duration = (ServerTimeUtils.currentTimeMillis() - connectStartTime) / 1000;
        reqConnectionInfo.bandwidth = TrafficMonitor.getInstance().getLatestSpeed();
        fillServerInfo(reqConnectionInfo);
        reportConnectState();
    }

    /**
     * Overrides server_ip and proto with the recorded server of a multi or auto connection;
     * otherwise the values taken from connectInfo and getServerIp stay.
     */
    private void fillServerInfo(ReqConnectionInfo reqConnectionInfo) {
        if (reqConnectionInfo == null) {
            return;
        }
        if (connectState != null && connectState.isActive()) {
            BoostInfo server = connectState.server;
            if (server != null) {
                reqConnectionInfo.server_ip = (server.getServerOrHost());
                reqConnectionInfo.proto = (ConnectInfo.getProtoNameOf(connectState.server));
            }
        }
    }

    /**
     * Prefers VpnManager's current host. Only when that is empty and the VPN state carries boost
     * info does it fall back to that info's server field; otherwise the possibly empty current
     * host is returned.
     */
    public String getServerIp() {
        if (StringUtils.isEmpty(VpnManager.getInstance().currentHost)
                && VpnManager.getInstance().getState().getBoostInfo() != null) {
            BoostInfo info = VpnManager.getInstance().getState().getBoostInfo();
            if (info != null) {
                return info.server;
            }
        }
        return VpnManager.getInstance().currentHost;
    }

    public void saveConnectionInfo() {
        reportConnectInfo();
    }

    /**
     * Writes the same registry flag that isVpnPrepared reads.
     */
    public void setVpnFlag(boolean isVpn) {
        ProxyRegistry.setEnabled(isVpn);
    }

    public ConnectInfo getConnectInfo() {
        return connectInfo;
    }

    /**
     * Returns the session of the installed connection, or the given default when none exists.
     */
    public String getSessionOr(String def) {
        return connectInfo != null ? connectInfo.session : def;
    }

    /**
     * Shorthand for a non-forced connectFree, so excluded lines are sent.
     */
    public Observable<ConnectInfo> connectDefault(RegionList.Region region) {
        return connectFree(region, false);
    }

    /**
     * Clears the region's previous results before reading its udping map; linePerformance is added
     * only when measurements exist. The forceReconnect flag flows to requestAndBindResult, where
     * true drops exclude_line.
     */
    private Observable<ConnectInfo> getConnectRegion(RegionList.Region region, boolean forceReconnect) {
        region.resetResult();
        String proto = getProtocolName();
        LogUtils.i("getConnectRegion region => " + region.name + " is SupportWs => " + region.supportWs());
        RxHttpJsonParam req = RequestFactory.create("/line/connectregion").setDomainToConnectUrlIfAbsent();
        Map<Integer, UdpingResult> udpingResult = region.getUdpingResult();
        if (!udpingResult.isEmpty()) {
            req.add("linePerformance", udpingResult);
        }
        // Order matters: the line test and request run first, onConnectSuccess installs the
        // result, and only then does the mapper resolve Trojan hosts on the installed object.
        return requestAndBindResult(forceReconnect, region, req
                        .add("proto", proto)
                        .add("available_proto", supportedProtocols)
                        .add("methods", getMethodsFor(proto))
                        .add("categoryID", region.categoryId)
                        .add("regionID", region.regionId)
                        .add("enableMpx", Boolean.TRUE))
                .flatMap((connectInfo) -> onConnectSuccess(proto, connectInfo)).compose(connectInfoMapper());
    }

    /**
     * The cache time uses the same elapsed clock as the other connect handlers, and the start time
     * is taken after the install so the duration counts from connection.
     */
    private ObservableSource<ConnectInfo> onConnectSuccess(String proto, ConnectInfo connectInfo) throws Exception {
        connectInfo.setCacheTime(ServerTimeUtils.getErrorRangeElapsed());
        setConnectInfoAndProtocol(connectInfo, proto);
        connectStartTime = ServerTimeUtils.currentTimeMillis();
        return Observable.just(connectInfo);
    }

    /**
     * Skips the line test entirely. A null proto becomes auto, and region -1 is sent as 0; a
     * non-numeric region id makes Integer.parseInt throw before any request is built.
     */
    public Observable<ConnectInfo> connectSmartun(String regionID, String proto) {
        if (proto == null) {
            proto = "auto";
        }
        String finalRegionID = regionID;
        String finalProto = proto;
        final String regionId = "-1".equals(finalRegionID) ? "0" : finalRegionID;
        Observable<Response> req = RequestFactory.create("/line/connectsmartun")
                .setDomainToConnectUrlIfAbsent()
                .add("proto", finalProto)
                .add("regionID", Integer.parseInt(regionId))
                .asOkResponse();
        return req
                .flatMap(resp -> {
                    // Reads the whole response body as a string; the body can be consumed only
                    // once.
                    String json = resp.body().string();
                    // The custom deserializer makes the map hold long or double numbers instead of
                    // Gson's default doubles. Only the smartunConfig value is serialized back to
                    // JSON, and a missing key makes toJson emit null.
                    final Gson gson = new GsonBuilder().registerTypeAdapter(new TypeToken<Map<String, Object>>() {
                    }.getType(), new JsonMapDeserializer()).create();
                    json = gson.toJson(((Map) gson.fromJson(json, new TypeToken<Map<String, Object>>() {
                    }.getType())).get("smartunConfig"));
                    // This info carries only the config string and the cache time, not a line id,
                    // session or server.
                    final ConnectInfo info = new ConnectInfo();
                    info.setCacheTime(ServerTimeUtils.getErrorRangeElapsed());
                    info.smartunConfig = json;
                    setConnectInfoAndProtocol(info, finalProto);
                    // Returns the field, which setConnectInfoAndProtocol has just set to info, so
                    // the emitted object is the one installed.
                    return Observable.just(connectInfo);
                })
                .compose(connectInfoMapper());
    }

    /**
     * Converts a JSON tree into plain maps, lists and primitives.
     */
    private static class JsonMapDeserializer implements JsonDeserializer<Map<String, Object>> {
        /**
         * Recurses through arrays and objects; LinkedTreeMap keeps the key order of the source. A
         * JSON null, or a primitive of no handled kind, yields null.
         */
        public Object toJavaObject(JsonElement json) {
            Object o = null;
            if (json.isJsonArray()) {
                List list = new ArrayList();
                JsonArray array = json.getAsJsonArray();
                Iterator iterator = array.iterator();
                while (iterator.hasNext()) {
                    JsonElement element = (JsonElement) iterator.next();
                    list.add(toJavaObject(element));
                }
                o = list;
            } else if (json.isJsonObject()) {
                Map map = new LinkedTreeMap();
                JsonObject obj = json.getAsJsonObject();
                Set<Map.Entry<String, JsonElement>> entrySet = obj.entrySet();
                for (Map.Entry<String, JsonElement> entry : entrySet) {
                    map.put(entry.getKey(), toJavaObject(entry.getValue()));
                }
                o = map;
            } else if (json.isJsonPrimitive()) {
                JsonPrimitive primitive = json.getAsJsonPrimitive();
                if (primitive.isBoolean()) {
                    o = primitive.getAsBoolean();
                } else if (primitive.isString()) {
                    o = primitive.getAsString();
                } else if (primitive.isNumber()) {
                    // whole numbers become long, all others double
                    Number num = primitive.getAsNumber();
                    // 3.0 equals its long value 3 and becomes Long 3; 2.5 differs from 2 and stays
                    // Double 2.5.
                    if (num.doubleValue() == num.longValue()) {
                        o = num.longValue();
                    } else {
                        o = num.doubleValue();
                    }
                }
            }
            return o;
        }

        @Override
        public Map<String, Object> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            // A root that is not a JSON object produces a List or primitive, and this cast then
            // fails.
            return (Map<String, Object>) toJavaObject(json);
        }
    }

    /**
     * Trojan mode is spelled Trojan to match the protocol names sent to the server; every other
     * mode uses the enum's own name.
     */
    public String getProtocolName() {
        ConnectInfo.Proto proto = LineManager.getInstance().getVpnMode();
        return proto == ConnectInfo.Proto.trojan ? "Trojan" : proto.getName();
    }

    /**
     * Falls back to ss when nothing is connected.
     */
    public ConnectInfo.Proto getProto() {
        return connectInfo == null ? ConnectInfo.Proto.ss : connectInfo.getProto();
    }

    /**
     * Case-insensitive: SS, SSW and auto get the full supported method list from Constants, and
     * any other protocol gets the single aes-256-cfb method.
     */
    private String[] getMethodsFor(String proto) {
        return "SSW".equalsIgnoreCase(proto)
                || "SS".equalsIgnoreCase(proto)
                || "auto".equalsIgnoreCase(proto) ? Constants.Proto.SUPPORT_METHOD : new String[]{"aes-256-cfb"};
    }

    /**
     * Same request shape as getConnectRegion but without a region id and with the user id. It is
     * non-forced only when forceReconnect is false, since the flag does not reach requestConnect.
     */
    public Observable<ConnectInfo> connectFree(RegionList.Region region, boolean forceReconnect) {
        region.resetResult();
        String proto = getProtocolName();
        RxHttpJsonParam req = RequestFactory.create("/line/connectfree").setDomainToConnectUrlIfAbsent();
        final Map<Integer, UdpingResult> udpingResult = region.getUdpingResult();
        if (!udpingResult.isEmpty()) {
            req.add("linePerformance", udpingResult);
        }
        return requestConnect(region, req
                        .add("userId", SessionManager.getInstance().getUserInfoOrEmpty().user_id)
                        .add("proto", proto)
                        .add("available_proto", supportedProtocols)
                        .add("methods", getMethodsFor(proto))
                        .add("enableMpx", Boolean.TRUE))
                .flatMap(connectInfo -> onRecommendConnected(proto, connectInfo))
                .compose(connectInfoMapper());
    }

    /**
     * Unlike onConnectSuccess, this always saves the returned line as the recommended line before
     * installing it.
     */
    private Observable<ConnectInfo> onRecommendConnected(String proto, ConnectInfo connectInfo) throws Exception {
        connectInfo.setCacheTime(ServerTimeUtils.getErrorRangeElapsed());
        TikAvailable.get().saveRecommendLine(connectInfo.lineID);
        setConnectInfoAndProtocol(connectInfo, proto);
        connectStartTime = ServerTimeUtils.currentTimeMillis();
        return Observable.just(connectInfo);
    }

    /**
     * Applied last in each single-line chain; it mutates and returns the same ConnectInfo that was
     * already installed.
     */
    private static ObservableTransformer<ConnectInfo, ConnectInfo> connectInfoMapper() {
        return upstream -> upstream.map(connectInfo -> resolveTrojanDoh(connectInfo));
    }

    /**
     * Multi-line counterpart that fills the per-host resolved address map.
     */
    private static ObservableTransformer<MultiConnectInfo, MultiConnectInfo> multiConnectInfoMapper() {
        return upstream -> upstream.map(testResult -> resolveMultiTrojanDoh(testResult));
    }

    /**
     * Adds lines to exclude from the request, based on the user's rights, the line cache and the selected region
     *
     * @param selectedRegion region chosen by the user, may be null
     * @param connectSuccess lines that passed the test
     * @param result         lines to exclude
     */
    private void filterAvailableLines(@Nullable RegionList.Region selectedRegion, Set<Integer> connectSuccess, Set<Integer> result) {
        // Works on a copy, so connectSuccess itself is never changed here. For a user who is not
        // expired, paid lines are removed from the copy; if nothing usable remains, the exclude
        // set is emptied.
        Set<Integer> availableLines = new HashSet<>(connectSuccess);
        boolean isExpired = SessionManager.getInstance().isUserExpiredNow();
        if (!isExpired) {
            List<LineInfo> lineInfos = LineManager.getInstance().getAllLines();
            if (lineInfos != null && !lineInfos.isEmpty()) {
                for (LineInfo line : lineInfos) {
                    if (!line.isFree) {
                        availableLines.remove(line.id);
                    }
                }
            }
        }
        if (availableLines.isEmpty()) {
            result.clear();
        }
        // Lines the cache reports from earlier successes are added to the exclude set.
        List<Integer> connectSuccessInPast = AvailableLineCache.getInstance().getAvailableNodes(connectSuccess, selectedRegion);
        if (connectSuccessInPast != null && !connectSuccessInPast.isEmpty()) {
            result.addAll(connectSuccessInPast);
        }
        // Auto regions and regions without lines keep the exclude set as built so far.
        if (selectedRegion == null || selectedRegion.isAuto()) {
            return;
        }
        if (selectedRegion.lines == null || selectedRegion.lines.isEmpty()) {
            return;
        }
        // if every usable line of the selected region is excluded, allow them again
        Set<Integer> connectedFreeLines = new LinkedHashSet<>();
        int unConnectedCount = 0;
        boolean isExpiredNow = SessionManager.getInstance().isUserExpiredNow();
        for (LineInfo line : selectedRegion.lines) {
            if (!line.isFree && !isExpiredNow) {
                continue;
            }
            if (result.contains(line.id)) {
                connectedFreeLines.add(line.id);
            } else {
                unConnectedCount += 1;
            }
        }
        if (connectedFreeLines.isEmpty()) {
            return;
        }
        if (unConnectedCount <= 0) {
            result.removeAll(connectedFreeLines);
        }
    }

    private Observable<ConnectInfo> requestConnect(@Nullable final RegionList.Region selectedRegion,
                                                   final RxHttpJsonParam request) {
        // Non-forced, so exclude_line is sent whenever it is non-empty.
        return requestAndBindResult(false, selectedRegion, request);
    }

    // the excluded lines are not sent with this request
    private Observable<ConnectInfo> requestConnectForced(@Nullable final RegionList.Region selectedRegion,
                                                         final RxHttpJsonParam request) {
        return requestAndBindResult(true, selectedRegion, request);
    }

    private void setConnectInfoAndProtocol(final ConnectInfo connectInfo, final String proto) {
        applyConnectInfo(connectInfo, connectInfo, proto);
    }

    private void setMultiConnectInfo(final ConnectInfo connectInfo, final MultiConnectInfo multiConnectInfo, final String proto) {
        applyConnectInfo(connectInfo, multiConnectInfo, proto);
    }

    /**
     * Installs the info, sets its protocol and replaces connectState. multiConnect is true only
     * when the response is a MultiConnectInfo, so single-line installs start with an inactive
     * state.
     */
    private void applyConnectInfo(final ConnectInfo connectInfo, final ConnectResponse response, final String proto) {
        this.connectInfo = connectInfo;
        this.connectInfo.setProtocol(proto);
        final ConnectState state = new ConnectState();
        if (response instanceof MultiConnectInfo) {
            state.multiConnect = true;
        }
        this.connectState = state;
    }

    // a cached connect info is valid for one hour
    private ConnectInfo getValidCache(ConnectInfo info) {
        if (info != null && ServerTimeUtils.getErrorRangeElapsed() - info.getCacheTime() < 3600000L) {
            LogUtils.i(tag, "use connect cache + " + info.toString());
            return info;
        }
        return null;
    }

    /**
     * Non-forced best-line connect.
     */
    public Observable<ConnectInfo> connectBest(RegionList.Region selectedRegion) {
        return connectBestLine(selectedRegion, false);
    }

    /**
     * The best line for the protocol goes in the path, with 0 when the region has none.
     * forceReconnect only switches recommendLine off; the request itself always goes through the
     * non-forced requestConnect.
     */
    public Observable<ConnectInfo> connectBestLine(final RegionList.Region selectedRegion, boolean forceReconnect) {
        final String proto = getProtocolName();
        LogUtils.i("region => " + selectedRegion.name + " protocol => " + proto);
        LineInfo bestLine = selectedRegion.getBestConnectLine(proto);
        RxHttpJsonParam req = RequestFactory.create(String.format(Locale.US, "/line/connect/%d", bestLine == null ? 0 : bestLine.id))
                .setDomainToConnectUrlIfAbsent()
                .add("proto", proto)
                .add("available_proto", supportedProtocols)
                .add("userID", SessionManager.getInstance().getUserInfoOrEmpty().user_id)
                .add("methods", getMethodsFor(proto));
        boolean recommendLine = selectedRegion.isAuto() && !forceReconnect;
        return requestConnect(selectedRegion, req
                        .add("recommendLine", recommendLine)
                        .add("enableMpx", true))
                .flatMap((connectInfo) -> onRegionConnected(selectedRegion, proto, connectInfo))
                .compose(connectInfoMapper());
    }

    /**
     * Saves the recommended line only when the region is auto; otherwise it behaves like
     * onConnectSuccess.
     */
    private ObservableSource<ConnectInfo> onRegionConnected(RegionList.Region selectedRegion, String proto, ConnectInfo connectInfo) throws Exception {
        connectInfo.setCacheTime(ServerTimeUtils.getErrorRangeElapsed());
        if (selectedRegion.isAuto()) {
            TikAvailable.get().saveRecommendLine(connectInfo.lineID);
        }
        setConnectInfoAndProtocol(connectInfo, proto);
        connectStartTime = ServerTimeUtils.currentTimeMillis();
        return Observable.just(connectInfo);
    }

    /**
     * Installs the result of a direct line connect without touching the recommended line.
     */
    private ObservableSource<ConnectInfo> onFreeConnected(String proto, ConnectInfo connectInfo) throws Exception {
        connectInfo.setCacheTime(ServerTimeUtils.getErrorRangeElapsed());
        setConnectInfoAndProtocol(connectInfo, proto);
        connectStartTime = ServerTimeUtils.currentTimeMillis();
        return Observable.just(connectInfo);
    }

    /**
     * The line test finishes before the request is sent, and the same request object is then
     * extended with line ids, so it must not be reused for another call.
     */
    private Observable<ConnectInfo> requestAndBindResult(boolean forceReconnect,
                                                         final RegionList.Region region,
                                                         RxHttpJsonParam req) {
        return fetchTestResults(req)
                .flatMap(connectSuccess -> requestConnectWithLines(region, req, forceReconnect, connectSuccess));
    }

    /**
     * Same preparation as requestConnectWithLines, but exclude_line is always sent when non-empty,
     * because this path has no forced variant.
     */
    private ObservableSource<MultiConnectInfo> requestMultiWithLines(final RegionList.Region region,
                                                                     RxHttpJsonParam req,
                                                                     GOAvailable.Result testResult) throws Exception {
        // Reports the raw test result and feeds the cache before filterAvailableLines reads the
        // cache again.
        ReportManager.getInstance().getAdTracker().reportLineTest(testResult);
        AvailableLineCache.getInstance().applyResult(testResult);
        Set<Integer> connectSuccess = testResult.getReleaseAvailable();
        Set<Integer> result = testResult.getReleaseExclude();
        filterAvailableLines(region, connectSuccess, result);
        if (!connectSuccess.isEmpty()) {
            req.add("available_line", connectSuccess.toArray());
        }
        if (!result.isEmpty()) {
            req.add("exclude_line", result.toArray());
        }
        return req
                .asClass(MultiConnectInfo.class)
                .doOnNext(connectInfo -> handleMultiConnectResult(testResult, connectInfo));
    }

    /**
     * The tracker and cache see the raw test result; filterAvailableLines may then change the
     * exclude set before it is attached.
     */
    private ObservableSource<ConnectInfo> requestConnectWithLines(final RegionList.Region region,
                                                                  RxHttpJsonParam req,
                                                                  boolean forceReconnect,
                                                                  GOAvailable.Result testResult) throws Exception {
        ReportManager.getInstance().getAdTracker().reportLineTest(testResult);
        AvailableLineCache.getInstance().applyResult(testResult);
        Set<Integer> connectSuccess = testResult.getReleaseAvailable();
        Set<Integer> result = testResult.getReleaseExclude();
        filterAvailableLines(region, connectSuccess, result);
        if (!connectSuccess.isEmpty()) {
            req.add("available_line", connectSuccess.toArray());
        }
        // A forced reconnect omits exclude_line so the server may hand back a line that was
        // excluded.
        if (!result.isEmpty() && !forceReconnect) {
            req.add("exclude_line", result.toArray());
        }
        return req
                .asClass(ConnectInfo.class)
                .doOnNext((connectInfo) -> onConnectResult(testResult, connectInfo));
    }

    /**
     * Records use only for successful connects. A tracker failure is printed and swallowed so it
     * cannot fail the connect stream.
     */
    private static void onConnectResult(GOAvailable.Result testResult, ConnectInfo connectInfo) throws Exception {
        if (connectInfo.isSuccess()) {
            AvailableLineCache.getInstance().recordUse(connectInfo.getLineId());
        }
        try {
            // statistics connect result
            ReportManager.getInstance().getAdTracker().reportConnectResult(testResult, connectInfo.lineID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the returned hosts to line ids by matching each line's ipaddr. Removing matched hosts
     * stops the scan once all are found and keeps two lines with the same address from both being
     * counted; any exception is printed and swallowed.
     */
    private void handleMultiConnectResult(GOAvailable.Result testResult, MultiConnectInfo connectInfo) throws Exception {
        try {
            Set<String> serverHosts = collectServerHosts(connectInfo);
            List<Integer> connectLines = new ArrayList<>();
            if (!serverHosts.isEmpty()) {
                for (LineInfo line : LineManager.getInstance().getAllLines()) {
                    if (serverHosts.remove(line.ipaddr)) {
                        connectLines.add(line.getId());
                        if (serverHosts.isEmpty()) {
                            break;
                        }
                    }
                }
            }
            // statistics connect result of multiple lines
            ReportManager.getInstance().getAdTracker().reportMultiConnectResult(testResult, connectLines);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One host per config, from the first protocol branch whose config object exists; the set
     * merges configs that point at the same host.
     */
    private Set<String> collectServerHosts(MultiConnectInfo connectInfo) {
        Set<String> serverHosts = new HashSet<>();
        if (connectInfo != null && connectInfo.configs != null) {
            for (ConnectInfo.Config c : connectInfo.configs) {
                if (c.isSs() && c.getSsConf() != null) {
                    serverHosts.add(c.getSsConf().getServerOrHost());
                } else if (c.isTrojan() && c.trojanConf != null) {
                    serverHosts.add(c.trojanConf.getServerOrHost());
                } else if (c.isGts() && c.gtsConf != null) {
                    serverHosts.add(c.gtsConf.getServerOrHost());
                } else if (c.isWs() && c.sswConf != null) {
                    serverHosts.add(c.sswConf.getServerOrHost());
                }
            }
        }
        return serverHosts;
    }

    /**
     * Moves the blocking line test off the caller's thread onto the io scheduler.
     */
    private Observable<GOAvailable.Result> fetchTestResults(RxHttpJsonParam req) {
        return Observable.just(0)
                .observeOn(Schedulers.io())
                .map(start -> fetchTestedLines(start));
    }

    /**
     * Sets the shared tester's TCP timeout before each blocking run, so each test uses 3000 ms
     * regardless of earlier callers.
     */
    private static GOAvailable.Result fetchTestedLines(final Integer start) throws Exception {
        // current use 3000 ms timeout
        int tcpTimeout = 3000;
        GOAvailable.Companion.getShared()
                .getStopTcpTestPb().setTimeoutMillis(tcpTimeout);
        return GOAvailable.Companion.getShared().getTestLinesBlocking();
    }

    /**
     * Reports the duration while connectInfo is still set, since reportDuration needs it. It sends
     * the disconnect with the line id and session and then resets local state right after
     * subscribing, whatever the server answers.
     */
    @SuppressLint("CheckResult")
    public void disconnect2() {
        if (connectInfo == null) {
            return;
        }
        reportDuration();
        RequestFactory.create(String.format(Locale.US, "/line/disconnect/%d", connectInfo.lineID))
                .setDomainToConnectUrlIfAbsent()
                .add("boostSession", connectInfo.session)
                .asClass(BaseResponse.class)
                .subscribe(resp -> onDisconnected(resp), new ConnectCallback(this));
        reset();
    }

    private void onDisconnected(BaseResponse response) throws Exception {
        LogUtils.i(tag, "disconnect() success ");
    }

    /**
     * Clears the connection and its selection state; the report fields in reqConnectionInfo are
     * left as they are.
     */
    public void reset() {
        connectInfo = null;
        connectState = null;
    }

    private void onDisconnectError(ErrorInfo errorInfo) throws Exception {
        LogUtils.w(tag, "disconnect() error -> " + errorInfo);
    }

    /**
     * Static bridge that lets callback objects reach the private error handler; any checked
     * exception is rethrown unchecked through sneakyThrow.
     */
    public static void handleDisconnectError(ConnectManager manager, ErrorInfo errorInfo) {
        try {
            manager.onDisconnectError(errorInfo);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Same bridge for the report-upload error path, which persists the unsent report.
     */
    public static void handleSummitError(ConnectManager manager, ErrorInfo errorInfo) {
        try {
            manager.onSummitFailed(errorInfo);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates unchanged; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }

    /**
     * With a null region, filterAvailableLines still adds the cached lines to the exclude set and
     * then returns before the region step; recommendLine is always false here.
     */
    public Observable<ConnectInfo> connectLine(int id) {
        String proto = getProtocolName();
        return requestConnect(null, RequestFactory.create(String.format(Locale.US, "/line/connect/%d", id))
                .setDomainToConnectUrlIfAbsent()
                .add("proto", proto)
                .add("available_proto", supportedProtocols)
                .add("userID", SessionManager.getInstance().getUserInfoOrEmpty().user_id)
                .add("methods", getMethodsFor(proto))
                .add("recommendLine", false)
                .add("enableMpx", true))
                .flatMap((connectInfo) -> onFreeConnected(proto, connectInfo))
                .compose(connectInfoMapper());
    }

    /**
     * Uses the smaller protocol list. regionID is sent only for a concrete region, while an auto
     * region asks the server to recommend lines instead.
     */
    public Observable<MultiConnectInfo> connectMultiple(RegionList.Region selectedRegion, int lineCount) {
        String proto = getProtocolName();
        selectedRegion.getBestConnectLine(proto);
        RxHttpJsonParam req = RequestFactory.create("/line/connectmultiple")
                .setDomainToConnectUrlIfAbsent()
                .add("lineCount", lineCount)
                .add("proto", proto)
                .add("available_proto", multiProtocols)
                .add("userID", SessionManager.getInstance().getUserInfoOrEmpty().user_id)
                .add("methods", getMethodsFor(proto))
                .add("recommendLine", selectedRegion.isAuto())
                .add("enableMpx", true);
        if (!selectedRegion.isAuto()) {
            req.add("regionID", selectedRegion.regionId);
        }
        return requestMultiConnect(selectedRegion, req)
                .flatMap((connectInfo) -> onMultiConnected(proto, selectedRegion, connectInfo))
                .compose(multiConnectInfoMapper());
    }

    private Observable<MultiConnectInfo> requestMultiConnect(final RegionList.Region selectedRegion, final RxHttpJsonParam req) {
        return fetchTestResults(req).flatMap(testResult -> requestMultiWithLines(selectedRegion, req, testResult));
    }

    /**
     * On success it builds a summary ConnectInfo from the first config with a random session and
     * line id -1. A known line may then replace the id and name, and the whole response is
     * installed as a multi connection. A failed response installs nothing but is still emitted.
     */
    private ObservableSource<MultiConnectInfo> onMultiConnected(String proto, RegionList.Region selectedRegion, MultiConnectInfo connectInfo) throws Exception {
        if (connectInfo.isSuccess()) {
            ConnectInfo newConnectInfo = new ConnectInfo();
            newConnectInfo.protocol = proto;
            newConnectInfo.protoName = proto;
            newConnectInfo.session = (UUID.randomUUID().toString());
            BoostInfo server = pickFirstBoostInfo(connectInfo);
            newConnectInfo.lineName = server != null ? server.getServerOrHost() + "-" + server.port : "error server";
            newConnectInfo.setLineId(-1);
            newConnectInfo.setCacheTime(ServerTimeUtils.getErrorRangeElapsed());
            if (connectInfo.configs != null && !connectInfo.configs.isEmpty()) {
                newConnectInfo.setConfig(connectInfo.configs.get(0));
                applyLineFromConfigs(connectInfo, newConnectInfo);
                // Only a line found in the region list, with an id above 0, is saved as the
                // recommended line.
                if (selectedRegion.isAuto() && newConnectInfo.getLineId() > 0) {
                    // save recommended line
                    TikAvailable.get().saveRecommendLine(newConnectInfo.getLineId());
                }
            }
            setMultiConnectInfo(newConnectInfo, connectInfo, proto);
            connectStartTime = ServerTimeUtils.currentTimeMillis();
        }
        return Observable.just(connectInfo);
    }

    /**
     * Indexes the configs by host, skipping empty hosts, then scans every region. There is no
     * break, so when several lines match, the last one found sets the id and name.
     */
    private static void applyLineFromConfigs(MultiConnectInfo connectInfo, ConnectInfo newConnectInfo) {
        List<RegionList.Region> regionList = LineManager.getInstance().getRegionList();
        if (regionList == null || regionList.isEmpty()) {
            return;
        }
        // hosts of the returned configs
        Map<String, ConnectInfo.Config> ipPortMapping = new HashMap<>();
        for (ConnectInfo.Config c : connectInfo.configs) {
            if (!TextUtils.isEmpty(c.host)) {
                ipPortMapping.put(c.host, c);
            }
        }
        for (RegionList.Region region : regionList) {
            CopyOnWriteArrayList<LineInfo> lines = region.lines;
            if (lines == null) {
                continue;
            }
            for (LineInfo line : lines) {
                if (ipPortMapping.containsKey(line.ipaddr)) {
                    newConnectInfo.setLineId(line.id);
                    newConnectInfo.lineName = line.name;
                }
            }
        }
    }

    public boolean isSsConnected() {
        return connectInfo != null && connectInfo.isSs();
    }

    public boolean isTrojanConnected() {
        return connectInfo != null && connectInfo.isTrojan();
    }

    /**
     * Reads the field through the getter twice; the result is the same as the direct checks above.
     */
    public boolean isGtsConnected() {
        return getConnectInfo() != null && getConnectInfo().isGts();
    }

    public boolean isBtSupported() {
        // Copies the field to a local so the null check and the read use the same object.
        ConnectInfo info = connectInfo;
        return info != null && info.supportBT;
    }

    public boolean isVpnPrepared() {
        return ProxyRegistry.isEnabled();
    }

    /**
     * return true if the current connection uses ws
     */
    public boolean isWsConnected() {
        final ConnectInfo info = connectInfo;
        return info != null && info.isWs();
    }

    /**
     * Logs the failure and saves the current report as JSON under the same key used by
     * reportConnectInfo, so the report is kept after the upload fails.
     */
    private void onSummitFailed(ErrorInfo errorInfo) throws Exception {
        LogUtils.w(tag, "summitConnectionInfo() error -> " + errorInfo);
        if (reqConnectionInfo != null) {
            String json = JsonUtils.toJson(reqConnectionInfo);
            PrefsUtils.putValue(BaseApp.getAppContext2(), "connect_info_key", json);
        }
    }

    public Observable<ConnectInfo> connectRegion(RegionList.Region selectedRegion) {
        return getConnectRegion(selectedRegion, false);
    }

    /**
     * Forced variant: exclude_line is left out of the request.
     */
    public Observable<ConnectInfo> connectRegionForced(RegionList.Region selectedRegion) {
        return getConnectRegion(selectedRegion, true);
    }


    /**
     * Only Trojan configs are touched, and only when the app setting enables manual resolution.
     * Any error is printed and reported, and the unchanged info is still returned, so resolution
     * never fails the connect.
     */
    private static ConnectInfo resolveTrojanDoh(ConnectInfo connectInfo) throws Exception {
        if (connectInfo.getConfig() == null) {
            return connectInfo;
        }
        try {
            if (connectInfo.isTrojan()) {
                if (AppSettings.getInstance().getAppInfo().trojan_manually_doh) {
                    // Manually resolve the host over DoH and replace the domain
                    Dns dns = new DnsResolver();
                    ConnectManager.resolveTrojanHost(dns, connectInfo);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ReportManager.getInstance().getAppState().reportException(e);
        }
        return connectInfo;
    }

    private static MultiConnectInfo resolveMultiTrojanDoh(MultiConnectInfo testResult) throws Exception {
        if (testResult.configs == null || testResult.configs.isEmpty()) {
            return testResult;
        }
        // A new map is created on each pass; the try sits inside the loop, so one failing config
        // does not stop the others.
        testResult.hosts = new HashMap<>();
        for (ConnectInfo.Config config : testResult.configs) {
            try {
                if (config.isTrojan()) {
                    if (AppSettings.getInstance().getAppInfo().trojan_manually_doh) {
                        Dns dns = new DnsResolver();
                        collectResolvedHosts(dns, config, testResult.hosts);
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                ReportManager.getInstance().getAppState().reportException(exception);
            }
        }
        return testResult;
    }

    /**
     * Resolves host names through the app's own DNS.
     */
    private static class DnsResolver implements Dns {
        @NonNull
        @Override
        public List<InetAddress> lookup(@NonNull String hostname) throws UnknownHostException {
            try {
                Dns dns = DnsManager.getInstance().buildDns();
                return dns.lookup(hostname);
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    private static void resolveSswHost(Dns dns, ConnectInfo connectInfo) throws UnknownHostException {
        BoostInfo boost = connectInfo.getConfig().sswConf;
        if (boost == null) {
            return;
        }
        String host = boost.host;
        if (TextUtils.isEmpty(host)) {
            host = boost.server;
        }
        if (Ipv4Validator.isValidIpv4(host)) {
            return;
        }
        List<InetAddress> addresses = dns.lookup(host);
        String ip = firstHostAddress(addresses);
        if (!TextUtils.isEmpty(ip)) {
            boost.host = ip;
        }
    }

    /**
     * Copies the config's JSON into the boost info, then replaces a non-IPv4 server with its first
     * resolved address. The original name is kept in server for the SNI.
     */
    private static void resolveTrojanHost(Dns dns, ConnectInfo connectInfo) throws UnknownHostException {
        BoostInfo boost = connectInfo.getConfig().trojanConf;
        if (boost == null) {
            return;
        }
        String ip = null;
        boolean trojanJson = false;
        if (!TextUtils.isEmpty(connectInfo.config.inJson)) {
            boost.trojanJson = connectInfo.config.inJson;
            trojanJson = true;
        }
        String server = boost.server;
        if (!Ipv4Validator.isValidIpv4(server)) {
            List<InetAddress> addresses = dns.lookup(server);
            ip = firstHostAddress(addresses);
            if (!TextUtils.isEmpty(ip)) {
                boost.server = ip;
            }
        }
        // Without Trojan JSON there is nothing more to rewrite.
        if (TextUtils.isEmpty(boost.trojanJson)) {
            return;
        }
        TrojanInfo info;
        try {
            info = JsonUtils.fromJsonString(boost.trojanJson, TrojanInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (info == null || Ipv4Validator.isValidIpv4(info.getRemote_addr())) {
            return;
        }
        // Reuses the server's address when one was found; otherwise it resolves remote_addr
        // separately.
        if (ip == null) {
            List<InetAddress> addresses = dns.lookup(info.getRemote_addr());
            ip = firstHostAddress(addresses);
        }
        if (!TextUtils.isEmpty(ip)) {
            if (info.getSsl() == null) {
                info.setSsl(new TrojanInfo.SslBean());
            }
            if (TextUtils.isEmpty(info.getSsl().getSni())) {
                info.getSsl().setSni(server);
            }
            info.setRemote_addr(ip);
            boost.trojanJson = JsonUtils.toJson(info);
            if (trojanJson) {
                connectInfo.config.inJson = boost.trojanJson;
            }
        }
    }

    /**
     * Collects every non-IPv4 name from the server and the JSON remote_addr, so a name used in
     * both places is looked up once. Results are appended to the shared map under each name.
     */
    private static void collectResolvedHosts(Dns dns, ConnectInfo.Config config, Map<String, List<String>> resolved) {
        BoostInfo boost = config.trojanConf;
        if (boost == null) {
            return;
        }
        Set<String> hosts = new HashSet<>();
        if (!Ipv4Validator.isValidIpv4(boost.server)) {
            hosts.add(boost.server);
        }
        if (!TextUtils.isEmpty(config.inJson)) {
            boost.trojanJson = config.inJson;
        }
        if (!TextUtils.isEmpty(boost.trojanJson)) {
            try {
                TrojanInfo info = JsonUtils.fromJsonString(boost.trojanJson, TrojanInfo.class);
                // A parse result of null throws here and is caught below, so only the server name
                // is then resolved.
                if (!Ipv4Validator.isValidIpv4(info.getRemote_addr())) {
                    hosts.add(info.getRemote_addr());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        for (String host : hosts) {
            try {
                // The entry is created before the lookup, so a failing name still appears in the
                // map with an empty list.
                List<String> ips = resolved.get(host);
                if (ips == null) {
                    ips = new ArrayList<>();
                    resolved.put(host, ips);
                }
                List<InetAddress> addresses = dns.lookup(host);
                List<String> hostAddresses = toHostStrings(addresses);
                ips.addAll(hostAddresses);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    @NonNull
    private static List<String> toHostStrings(List<InetAddress> addresses) {
        List<String> hostAddresses = new ArrayList<>();
        if (addresses != null && !addresses.isEmpty()) {
            for (InetAddress address : addresses) {
                hostAddresses.add(address.getHostAddress());
            }
        }
        return hostAddresses;
    }

    @Nullable
    private static String firstHostAddress(List<InetAddress> addresses) {
        if (addresses.isEmpty()) {
            return null;
        } else {
            return TextUtils.isEmpty(addresses.get(0).getHostAddress()) ? null : addresses.get(0).getHostAddress();
        }
    }

    @Nullable
    private static BoostInfo pickFirstBoostInfo(MultiConnectInfo connectInfo) {
        if (connectInfo == null || connectInfo.configs == null) {
            return null;
        }
        for (ConnectInfo.Config config : connectInfo.configs) {
            if (config == null) {
                continue;
            }
            BoostInfo boostInfo = null;
            if (config.isSs() && config.getSsConf() != null) {
                boostInfo = config.getSsConf();
            } else if (config.isTrojan() && config.trojanConf != null) {
                boostInfo = config.trojanConf;
            } else if (config.isGts() && config.gtsConf != null) {
                boostInfo = config.gtsConf;
            } else if (config.isWs() && config.sswConf != null) {
                boostInfo = config.sswConf;
            }
            if (boostInfo != null && !TextUtils.isEmpty(boostInfo.getServerOrHost())) {
                return boostInfo;
            }
        }
        return null;
    }
}
