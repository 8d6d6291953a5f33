/*
 * Drives a Clash proxy engine as a BoostService: it turns a BoostInfoGroup of servers into a YAML
 * profile, writes it under a stored UUID, applies the service's access-control settings and asks
 * the engine to start. start installs the service factory, init registers the broadcast observer
 * and reports an engine that is already running, apply2 stores the group and stop2 builds and
 * starts from it; with no stored group, the build fails and an ErrorEvent is posted. Engine
 * broadcasts come back through listener, which updates ProxyRegistry, storage and EventBus.
 * Generated node names are kept in nodes so that delays read through ClashRemoteImpl can be mapped
 * back to BoostInfo objects.
 */
package com.melnovio.clash;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.Nullable;

import app.boost.BoostService;
import app.executor.ExecutorUtils;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.JsonUtils;
import com.dralarex.shadowsocks.trojan.TrojanInfo;
import com.dralarex.shadowsocks.ShadowsocksVpnService;
import com.github.kr328.clash.common.CommonInitializer;
import com.github.kr328.clash.service.ClashService;
import com.github.kr328.clash.service.TunService;
import com.github.kr328.clash.service.expose.Broadcasts;
import com.github.kr328.clash.service.expose.ClashKt;
import com.github.kr328.clash.service.expose.ServiceComponents;
import com.github.kr328.clash.service.model.AccessControlMode;
import com.melnovio.common.connect.ConnectManager;
import com.melnovio.common.connect.Ipv4Validator;
import com.melnovio.common.connect.entity.BoostInfo;
import com.melnovio.common.connect.entity.BoostInfoGroup;
import com.melnovio.common.connect.vpn.ProxyRegistry;
import com.melnovio.common.connect.vpn.ServiceUtils;
import com.melnovio.common.connect.vpn.StorageProvider;
import com.melnovio.common.connect.vpn.VpnEvents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;

public class ClashConnector implements BoostService {

    private static final String TAG = "CImpl";
    /**
     * Storage keys: onStarted writes the token and the start time and removes the stop time;
     * onStopped writes the stop time.
     */
    private static final String TOKEN_EVENT = "conn_module_cv_token";
    private static final String START_EVENT = "conn_module_cv_start";
    private static final String STOP_EVENT = "conn_module_cv_stop";

    public interface Stoppable {
        void stop();
    }

    /**
     * setMode accepts only these three values; currentMode is static, so every instance shares it,
     * and it is read each time a profile is built.
     */
    private static final List<String> MODES = Arrays.asList(
        "rule",
        "global",
        "direct"
    );

    private static String currentMode = "rule";
    /**
     * Maps generated proxy names (node00, node01, ...) to their BoostInfo; prepareConfig sets it,
     * and updateProxyStatus returns early while it is null.
     */
    private Map<String, BoostInfo> nodes;
    private BoostInfoGroup config;
    private Broadcasts clashService;
    /**
     * stop2 replaces this with a fresh random UUID string just before the engine starts, and
     * onStarted saves it under TOKEN_EVENT.
     */
    private String token = "";
    private int state = -1;
    /**
     * Receives the engine's broadcasts once init has added it to clashService.
     */
    private final Broadcasts.Observer listener =
        new Broadcasts.Observer() {

        @Override
        public void onServiceRecreated() {

        }

        @Override
        public void onStarted() {
            // Stores the token of the start in progress and the start time, and clears the stop
            // time left by an earlier session.
            StorageProvider.getStorage().putString(TOKEN_EVENT, token);
            StorageProvider.getStorage().putLong(START_EVENT, System.currentTimeMillis());
            StorageProvider.getStorage().remove(STOP_EVENT);
            ProxyRegistry.setEnabled(true);

            EventBus.getDefault().post(new VpnEvents.ConnectedEvent());
            EventBus.getDefault().post(new VpnEvents.ResetEvent());
        }

        @Override
        public void onProfileChanged() {

        }

        @Override
        public void onProfileLoaded() {

        }

        @Override
        public void onEvent(@Nullable String event, @Nullable String message) {
            // When a health check starts, stopRemote runs 200 ms later and checks all proxies;
            // when the check is done, fresh delays are read and posted as a PingResultEvent.
            // health_check_qualities and any other event change nothing.
            if ("health_check_process_start".equals(event)) {
                ExecutorUtils.postDelayed(() -> ClashRemoteImpl.INSTANCE.stopRemote(), 200);
            } else if ("health_check_process_done".equals(event)) {
                updateProxyStatus();
            } else if ("health_check_qualities".equals(event)) {

            }
        }

        @Override
        public void onStopped(@Nullable String message) {
            // A null or empty message counts as a normal stop. Any other text is posted as an
            // ErrorEvent, wrapped in an Exception.
            // The app's own stop runs the stoppable first, which ends its connection; a normal stop
            // while it still holds one is the engine's own (the free time ran out). That ends as a
            // user's disconnect: the main screen's ("disconnected": it decides by what it shows,
            // as another engine's stop may have reached it first), and the stoppable's (the
            // server's session and the report).
            boolean ownStop = TextUtils.isEmpty(message) && ConnectManager.getInstance().getConnectInfo() != null;
            if (ownStop) EventBus.getDefault().post("disconnected");
            if (ownStop && stoppable != null) stoppable.stop();
            // The proxy is marked off and the stop time stored on every stop, whether normal or
            // failed.
            ProxyRegistry.setEnabled(false);
            StorageProvider.getStorage().putLong(STOP_EVENT, System.currentTimeMillis());
            if (TextUtils.isEmpty(message)) {
                EventBus.getDefault().post(new VpnEvents.StopEvent());
            } else {
                EventBus.getDefault().post(new VpnEvents.ErrorEvent(TAG, message, new Exception(message)));
            }
        }
    };
    private Stoppable stoppable;

    /**
     * isActive calls the stoppable, and onStopped calls it on a normal stop while ConnectManager
     * still reports a connection.
     */
    public ClashConnector(Stoppable stoppable) {
        this.stoppable = stoppable;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public BoostInfoGroup getInfo() {
        return config;
    }

    @Override
    public void apply2(BoostInfoGroup group) {
        // Only stores the group; nothing is built until stop2 reads it back through getInfo.
        this.config = group;
    }

    @Override
    public void start(Application application, boolean needInit, Object argRemote) {
        // Installs a new ClashServiceAdapter.Factory as the global ServiceComponents factory, so
        // engine components created afterwards are ClashServiceAdapters; needInit also binds the
        // remote manager.
        CommonInitializer.init(application);
        ClashServiceAdapter.Factory f = new ClashServiceAdapter.Factory();
        ServiceComponents.factory = f;
        if (needInit) {
            ClashRemoteImpl.INSTANCE.init(application);
        }
    }

    @Override
    public void release() {

    }

    @Override
    public void init(Context context) {
        // Binds the remote first. Under the class lock, the Broadcasts object is created and the
        // observer added only when none exists yet, while register runs on every call.
        ClashRemoteImpl.INSTANCE.init(context);
        synchronized (ClashConnector.class) {
            if (clashService == null) {
                clashService = new Broadcasts((Application) getContext().getApplicationContext());
                clashService.addObserver(listener);
            }
        }

        clashService.register();
        // The running check runs on the serial executor, off the caller's thread and in order with
        // any other tasks queued there.
        AsyncTask.SERIAL_EXECUTOR.execute(this::checkAndConnect);
    }

    @Override
    public boolean checkPermission(Context context) {
        // True when either engine service is running.
        return ServiceUtils.isAnyServiceRunning(context, ClashService.class, TunService.class);
    }

    @Override
    public void stop2() {
        // Builds and writes the profile, then starts the engine under a new token. Any failure,
        // such as a null group or "no supported protocol" from startWithConfig, is posted as an
        // ErrorEvent, and the engine is then not started.
        try {
            Context context = getContext();
            UUID uuid = loadOrCreateUuid(context);
            BoostInfoGroup config = getInfo();
            prepareConfig(context, uuid, config);
            token = UUID.randomUUID().toString();
            ClashKt.startClash(context, true);
        } catch (Exception e) {
            EventBus.getDefault().post(new VpnEvents.ErrorEvent(TAG, e.getMessage(), e));
        }
    }

    @Override
    public boolean isActive() {
        // Runs the stoppable first, then asks ShadowsocksVpnService to stop; it always returns
        // true.
        if (stoppable != null) {
            stoppable.stop();
        }
        Context context = getContext();
        ShadowsocksVpnService.sendStop(context);
        return true;
    }

    @Override
    public void reset() {
        updateProxyStatus();
    }

    @Override
    public int getPriority() {
        return state;
    }

    @Override
    public int getState() {
        // 7891 is the socks-port written into every profile by startWithConfig, and prepareConfig
        // registers it with ProxyRegistry as the local port.
        return 7891;
    }

    /** 准备clash运行环境 */
    private void prepareConfig(Context context, UUID uuid, BoostInfoGroup config) throws Exception {
        // Each name comes from the map's size at that step, so names are unique and follow
        // getInfos order: the 1st info gets node00, the 10th node09 and the 11th node010.
        Map<String, BoostInfo> infoWithName = new LinkedHashMap<>();
        for (BoostInfo info : config.getInfos()) {
            String proxyName = "node0" + infoWithName.size();
            infoWithName.put(proxyName, info);
        }
        nodes = infoWithName;
        String name = config.getKey();
        // startWithConfig throws when no node yields an entry; nodes has then already been
        // replaced, but the settings below keep their earlier values.
        startWithConfig(context, uuid, name, config, infoWithName);
        ProxyRegistry.setLocalPort(getState());

        ClashSettings setting = ClashSettings.getInstance();
        setting.getServiceStore().setBypassPrivateNetwork(true);
        setting.getServiceStore().setAccessControlMode(AccessControlMode.DenySelected);
        // The packages from config.getNames(), minus this app's own, become the selected list for
        // DenySelected mode; the LinkedHashSet drops repeated names and keeps their order.
        Set<String> pkgs = new LinkedHashSet<>(config.getNames());
        pkgs.remove(context.getPackageName());
        setting.getServiceStore().setAccessControlPackages(pkgs);
        // The uuid that names the written profile is made active, and the group's key is its shown
        // name.
        setting.getServiceStore().setActiveProfile(uuid);
        setting.setSelectedProfileName(name);
    }

    private static void startClashCore(Context context, UUID uuid, String name, String data) {
        // Only writes the profile text under uuid; stop2 starts the engine afterwards.
        ClashKt.writeProfileText(context, uuid, name, data);
    }

    /** 检测并推动连接动作 */
    private void checkAndConnect() {
        // Refreshes the running flag before reading it. If the engine already runs, the proxy is
        // marked on and a ConnectedEvent posted; otherwise a log line is written.
        clashService.refreshClashRunning();
        if (clashService.getClashRunning()) {
            onConnectionChanged(true);
        } else {
            LogUtils.i("not connect...");
        }
    }

    private UUID loadOrCreateUuid(Context context) {
        // The id is kept in the private clash_conf preferences, so every build reuses one profile
        // uuid. An empty value, or one that UUID.fromString rejects, leads to a new random id,
        // which replaces the stored value.
        SharedPreferences sp = context.getSharedPreferences("clash_conf", Context.MODE_PRIVATE);
        try {
            String uid = sp.getString("clash_uuid", "");
            if (!TextUtils.isEmpty(uid)) {
                return UUID.fromString(uid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        UUID uuid = UUID.randomUUID();
        sp.edit().putString("clash_uuid", uuid.toString()).apply();
        return uuid;
    }

    private void onConnectionChanged(boolean connected) {
        if (connected) {
            LogUtils.i("Connected...");
            ProxyRegistry.setEnabled(true);
            EventBus.getDefault().post(new VpnEvents.ConnectedEvent());
        } else {
            ProxyRegistry.setEnabled(false);
        }
    }

    private Context getContext() {
        return FobApp.getAppContext();
    }

    private static String buildDnsProxySection(BoostInfoGroup config, List<String> domains) {
        // Adds a dns-proxy only when the group is enabled: each domain goes DIRECT and anything
        // else to PROXY, so domains [a.com] gives DOMAIN-SUFFIX,a.com,DIRECT then MATCH,PROXY. The
        // direct-ip-rule is always enabled, and it lists ProxyRegistry's addresses only when there
        // are some.
        StringBuilder dnsProxy = new StringBuilder("\nclash-for-tsg:");
        // 启动dns分流代理
        if (config.isEnabled()) {
            dnsProxy.append("\n  dns-proxy:");
            dnsProxy.append("\n    enable: true");
            dnsProxy.append("\n    copy-rules: mode-all");
            dnsProxy.append("\n    custom-rules: ");
            for (String domain : domains) {
                dnsProxy.append("\n      - DOMAIN-SUFFIX,");
                dnsProxy.append(domain);
                dnsProxy.append(",DIRECT");
            }
            dnsProxy.append("\n      - MATCH,PROXY");
        }
        Set<String> ips = ProxyRegistry.getIpAddresses();
        dnsProxy.append("\n  direct-ip-rule:");
        dnsProxy.append("\n    enable: true");
        if (ips != null && !ips.isEmpty()) {
            dnsProxy.append("\n    ip-list:");
            for (String ip : ips) {
                dnsProxy.append("\n      - ").append(ip);
            }
        }
        return dnsProxy.toString();
    }

    private static String buildDnsSection(BoostInfoGroup config, List<String> domains) {
        // A null or empty hosts section leaves a blank line and sets use-hosts to false; otherwise
        // the section gets a "hosts: " prefix and use-hosts is true.
        String hostsSection = buildHostsSection(config);
        if (TextUtils.isEmpty(hostsSection)) {
            hostsSection = "";
        } else {
            hostsSection = "hosts: " + hostsSection;
        }
        return  "\n" + hostsSection + "\n" +
            "dns:\n" +
                "  enable: true\n" +
                "  ipv6: false\n" +
                "  use-hosts: " + !TextUtils.isEmpty(hostsSection) + "\n" +
                "  listen: 0.0.0.0:1053\n" +
                "  enhanced-mode: redir-host\n" +
                "  fake-ip-range: 198.18.0.1/16\n" +
                "  nameserver-policy:\n" +
                "    '+.service-a.example': 'https://1.1.1.1/dns-query'\n" +
                "    '+.service-b.example': 'https://1.1.1.1/dns-query'\n" +
                "  default-nameserver:\n" +
                "    - udp://1.1.1.1:53\n" +
                "    - udp://8.8.8.8:53\n" +
                "    - tcp://1.1.1.1:53\n" +
                "    - tcp://8.8.8.8:53\n" +
                "  nameserver:\n" +
                "    - udp://1.1.1.1:53\n" +
                "    - udp://8.8.8.8:53\n" +
                "    - tcp://1.1.1.1:53\n" +
                "    - tcp://8.8.8.8:53\n" +
                "    - tls://1.1.1.1:853\n" +
                "  fallback:";
    }

    private static String buildHostsSection(BoostInfoGroup config) {
        StringBuilder sb = new StringBuilder();
        Map<String, List<String>> hosts = config.getHosts();
        if (hosts == null || hosts.isEmpty()) {
            return null;
        }
        for (Map.Entry<String, List<String>> entry : hosts.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            sb.append("\n")
                .append("  ")
                .append("'")
                .append(entry.getKey())
                .append("'")
                .append(": ")
                .append(entry.getValue().get(0));
        }
        return sb.toString();
    }

    private static String getServerAddress(BoostInfo info) {
        // host wins whenever it is non-empty.
        return !TextUtils.isEmpty(info.host) ? info.host : info.server;
    }

    /**
     * 生成clash配置
     * @param context
     * @param uuid 配置id
     * @param profilename 配置名称
     * @param config 配置信息
     * @param nodes 节点集合
     * @throws Exception
     */
    private static void startWithConfig(Context context, UUID uuid, String profilename,
        BoostInfoGroup config, Map<String, BoostInfo> nodes) throws Exception {
        // domainOrIp collects, in order, the non-IPv4 server addresses found while building
        // entries, then the group's tags, then ProxyRegistry's domains; the DNS proxy and the rule
        // section send each of them DIRECT.
        List<String> domainOrIp = new ArrayList<>();
        Map<String, String> nodesWithInfo = buildProxyEntries(nodes, domainOrIp);
        // An empty map means no node gave an entry, so no profile is written and stop2 reports the
        // exception.
        if (nodesWithInfo.isEmpty()) {
            throw new Exception("no supported protocol");
        }
        domainOrIp.addAll(config.getTags());
        domainOrIp.addAll(ProxyRegistry.getDomains());

        StringBuilder proxies = new StringBuilder();
        StringBuilder urlTestProxies = new StringBuilder();
        // Each node's name goes into the url-test group's list and its full definition into
        // proxies, both in node order.
        for (Map.Entry<String, String> entry : nodesWithInfo.entrySet()) {
            urlTestProxies.append("\n      - ").append(entry.getKey());
            proxies.append(entry.getValue());
        }

        String dns = buildDnsSection(config, domainOrIp);
        String rules = buildRuleSection(domainOrIp);
        // mode is direct only in direct mode and rule otherwise; in global mode the rule section
        // is empty, so only MATCH,ProxyGroup remains and all traffic goes through the group, which
        // probes the URL every 300 seconds and switches only for a gain above 150 ms.
        String params = "mode: " + getMode() + "\n" +
                "loglevel: silent\n" +
                "socks-port: 7891\n" +
                "allow-lan: false" +
                buildDnsProxySection(config, domainOrIp) +
                dns +
                "\nproxies: " + proxies +
                "\nproxy-groups:\n" +
                "  - name: \"ProxyGroup\"\n" +
                "    type: url-test\n" +
                "    proxies:" + urlTestProxies.toString() + "\n" +
                "    url: 'http://www.gstatic.com/generate_204'\n" +
                "    tolerance: 150\n" +
                "    interval: 300\n" +
                "    fail-test: true\n" +
                "rules: " +
                rules +
                "\n  - MATCH,ProxyGroup";
        startClashCore(context, uuid, profilename, params);
    }

    /** 构建节点信息 */
    private static Pair<String, String> buildProxyEntry(
        String name, BoostInfo info, List<String> domainOrIp) {
        // Any address that is not an IPv4 literal is added to domainOrIp, even when the protocol
        // below is unsupported and null is returned.
        String address = getServerAddress(info);
        if (!Ipv4Validator.isValidIpv4(address)) {
            domainOrIp.add(address);
        }
        // The key holds the comment and name lines and the value the settings; buildProxyEntries
        // joins them and compares values to drop repeats.
        if (info.isSS()) {
            String key = "\n  # ss\n  - name: \"" + name + "\"";
            String value = "\n    type: ss" +
                "\n    server: " + address +
                "\n    port: " + info.port +
                "\n    cipher: " + info.method +
                "\n    password: " + info.password +
                "\n    udp: true";
            return new Pair<>(key, value);
        } else if (info.isTrojan()) {
            // Missing ssl or websocket objects are replaced with empty ones so the getters below
            // can be read; a Host header is sent only for a non-empty websocket host, and
            // skip-cert-verify is the opposite of the ssl verify flag.
            TrojanInfo trojanInfo = JsonUtils.fromJsonString(info.trojanJson, TrojanInfo.class);
            if (trojanInfo.getSsl() == null) {
                trojanInfo.setSsl(new TrojanInfo.SslBean());
            }
            if (trojanInfo.getWebsocket() == null) {
                trojanInfo.setWebsocket(new TrojanInfo.WebsocketBean());
            }
            Map<String, String> headers = new HashMap<>();
            if (!TextUtils.isEmpty(trojanInfo.getWebsocket().getHost())) {
                headers.put("Host", trojanInfo.getWebsocket().getHost());
            }
            StringBuilder headersBuilder = new StringBuilder();
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if (TextUtils.isEmpty(entry.getValue())) {
                    continue;
                }
                headersBuilder
                    .append("\n        ")
                    .append(entry.getKey())
                    .append(": ")
                    .append(entry.getValue());
            }
            if (headersBuilder.length() > 0) {
                // Without a Host header the builder stays empty and ws-opts ends after path.
                headersBuilder.insert(0, "headers: ");
            }
            String key = "\n  # trojan-ws\n  - name: \"" + name + "\"";
            String value = "\n    type: trojan" +
                "\n    server: " + address +
                "\n    port: " + info.port +
                "\n    password: " + info.password +
                "\n    network: ws" +
                "\n    sni: " + trojanInfo.getSsl().getSni() +
                "\n    skip-cert-verify: " + !trojanInfo.getSsl().isVerify() +
                "\n    udp: true" +
                "\n    ws-opts: " +
                "\n      path: " + trojanInfo.getWebsocket().getPath() +
                "\n      " + headersBuilder;
            return new Pair<>(key, value);
        } else if (info.isSSW()) {
            long timeout = TimeUnit.SECONDS.toMillis(10);
            // server uses getServerAddress, but the plugin's host line is info.host as it is, so
            // it is blank when host is empty; the username goes into the Shadowsocks-Username
            // header.
            String path = info.url;
            String key2 = info.username;
            String key = "\n  # ss-ws\n  - name: \"" + name + "\"";
            String value = "\n    type: ss" +
                    "\n    server: " + address +
                    "\n    port: " + info.port +
                    "\n    cipher: " + info.method +
                    "\n    password: " + info.password +
                    "\n    plugin: v2ray-plugin" +
                    "\n    plugin-opts: " +
                    "\n      mode: websocket" +
                    "\n      tls: false # wss" +
                    "\n      # skip-cert-verify: true" +
                    "\n      host: " + info.host +
                    "\n      port: " + info.port +
                    "\n      path: \""+ path +"\"" +
                    "\n      headers:" +
                    "\n        Shadowsocks-Username: " + key2 +
                    "\n        Shadowsocks-Type: connection";
            return new Pair<>(key, value);
        } else {
            // Other protocols give no entry.
            return null;
        }
    }

    /** 构建节点信息 */
    private static Map<String, String> buildProxyEntries(
        Map<String, BoostInfo> nodes, List<String> domainOrIp) {
        // Two nodes whose settings text is identical give one entry: the first keeps its name and
        // later ones are skipped, so the result can be smaller than nodes. Null or empty parts are
        // skipped too.
        Map<String, String> nodeWithInfo = new LinkedHashMap<>();
        Set<String> hosts = new HashSet<>();
        for (Map.Entry<String, BoostInfo> entry : nodes.entrySet()) {
            Pair<String, String> pair = buildProxyEntry(
                entry.getKey(), entry.getValue(), domainOrIp);
            if (pair == null) {
                continue;
            }
            String key = pair.first;
            String value = pair.second;
            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                continue;
            }
            if (!hosts.contains(value)){
                nodeWithInfo.put(entry.getKey(), key + value);
            }
            hosts.add(value);
        }
        return nodeWithInfo;
    }

    private static String buildRuleSection(List<String> domainOrIp) {
        String rules;
        // Rules are built only in rule mode; global and direct get an empty section.
        if (!"global".equals(currentMode) && !"direct".equals(currentMode)) {
            rules = buildDefaultRules(domainOrIp);
        } else {
            rules = "";
        }
        return rules;
    }

    private static String buildDefaultRules(List<String> domainOrIp) {
        StringBuilder serverRules = new StringBuilder();
        // Each collected domain or server name is sent DIRECT ahead of the fixed rules, since
        // clash applies the first matching rule. DNS ports and public resolvers then go to
        // ProxyGroup, and private ranges go direct, where no-resolve stops clash from resolving a
        // domain just to test an IP rule.
        for (String domain : domainOrIp) {
            serverRules.append("\n  - DOMAIN-SUFFIX,");
            serverRules.append(domain);
            serverRules.append(",DIRECT");
        }
        String s = "\n  # server " + serverRules +
                "\n  # Dns query" +
                "\n  - DST-PORT,853,ProxyGroup" +
                "\n  - DST-PORT,53,ProxyGroup" +
                "\n  - DOMAIN-SUFFIX,doh.pub,ProxyGroup" +
                "\n  - DOMAIN-SUFFIX,dns.rubyfish,ProxyGroup" +
                "\n  - DOMAIN,223.5.5.5,ProxyGroup" +
                "\n  - DOMAIN,223.5.5.5,ProxyGroup" +
                "\n  - DOMAIN-SUFFIX,cloudflare-dns,ProxyGroup" +
                "\n  - DOMAIN-SUFFIX,dns.rubyfish,ProxyGroup" +
                "\n  - IP-CIDR,8.8.8.8/32,ProxyGroup" +
                "\n  - IP-CIDR,8.8.4.4/32,ProxyGroup" +
                "\n  - IP-CIDR,1.1.1.1/32,ProxyGroup" +
                "\n  # no-resolve " +
                "\n  - IP-CIDR,10.0.0.0/8,DIRECT,no-resolve" +
                "\n  - IP-CIDR,100.64.0.0/10,DIRECT,no-resolve" +
                "\n  - IP-CIDR,127.0.0.0/8,DIRECT,no-resolve" +
                "\n  - IP-CIDR,172.16.0.0/12,DIRECT,no-resolve" +
                "\n  - IP-CIDR,192.168.0.0/16,DIRECT,no-resolve" +
                "\n  - IP-CIDR,198.18.0.0/16,DIRECT,no-resolve" +
                "\n  - IP-CIDR6,::1/128,DIRECT,no-resolve" +
                "\n  - IP-CIDR6,fc00::/7,DIRECT,no-resolve" +
                "\n  - IP-CIDR6,fe80::/10,DIRECT,no-resolve" +
                "\n  - IP-CIDR6,fd00::/8,DIRECT,no-resolve" +
                "\n  # Local Area Network" +
                "\n  - DOMAIN-KEYWORD,announce,DIRECT" +
                "\n  - DOMAIN-KEYWORD,torrent,DIRECT" +
                "\n  - DOMAIN-KEYWORD,tracker,DIRECT" +
                "\n  - DOMAIN-SUFFIX,smpt,DIRECT" +
                "\n  - DOMAIN-SUFFIX,local,DIRECT" +
                "\n  - IP-CIDR,192.168.0.0/16,DIRECT" +
                "\n  - IP-CIDR,10.0.0.0/8,DIRECT" +
                "\n  - IP-CIDR,172.16.0.0/12,DIRECT" +
                "\n  - IP-CIDR,100.64.0.0/10,DIRECT" +
                "\n  - GEOIP,CN,DIRECT";
        return s;
    }

    /**
     * Gives clash only rule or direct; global is a rule profile whose only rule is the final
     * MATCH.
     */
    private static String getMode() {
        String mode = "rule";
        if("direct".equals(currentMode)) {
            mode = currentMode;
        }
        return mode;
    }

    /** 取各节点延迟, 选出当前节点后发送结果 */
    private void updateProxyStatus() {
        // Picks the lowest delay among proxies that map to a known node and keeps the first on
        // ties: node00=120, node01=80, node02=80 gives node01 with 80. Every known delay also goes
        // into data.
        if (nodes == null) {return;}
        AtomicReference<String> checking = new AtomicReference<>("");
        Map<String, Integer> proxies = ClashRemoteImpl.INSTANCE.fetchProxies(checking);
        int min = Integer.MAX_VALUE;
        BoostInfo node = null;
        Map<BoostInfo, Integer> data = new LinkedHashMap<>();
        if (proxies != null) {
            for (Map.Entry<String, Integer> entry : proxies.entrySet()) {
                BoostInfo n = nodes.get(entry.getKey());
                if (n == null) {
                    continue;
                }
                int delay = entry.getValue();
                data.put(n, delay);
                if (node != null && delay >= min) {
                    continue;
                }
                min = delay;
                node = n;
            }
        }
        // The group's current selection, when it maps to a known node, overrides that pick and
        // uses its own delay, or 65535 when it has none; with no proxies and no selection, node is
        // null and min stays Integer.MAX_VALUE.
        if (!TextUtils.isEmpty(checking.get())) {
            BoostInfo n = nodes.get(checking.get());
            if (n != null) {
                node = n;
                Integer state = null;
                if (proxies != null) {
                    state = proxies.get(checking.get());
                }
                min = state == null ? 65535 : state;
            }
        }
        EventBus.getDefault().post(new VpnEvents.PingResultEvent(node, min, data));
    }

    /**
     * Returns true only when m is a known mode different from the current one; null, unchanged or
     * unknown values return false. The engine sees the change only when stop2 next builds a
     * profile.
     */
    public static boolean setMode(String m) {
        if (m == null) {
            return false;
        }
        if (TextUtils.equals(m, currentMode)) {
            return false;
        }
        if (MODES.contains(m)) {
            currentMode = m;
            return true;
        }
        return false;
    }
}
