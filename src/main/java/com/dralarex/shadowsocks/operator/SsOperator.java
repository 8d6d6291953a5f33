/*
 * Starts, checks and stops the native processes and plugin cores behind the VPN, using the config
 * given to init. start picks a path by protocol: the WebSocket core, the Trojan core, or, for
 * Shadowsocks, an ss-local process. Shadowsocks also gets pdnsd and an ss-tunnel process when DNS
 * does not go over UDP or the DNS tunnel is forced on, and each of these receives a config file
 * written under the base path. startTun2Sock then launches tun2socks against the local SOCKS port
 * and the TUN descriptor. killProcess tears everything down. The process fields are shared state,
 * and each one is destroyed before it is replaced.
 */
package com.dralarex.shadowsocks.operator;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.tordevio.core.log.LogUtils;
import com.dralarex.shadowsocks.Constants;
import com.dralarex.shadowsocks.ShadowsocksVpnService;
import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.plugin.CommonPlugin;
import com.dralarex.shadowsocks.plugin.GtsPlugin;
import com.dralarex.shadowsocks.plugin.LivePlugin;
import com.dralarex.shadowsocks.plugin.TrafficPlugin;
import com.dralarex.shadowsocks.plugin.TrojanPlugin;
import com.dralarex.shadowsocks.plugin.WsPlugin;
import com.dralarex.shadowsocks.process.PdnsdProcess;
import com.dralarex.shadowsocks.process.SsLocalProcess;
import com.dralarex.shadowsocks.process.SsTunnelProcess;
import com.dralarex.shadowsocks.process.Tun2socksProcess;
import com.dralarex.shadowsocks.support.ILivePlugin;
import com.dralarex.shadowsocks.support.IShadowPlugin;
import com.dralarex.shadowsocks.support.ITrafficPlugin;
import com.dralarex.shadowsocks.utils.ConfigUtils;
import com.dralarex.shadowsocks.utils.ProcessCompat;

import java.io.File;
import java.io.PrintWriter;
import java.util.Locale;

public class SsOperator {
    private Context context;
    private SsConfig ssConfig;

    private SsLocalProcess sslocalProcess;
    private SsTunnelProcess sstunnelProcess;
    private PdnsdProcess pdnsdProcess;
    private Tun2socksProcess tun2socksProcess;

    private final IShadowPlugin trojanPlugin = new TrojanPlugin();
    private final IShadowPlugin wsPlugin = new WsPlugin();
    private final GtsPlugin gtsPlugin = new GtsPlugin();
    private final IShadowPlugin commonAdapt = new CommonPlugin();
    private final ITrafficPlugin trafficPlugin = new TrafficPlugin();
    private final ILivePlugin livePlugin = new LivePlugin();

    private SsOperator() {
    }

    /**
     * Guards methods that need init to have run: it logs an error and returns false when no config
     * is set, and callers then return without doing anything.
     */
    private boolean checkInit(String method) {
        if (ssConfig == null) {
            LogUtils.e("method = " + method + " call but config not init ");
            return false;
        }
        return true;
    }

    private static volatile SsOperator singleton;

    /**
     * One operator serves the whole process, so each init call replaces the context and config for
     * every caller.
     */
    public static SsOperator get() {
        if (singleton == null) {
            synchronized (SsOperator.class) {
                if (singleton == null) {
                    singleton = new SsOperator();
                }
            }
        }
        return singleton;
    }

    private void startDnsDaemon(SsCallback callback) {
        if (!checkInit("startDnsDaemon")) {
            return;
        }
        // Destroys any pdnsd from an earlier start before the field is overwritten, so the old
        // process is not lost track of.
        exitBeforeStart(pdnsdProcess);
        pdnsdProcess = PdnsdProcess.createPdnsd(context, ssConfig);
        // The factory may return null; nothing is started then, but the log line still runs.
        if (pdnsdProcess != null) {
            pdnsdProcess.start(ssConfig, callback);
        }
        LogUtils.i("start DnsDaemon");
    }

    private void startDnsTunnel(SsCallback callback) {
        if (!checkInit("startDnsTunnel")) {
            return;
        }
        // Uses the same template as ss-local. The third value is the ss local port when DNS goes
        // over UDP and the pdnsd port otherwise, and the last argument is 10 here against 600 for
        // ss-local.
        String conf = String.format(Locale.ENGLISH, ConfigUtils.SHADOWSOCKS, ConfigUtils.jsonEscape(ssConfig.host),
        ssConfig.remotePort, ssConfig.isUdpdns() ? ssConfig.localPort : PdnsdProcess.getPdnsdPort(),
        ConfigUtils.jsonEscape(ssConfig.password), ConfigUtils.jsonEscape(ssConfig.method), 10);
        PrintWriter pw = ConfigUtils.printToFile(new File(Constants.Path.BASE +
            "/ss-tunnel-vpn.conf"));
        // The config file is written and closed before the ss-tunnel process is created.
        pw.println(conf);
        pw.close();

        exitBeforeStart(sstunnelProcess);
        sstunnelProcess = SsTunnelProcess.createSsTunnel(context, ssConfig);
        if (sstunnelProcess != null) {
            sstunnelProcess.start(ssConfig, callback);
        }
        LogUtils.i("start DnsTun");
    }

    private void startShadowsocksDaemon(SsCallback callback) {
        if (!checkInit("startShadowsocksDaemon")) {
            return;
        }
        String conf = String.format(Locale.ENGLISH, ConfigUtils.SHADOWSOCKS, ConfigUtils.jsonEscape(ssConfig.host),
        ssConfig.remotePort, ssConfig.localPort, ConfigUtils.jsonEscape(ssConfig.password), ConfigUtils.jsonEscape(ssConfig.method), 600);
        PrintWriter pw = ConfigUtils.printToFile(new File(Constants.Path.BASE +
            "/ss-local-vpn.conf"));
        pw.println(conf);
        pw.close();
        exitBeforeStart(sslocalProcess);
        sslocalProcess = SsLocalProcess.createSsLocal(context, ssConfig);
        if (sslocalProcess != null) {
            sslocalProcess.start(ssConfig, callback);
        }
    }

    private void startTcpDns(ShadowsocksVpnService vpnService) {
        // Runs pdnsd and ss-tunnel for TCP DNS, and in UDP DNS mode only when dnsTunnelOnUdpMode
        // is exactly TRUE; Boolean.TRUE.equals treats null as false.
        if (!ssConfig.isUdpdns() || Boolean.TRUE.equals(ssConfig.dnsTunnelOnUdpMode)) {
            startDnsDaemon(vpnService);
            startDnsTunnel(vpnService);
        }
    }

    /**
     * Returns 0 when the route is stored on the config and -1 before init.
     */
    public int changeRoute(String route) {
        if (ssConfig != null) {
            ssConfig.route = route;
            return 0;
        }
        return -1;
    }

    public void init(Context ctx, SsConfig config) {
        context = ctx;
        ssConfig = config;
    }

    public boolean isSsProcessAlive() {
        // not ss just true
        if (ssConfig == null || !ssConfig.isSsProto()) {
            return true;
        }
        // For Shadowsocks, ss-local must be alive. With UDP DNS nothing else is needed; otherwise
        // pdnsd and ss-tunnel must be alive too. Example: UDP DNS off, ss-local alive and pdnsd
        // dead gives false.
        if (sslocalProcess == null || !sslocalProcess.isAlive()) {
            return false;
        }
        if (ssConfig.isUdpdns()) {
            return true;
        }
        if (pdnsdProcess == null || !pdnsdProcess.isAlive()) {
            return false;
        }
        return sstunnelProcess != null && sstunnelProcess.isAlive();
    }

    public void killProcess(int state) {
        // step1: stop plugin cores
        if (ssConfig != null && ssConfig.isTrojan()) {
            trojanPlugin.stop(ssConfig);
        }
        if (ssConfig != null && ssConfig.isGts()) {
            LogUtils.i("gts closed state => " + state);
            // GTS is only stopped when the VPN is stopping or stopped
            if (state == Constants.State.STOPPED || state == Constants.State.STOPPING) {
                gtsPlugin.stop(ssConfig);
            }
        }
        // step2: kill local servers
        ProcessCompat.destroy(tun2socksProcess);
        // Each reference is cleared after destroy, so isSsProcessAlive reports false and later
        // starts do not destroy the same process again.
        tun2socksProcess = null;
        ProcessCompat.destroy(sslocalProcess);
        sslocalProcess = null;
        ProcessCompat.destroy(sstunnelProcess);
        sstunnelProcess = null;
        ProcessCompat.destroy(pdnsdProcess);
        pdnsdProcess = null;
        // Here checkInit only logs when no config is set. The go core is stopped for go-based
        // configs and for proto SSW in any letter case.
        if (checkInit("stop go lib") && (ssConfig.isUseGo() ||
                "SSW".equalsIgnoreCase(ssConfig.proto))) {
            commonAdapt.stop(ssConfig);
        }
    }

    public void restartDnsPipeline() {
        // reset dns pipeline
        if (!ssConfig.isWebSocket() && !ssConfig.isTrojan()) {
            if (ssConfig.isUdpdns()) {
                // Only UDP DNS with the DNS tunnel on is restarted. pdnsd restarts only when
                // ss-tunnel reports that it restarted, because && stops at the first false.
                if (Boolean.TRUE.equals(ssConfig.dnsTunnelOnUdpMode) && pdnsdProcess != null &&
                        sstunnelProcess != null && sstunnelProcess.restartIfStarted(ssConfig)) {
                    pdnsdProcess.restartIfStarted(ssConfig);
                }
            }
        } else {
            LogUtils.w("cancel restart dns for proto => " + ssConfig.proto);
        }
    }

    public boolean start(ShadowsocksVpnService vpnService) throws Exception {
        if (!checkInit("start")) {
            return false;
        }
        // Exactly one core path runs, checked in order: WebSocket, then Trojan, then Shadowsocks.
        if (ssConfig.isWebSocket()) {
            try {
                wsPlugin.startCore(vpnService, ssConfig);
            } catch (Exception e) {
                String message = e.getMessage();
                vpnService.changeProcess("error: start go method error => " + e);
                // A message mentioning an address is treated as a port conflict, so alterPort runs
                // and the state becomes SYSTEM_ERROR. Any other failure, including one with no
                // message, gives SSW_TIME_OUT. Both cases return false.
                if (!TextUtils.isEmpty(message) && message.contains("address")) {
                    // 端口冲突优化
                    ShadowsocksVpnService.alterPort();
                    LogUtils.e("start GO LIB error!!! => " + e);
                    vpnService.changeState(Constants.State.SYSTEM_ERROR);
                } else {
                    vpnService.changeState(Constants.State.SSW_TIME_OUT);
                }
                return false;
            }
        }
        // Trojan Support
        else if (ssConfig.isTrojan()) {
            // Unlike the WebSocket branch, exceptions from the Trojan core propagate to the
            // caller.
            trojanPlugin.startCore(vpnService, ssConfig);
        } else {
            LogUtils.i("start ss-local ss ");
            // The VPN service serves as the callback for ss-local, pdnsd and ss-tunnel.
            startShadowsocksDaemon(vpnService);
            startTcpDns(vpnService);
        }
        // true means the starts were issued, not that the processes are up; isSsProcessAlive
        // checks that.
        return true;
    }

    public void startTun2Sock(ParcelFileDescriptor fd, int tunFd, SsCallback callback) {
        if (!checkInit("startTun2Sock")) {
            return;
        }

        String cmd;
        cmd = String.format(Locale.ENGLISH,
            Constants.Path.EXE  +
            "/libtun2socks.so --netif-ipaddr %s --netif-netmask 255.255.255.0 --socks-server-addr 127.0.0.1" +
            ":%d --tunfd %d --tunmtu %d --loglevel 0 --sock-path %s --logger stdout",
            String.format(Locale.ENGLISH, Constants.Default.PRIVATE_VLAN, "2"), ssConfig.localPort,
            tunFd, Constants.Default.VPN_MTU, Constants.Path.getSockPath());
        if (ssConfig.isIpv6()) {
            LogUtils.i("turn2socks ipv6 !!!!!");
            cmd += " --netif-ip6addr " + String.format(Locale.ENGLISH, Constants.Default.PRIVATE_VLAN6, "2");
        }
        // With UDP DNS, UDP relay is enabled, and a DNS gateway to the pdnsd local port is added
        // only when the DNS tunnel is on. Without UDP DNS the gateway is always added.
        if (ssConfig.isUdpdns()) {
            cmd += " --enable-udprelay";
            if (Boolean.TRUE.equals(ssConfig.dnsTunnelOnUdpMode)) {
                cmd += String.format(Locale.ENGLISH, " --dnsgw %s:%d",
                        String.format(Locale.ENGLISH, Constants.Default.PRIVATE_VLAN, "1"), PdnsdProcess.getPdnsdLocalPort());
            }
        } else {
            cmd += String.format(Locale.ENGLISH, " --dnsgw %s:%d", String.format(Locale.ENGLISH,
                Constants.Default.PRIVATE_VLAN, "1"), PdnsdProcess.getPdnsdLocalPort());
        }
        exitBeforeStart(tun2socksProcess);
        tun2socksProcess = Tun2socksProcess.createTun2socks(context);
        if (tun2socksProcess != null) {
            // The lambda sends the TUN descriptor through
            // ShadowsocksVpnService.sendFdBlockingWithLog; Tun2socksProcess decides when it runs.
            tun2socksProcess.start(() -> ShadowsocksVpnService.sendFdBlockingWithLog(fd), cmd,
                callback);
        }
    }

    /**
     * The single place where a previous process is stopped before a new one replaces its field.
     */
    private static void exitBeforeStart(Process process) {
        ProcessCompat.destroy(process);
    }


    @NonNull
    public GtsPlugin getGtsPlugin() {
        return gtsPlugin;
    }

    @NonNull
    public ILivePlugin getLivePlugin() {
        return livePlugin;
    }

    public String getRoute() {
        return ssConfig != null ? ssConfig.route : "";
    }

    @NonNull
    public ITrafficPlugin getTrafficPlugin() {
        return trafficPlugin;
    }

    /**
     * Support queries go straight to each plugin and do not need init.
     */
    public boolean isSupportGts() {
        return gtsPlugin.isSupported();
    }

    public boolean isSupportSSW() {
        return wsPlugin.isSupported();
    }

    public boolean isSupportTrojan() {
        return trojanPlugin.isSupported();
    }
}
