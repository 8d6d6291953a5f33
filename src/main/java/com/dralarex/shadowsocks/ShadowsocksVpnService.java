/*
 * Runs the Android VPN side of a proxy client: startRunner validates the SsConfig, builds the tun
 * interface with addresses, DNS, per-app rules and routes, and then hands its file descriptor to
 * the native side. In normal mode the descriptor goes over a filesystem local socket and tun2socks
 * plus a ShadowsocksVpnThread are started. In GTS mode the GTS plugin core is started instead, and
 * the CONNECTED state is posted a second later. conn, config, vpnThread and liveRunner are shared
 * between the start path and stopRunner, which tears them down in a fixed order. Broadcast
 * receivers handle stop requests, DNS transport changes and a clock-driven stop.
 */
package com.dralarex.shadowsocks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import broadcast.ReceiverRegistrar;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.DeviceInfo;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.ss.R;
import com.dralarex.shadowsocks.utils.StoreUtils;
import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.database.TrafficUploadInfo;
import com.dralarex.shadowsocks.database.VpnLiveInfo;
import com.dralarex.shadowsocks.gts.CommonMethods;
import com.dralarex.shadowsocks.gts.GtsInfo;
import com.dralarex.shadowsocks.gts.IPHeader;
import com.dralarex.shadowsocks.operator.SsOperator;
import com.dralarex.shadowsocks.support.ILivePlugin;
import com.dralarex.shadowsocks.support.IVpnService;
import com.dralarex.shadowsocks.utils.SsUtils;
import com.dralarex.shadowsocks.utils.VpnUtil;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Locale;

public class ShadowsocksVpnService extends BaseService implements IVpnService {
    private static final String TAG = "ShadowsocksVpnService";
    /**
     * Broadcast action that carries a boolean EXTRA_FORCE_TCP_DNS; restartDnsReceiver restarts the
     * DNS pipeline only when that value differs from the current config.
     */
    public final static String ACTION_UPDATE_DNS_SERVICE = "vpn_service_dns_serv_update";
    public final static String EXTRA_FORCE_TCP_DNS = "force_tcp_dns";
    public static final int defaultLocalPort = 1080;
    private static final int SHADOWSOCKS_STATUS = 10001;
    /**
     * Tun descriptor from Builder.establish(); buildVpn sets it, it stays null when establishing
     * fails, and stopRunner closes it and clears it.
     */
    ParcelFileDescriptor conn = null;
    private ShadowsocksVpnThread vpnThread;
    /**
     * Set by startRunner. buildVpn may change isSupportApp and route on it when it falls back
     * after a permission failure, so those changes last for the rest of the session.
     */
    private SsConfig config = null;
    /**
     * Offset in the range 0..10 that startRunner adds to config.localPort.
     */
    private static int alterPort = 0;


    private ILivePlugin.Runner liveRunner;

    /**
     * Cycles the offset through 0..10: at 10 the next call makes it 11, which is reset to 0, so
     * after eleven calls from 0 it is back at 0.
     */
    public static void alterPort() {
        alterPort++;
        if (alterPort > 10) {
            alterPort = 0;
        }
    }

    /**
     * Fills a VpnService.Builder from config and establishes the tunnel into conn, moving to the
     * ERROR state on failure. A permission failure with per-app rules enabled triggers one rebuild
     * without them.
     */
    private void buildVpn(Bundle args) {
        String localIP;
        Builder builder = new Builder();
        boolean isSupportIpV6 = config.isIpv6();
        boolean gts = config.isGts();
        if (gts) {
            // A GTS net such as "a.b.c.d/24" is split so that only the address part is used. A
            // value without exactly one slash is passed through whole, and an empty one falls back
            // to the default private address.
            localIP = config.getGtsInfo().getNet();
            if (!TextUtils.isEmpty(localIP)) {
                String[] localNet = localIP.split("/");
                if (localNet.length == 2) {
                    LogUtils.i("add addAddress localNet[0] = " + localNet[0]);
                    localIP = localNet[0];

                } else {
                    LogUtils.i("add addAddress localIP = " + localIP);
                }
            } else {
                localIP = String.format(Locale.ENGLISH, Constants.Default.PRIVATE_VLAN, "1");
                LogUtils.w(" localIP is null");
            }
        } else {
            localIP = String.format(Locale.ENGLISH, Constants.Default.PRIVATE_VLAN, "1");
        }
        // The prefix length is always 24, whatever prefix the GTS net carried. An MTU of 0 from
        // GtsInfo means none was set, so the default VPN_MTU is used.
        builder.setSession(config.name)
                .setMtu(config.getGtsInfo().getMtuInt() == 0 ? Constants.Default.VPN_MTU : config.getGtsInfo().getMtuInt())
                .addAddress(localIP, 24);
        // The three fixed resolvers are added only for non-WebSocket configs that use remote DNS;
        // the matching /32 routes are added further down.
        if (!config.isWebSocket() && config.isRemoteDns) {
            builder.addDnsServer("8.8.8.8");
            builder.addDnsServer("208.67.222.222");
            builder.addDnsServer("1.1.1.1");
        }
        if (isSupportIpV6) {
            LogUtils.i("add ipv6 !!!!!");
            String localIP6 = String.format(Locale.ENGLISH, Constants.Default.PRIVATE_VLAN6, "1");
            // IPv6 gets its own /126 address and a default "::/0" route, so all IPv6 traffic
            // enters the tunnel.
            builder.addAddress(localIP6, 126);
            builder.addRoute("::", 0);
        }

        //支持应用代理
        boolean isSupportApp = config.isSupportApp;
        LogUtils.i("isSupportApp ==> " + isSupportApp);
        // Per-app rules need Lollipop or later and isSupportApp. Otherwise no allow or disallow
        // entries are added and every app goes through the tunnel.
        if (SsUtils.isLollipopOrAbove() && isSupportApp) {
            String[] directApps = TextUtils.isEmpty(config.directApps) ? new String[0] : config.directApps.split(",");
            boolean hasAddAllow = false;
            // The individual list is applied only when route isn't ALL and proxyApps is set. With
            // bypass those apps are excluded; without it they become the only allowed apps, minus
            // empty names, names found in directApps (compared ignoring case) and this package.
            if (!Constants.Route.ALL.equals(config.route) && config.proxyApps) {
                String[] apps = config.individual.split(",");
                for (String app : apps) {
                    try {
                        LogUtils.i("bypass... " + config.bypass);
                        if (config.bypass) {
                            builder.addDisallowedApplication(app);
                            LogUtils.i("addDisallowedApplication... " + app);
                        } else if (!TextUtils.isEmpty(app) && isNotInArrays(directApps, app) && !app.equals(getPackageName())) {
                            builder.addAllowedApplication(app);
                            LogUtils.i("addAllowedApplication... " + app);
                            hasAddAllow = true;
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        LogUtils.e("Invalid package name" + e);
                    } catch (UnsupportedOperationException e) {
                        LogUtils.e("UnsupportedOperationException");
                    }
                }
            }
            // Builder rejects mixing allowed and disallowed apps with
            // UnsupportedOperationException, so directApps and the self-bypass are applied only
            // when no app was allowed. This includes the bypass case, where hasAddAllow stays
            // false.
            if (!hasAddAllow) {
                // Each entry has its own try, so an invalid package name is logged and later
                // entries are still added.
                for (String directApp : directApps) {
                    try {
                        LogUtils.i("addDisallowedApplication name = " + directApp);
                        builder.addDisallowedApplication(directApp);
                    } catch (PackageManager.NameNotFoundException e) {
                        LogUtils.e("Invalid package name" + e);
                    } catch (UnsupportedOperationException e) {
                        LogUtils.e("UnsupportedOperationException");
                    }
                }

                try {
                    if (!TextUtils.isEmpty(getPackageName()) && config.isBypassSelf) {
                        LogUtils.i("addDisallowedApplication self = " + getPackageName());
                        builder.addDisallowedApplication(getPackageName());
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    changeProcess("Invalid package name" + e);
                } catch (UnsupportedOperationException e) {
                    changeProcess("UnsupportedOperationException");
                }
            }
        } else {
            LogUtils.w("remove all app  config !!!");
        }

        //新应用模式
        if (Constants.Route_PATH.ALL.equals(config.route_path)) {
            LogUtils.i("route_path is all add route 0.0.0.0 ~~~~~~~~~~");
            builder.addRoute("0.0.0.0", 0);
        } else if (Constants.Route_PATH.BYPASS.equals(config.route_path)) {
            LogUtils.i("route_path is bypass add route bypass_private_route ~~~~~~~~~~");
            String[] arr = getResources().getStringArray(R.array.bypass_private_route);
            for (int i = 0; i < arr.length; i++) {
                String[] ipNet = arr[i].split("/");
                builder.addRoute(ipNet[0], Integer.parseInt(ipNet[1]));
            }
        } else {//旧模式
            LogUtils.w("route_path is old");
            if (Constants.Route.AI_PROXY.equals(config.route) || Constants.Route.BYPASS_CHN.equals(config.route)) {
                LogUtils.i("AI proxy route !!!!!!!! 智能应用模式");
                builder.addRoute("0.0.0.0", 0);
            } else {
                LogUtils.i("all route 全局模式");
                String[] arr = getResources().getStringArray(R.array.bypass_private_route);
                for (int i = 0; i < arr.length; i++) {
                    String[] ipNet = arr[i].split("/");
                    builder.addRoute(ipNet[0], Integer.parseInt(ipNet[1]));
                }
            }
        }

        // Without a default route the resolvers might fall outside the bypass list, so each gets a
        // /32 route to keep DNS queries inside the tunnel.
        if (!config.isWebSocket() && config.isRemoteDns && !Constants.Route_PATH.ALL.equals(config.route_path)) {
            builder.addRoute("8.8.8.8", 32);
            builder.addRoute("208.67.222.222", 32);
            builder.addRoute("1.1.1.1", 32);
        }

        try {
            LogUtils.i("startVpn.builder.establish().. ");
            conn = builder.establish();
            LogUtils.i("startVpn.builder.establish(),conn:" + conn);
            // establish() returns null when the app isn't prepared for VPN or the permission was
            // revoked, and that is reported as an ERROR state.
            if (conn == null) {
                LogUtils.i("error:builder.establish() get null?");
                changeProcess("error:builder.establish() get null?");
                intoState(Constants.State.ERROR, args);
            }
        } catch (Exception e) {
            LogUtils.e("error:builder.establish() get  " + e.getMessage());

            // A SecurityException, or a message about cross-user interaction, while per-app rules
            // are on leads to a rebuild with isSupportApp cleared and AI_PROXY downgraded to
            // BYPASS_CHN. Because isSupportApp is then false, this branch can't be reached again
            // on the retry, so the recursion goes only one level deep.
            if (isSupportApp && (e instanceof SecurityException || e.getMessage().contains("android.permission.INTERACT_ACROSS_USERS"))) {
                intoState(Constants.State.NOT_SUPPORT_APP, args);
                config.isSupportApp = false;
                if (Constants.Route.AI_PROXY.equals(config.route)) {
                    config.route = Constants.Route.BYPASS_CHN;
                    LogUtils.i("switch route ai to bypass_chn");
                }
                buildVpn(args);
                LogUtils.i("buildVpn Again");
                return;
            }

            LogUtils.i("exception happen and stop");
            changeProcess("error: ShadowsocksVpnService vpn establish but fail: " + e.getMessage());
            intoState(Constants.State.ERROR, e.getMessage(), args);
            conn = null;
        }
    }

    /**
     * Builds the tunnel through startVpn and passes conn to the native socket. If startVpn
     * returned -1, conn is null and the send fails at once, so the result is false with the ERROR
     * state set. Any exception leads to the same result.
     */
    private boolean handleConnection(Bundle args) {
        try {
            int fd = startVpn(args);
            LogUtils.i("startVpn return:" + fd);

            if (!sendFdBlockingWithLog(conn)) {
                intoState(Constants.State.ERROR, args);
                LogUtils.w("error:!sendFd(fd)..");
                return false;
            }
        } catch (Exception e) {
            LogUtils.e("startVpn handleConnection error: " + e);
            intoState(Constants.State.ERROR, args);
            return false;
        }
        LogUtils.i("handleConnection config = " + config);
        return true;
    }

    /**
     * Returns true when cApp matches no entry in dApps, comparing case-insensitively; a null array
     * counts as empty.
     */
    private boolean isNotInArrays(String[] dApps, String cApp) {
        if (dApps != null) {
            for (String dApp : dApps) {
                if (dApp.equalsIgnoreCase(cApp)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Retries until the descriptor is delivered. Before each attempt it sleeps errCnt*100 ms, so
     * attempts run at 0, 100, 200 … 1100 ms delays. An attempt failing while errCnt is 11 gives
     * up, after 12 tries and 6.6 s of sleep in total. An interrupt only cuts one sleep short.
     */
    private static boolean sendFdBlocking(String path, ParcelFileDescriptor fd) {
        int errCnt = 0;
        String fdPath = new File(path).getAbsolutePath();

        while (true) {
            try {
                Thread.sleep(errCnt * 100L);
            } catch (InterruptedException e) {
                LogUtils.w("InterruptedException => " + e);
            }
            try (LocalSocket localSocket = new LocalSocket()) {
                localSocket.connect(new LocalSocketAddress(fdPath, LocalSocketAddress.Namespace.FILESYSTEM));
                // The descriptor travels as ancillary data with the next write, which is why one
                // byte is written after setting it. The try-with-resources closes the socket after
                // each attempt.
                localSocket.setFileDescriptorsForSend(new FileDescriptor[]{fd.getFileDescriptor()});
                localSocket.getOutputStream().write(42);
                return true;
            } catch (IOException e) {
                if (errCnt > 10) {
                    LogUtils.w("Error sendFd => " + e);
                    return false;
                }
            }
            errCnt++;
        }
    }

    private final BroadcastReceiver restartDnsReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            // A missing extra reads as false. An equal value or a missing config is ignored, so
            // repeated broadcasts don't restart the pipeline.
            if (ACTION_UPDATE_DNS_SERVICE.equals(intent.getAction())) {
                boolean value = intent.getBooleanExtra(EXTRA_FORCE_TCP_DNS, false);
                if (config == null || config.forceTcpDns == value) return;
                config.forceTcpDns = value;
                SsOperator.get().restartDnsPipeline();
            }
        }
    };


    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null || intent.getAction() == null)
                return;
            // The stop action is prefixed with the package name, so only this app's stop intent
            // (see sendStop) triggers a manual stop.
            if (intent.getAction().equals(actionStop(context))) {
                stopRunner(true, Constants.StopReason.MANUALLY);
            }
        }
    };

    /**
     * Calls stopRunner with the CLOCK reason; it is attached when the start state begins and
     * detached in onStopState and stopRunner.
     */
    private final ReceiverRegistrar clock = new ReceiverRegistrar(() -> stopRunner(true, Constants.StopReason.CLOCK));
    /**
     * Replaces any previous liveRunner with a new one for this config and starts it; stopRunner
     * stops whichever runner is current.
     */
    private void startLiveCheck(SsConfig ssConfig, Bundle arg) {
        this.liveRunner = SsOperator.get().getLivePlugin().createRunner(this, ssConfig, arg);
        liveRunner.startCheck();
    }

    /**
     * Returns the tun descriptor number, or -1 after stopping with INVALID_CONFIG when no tunnel
     * could be built. In GTS mode it only builds the tunnel, and startRunner starts the GTS core
     * afterwards.
     */
    private int startVpn(Bundle args) throws Exception {
        //开始创建fd
        unregisterReceiverSafely(this, restartDnsReceiver);

        LogUtils.i("startVpn... ");
        intoState(Constants.State.CONNECTING, args);
        buildVpn(args);

        if (conn == null) {
            LogUtils.i("ShadowsocksVpnService startVpn stopRunner");
            stopRunner(true, Constants.StopReason.INVALID_CONFIG);
            return -1;
        }

        int fd = conn.getFd();
        if (!config.isGts()) {
            // In non-GTS mode the proxy process starts before tun2socks gets the descriptor.
            SsOperator.get().start(this);
            SsOperator.get().startTun2Sock(conn, fd, this);
            // Unregistering right before registering keeps a single registration even if startVpn
            // runs twice.
            unregisterReceiverSafely(this, restartDnsReceiver);
            // 4 is Context.RECEIVER_NOT_EXPORTED, so only broadcasts from this app are
            // delivered. Registration happens only after tun2socks has started.
            registerReceiver(
                    restartDnsReceiver,
                    new IntentFilter(ACTION_UPDATE_DNS_SERVICE),
                    4);

        }

        LogUtils.i("conn.getFd() " + fd);
        return fd;

    }

    /**
     * The system binds with VpnService.SERVICE_INTERFACE and gets the platform binder. The app's
     * own SERVICE action gets the binder field, and any other action gets null.
     */
    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.i("onBind");
        final String action = intent.getAction();
        if (VpnService.SERVICE_INTERFACE.equals(action)) {
            return super.onBind(intent);
        } else if (Constants.Action.SERVICE.equals(action)) {
            LogUtils.i("getBinder");
            return binder;
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Unregistering first avoids a double registration. The receiver uses the same flags value
        // as the DNS receiver and requires senders to hold broadcastPermission(this).
        unregisterReceiverSafely(this, receiver);
        final IntentFilter filter = new IntentFilter(actionStop(this));
        registerReceiver(receiver, filter, broadcastPermission(this), null, 4);
    }

    @Override
    public void onDestroy() {
        // Both receivers are removed before the base teardown; the helper ignores ones that were
        // never registered.
        unregisterReceiverSafely(this, restartDnsReceiver);
        unregisterReceiverSafely(this, receiver);
        super.onDestroy();
    }

    /**
     * Logs the source and destination of IPv4 packets for protocol 6 (TCP) and 17 (UDP) at warning
     * level; other protocols are skipped silently.
     */
    void onIPPacketOutput(String parament, IPHeader ipHeader, int hasRead) {
        switch (ipHeader.getProtocol()) {
            case 6:
                LogUtils.w(parament, "onIPPacketReceived tcp => sourceIp = " + CommonMethods.ipIntToInet4Address(ipHeader.getSourceIP()) + " | destinationIp = > " + CommonMethods.ipIntToInet4Address(ipHeader.getDestinationIP()));
                break;
            case 17:
                LogUtils.w(parament, "onIPPacketReceived UDP => sourceIp = " + CommonMethods.ipIntToInet4Address(ipHeader.getSourceIP()) + " | destinationIp = > " + CommonMethods.ipIntToInet4Address(ipHeader.getDestinationIP()));
                break;
        }
    }

    /**
     * Logs the same fields as onIPPacketOutput at debug level.
     */
    void onIPPacketReceived(String parament, IPHeader ipHeader, int hasRead) {
        switch (ipHeader.getProtocol()) {
            case 6:
                LogUtils.d(parament, "onIPPacketReceived tcp => sourceIp = " + CommonMethods.ipIntToInet4Address(ipHeader.getSourceIP()) + " | destinationIp = > " + CommonMethods.ipIntToInet4Address(ipHeader.getDestinationIP()));
                break;
            case 17:
                LogUtils.d(parament, "onIPPacketReceived UDP => sourceIp = " + CommonMethods.ipIntToInet4Address(ipHeader.getSourceIP()) + " | destinationIp = > " + CommonMethods.ipIntToInet4Address(ipHeader.getDestinationIP()));
                break;
        }
    }

    @Override
    public void onRevoke() {
        LogUtils.i("onRevoke");
        stopRunner(true, Constants.StopReason.REVOKE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A non-null intent from prepare means VPN consent is missing. The main activity is opened
        // in a new task, which a service context requires, the runner stops, and START_NOT_STICKY
        // keeps the system from restarting the service without consent.
        Intent i = VpnService.prepare(this);
        if (i != null) {
            LogUtils.i("onStartCommand 1..");
            i = new Intent(this, FobSs.sMainCls);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            LogUtils.i("ShadowsocksVpnService onStartCommand stopRunner");
            stopRunner(true, Constants.StopReason.SERVICE_START);
            super.onStartCommand(intent, flags, startId);
            return START_NOT_STICKY;
        }
        LogUtils.i("onStartCommand 2..");
        return super.onStartCommand(intent, flags, startId);

    }

    @Override
    protected void onStartState(Bundle args) {
        super.onStartState(args);
        clock.attach(this);
    }

    @Override
    protected void onStopState() {
        super.onStopState();
        clock.detach(this);
    }

    /**
     * Passes a raw descriptor number to the socket path through System.sendfd. With -1, meaning
     * startVpn found no tunnel, it returns false at once without sleeping.
     */
    boolean sendFd(int fd) {
        if (fd != -1) {
            LogUtils.i("sendFd:" + fd + "," + Constants.Path.BASE);
            // 循环尝试发送,ss-local可以运行起来之后停止尝试
            for (int tries = 1; tries < 5; tries++) {
                try {
                    // 1000*1+1000*2+1000*3+1000*4=10s
                    Thread.sleep(tries * 1000);
                } catch (InterruptedException e) {
                    LogUtils.w("InterruptedException => " + e);
                }
                // 发送对应文件描述符
                if (System.sendfd(fd, Constants.Path.getSockPath()) != -1)
                    return true;
            }
        }
        return false;
    }

    /**
     * Order matters: init the operator, keep the config, report CONNECTING, kill leftover
     * processes, then adjust and store the local port before any plugin starts.
     */
    @Override
    public void startRunner(SsConfig config, Bundle arg) {
        LogUtils.i("startRunner config =>" + config.toString());
        SsOperator.get().init(this, config);
        this.config = config;

        Intent i = VpnService.prepare(this);
        if (i != null) {
            LogUtils.i("startRunner..prepare!= null");
        } else {
            LogUtils.i("startRunner..prepare== null");
        }
        // The result of prepare is only logged; a missing consent shows up later as a null conn
        // from establish().
        intoState(Constants.State.CONNECTING, arg);

        if (this.config == null) {
            stopRunnerWith("ShadowsocksVpnService startRunner config null", arg);
            return;
        }

        SsOperator.get().killProcess(Constants.State.CONNECTING);


        // For example, 1080 with an offset of 3 becomes 1083. The adjusted port and the DNS test
        // address are stored so other components can read them.
        this.config.localPort += alterPort;
        StoreUtils.putInt("local-port", this.config.localPort);
        StoreUtils.putString("test-dns-ip", this.config.getDnsIp());
        StoreUtils.putInt("test-dns-port", this.config.getDnsPort());


        // Each protocol needs its plugin; when one is missing the service stops with a STOPPED
        // state and the ERROR reason.
        if (config.isTrojan() && !SsOperator.get().isSupportTrojan()) {
            stopRunnerWith("Not support trojan plugin", arg);
            return;
        }

        if (config.isWebSocket() && !SsOperator.get().isSupportSSW()) {
            stopRunnerWith("Not support ssw plugin", arg);
            return;
        }

        if (config.isGts() && !SsOperator.get().isSupportGts()) {
            stopRunnerWith("Not support gts plugin", arg);
            return;
        }

        if (config.isGts()) {
            try {
                // GtsInfo must be parsed before startVpn because buildVpn reads the net and MTU
                // from it.
                this.config.setGtsInfo(JsonUtils.fromJsonString(this.config.gstJson, GtsInfo.class));
                if (startVpn(arg) == -1) {
                    return;
                }
                SsOperator.get().getGtsPlugin().startCore(this, this.config);
                // CONNECTED and the live check are posted one second after the core starts,
                // through the base class handler.
                handler.postDelayed(() -> {
                    intoState(Constants.State.CONNECTED, arg);
                    startLiveCheck(config, arg);
                }, 1000L);
            } catch (Exception e) {
                LogUtils.w("exp => " + e);
                stopRunnerWith(e.getMessage(), arg);
            }
        } else {
            // In non-GTS mode the live check runs only without kill switch, on Android N or later,
            // and with per-app rules still on. A permission fallback in buildVpn disables it for
            // this session.
            if (handleConnection(arg)) {
                SsOperator.get().getTrafficPlugin().connect(this, config, arg);
                vpnThread = new ShadowsocksVpnThread(this);
                vpnThread.start();
                intoState(Constants.State.CONNECTED, arg);
                if (!config.isKillSwitch && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (this.config.isSupportApp) {
                        startLiveCheck(config, arg);
                    }
                }
            } else {
                stopRunnerWith("ShadowsocksVpnService startRunner stopRunner", arg);
            }
        }

    }

    /**
     * Shows STOPPED with the given reason in the log first, then runs the full teardown under the
     * ERROR reason.
     */
    private void stopRunnerWith(String reason, Bundle args) {
        intoState(Constants.State.STOPPED, args);
        LogUtils.i(reason);
        stopRunner(true, Constants.StopReason.ERROR);
    }

    @Override
    public void stopBackgroundService() {
        LogUtils.i("ShadowsocksVpnService stopBackgroundService");
        stopSelf();
    }

    @Override
    public void stopRunner(boolean stopService) {
        stopRunner(stopService, Constants.StopReason.ERROR);
    }

    @Override
    protected void stopRunner(boolean stopService, int stopReason) {
        LogUtils.i("ShadowsocksVpnService stopRunner stopService:" + stopService);
        SsOperator.get().getGtsPlugin().setGtsRunning(false);
        if (vpnThread != null) {
            changeProcess("ShadowsocksVpnService stopRunner vpnThread stopThread");
            vpnThread.stopThread();
            vpnThread = null;
        }

        if (config != null && config.isEnableLog()) {
            try {
                SsOperator.get().getTrafficPlugin().disconnect(config);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (liveRunner != null) {
            try {
                liveRunner.stopCheck();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        LogUtils.i("ShadowsocksVpnService stopRunner stopService:" + stopService);
        try {
            changeState(Constants.State.STOPPING);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (conn != null) {
            try {
                conn.close();
                conn = null;
            } catch (IOException e) {
                LogUtils.e("ParcelFileDescriptor error = > " + e);
            }
        }

        clock.detach(this);
        if (stopService) {
            LogUtils.i("stop self");
            stopSelf();
        }
        try {
            changeState(Constants.State.STOPPED);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block kills processes even when changing to STOPPED throws.
            SsOperator.get().killProcess(Constants.State.STOPPED);
        }
        // On Android 12 and later the app's ":background" process is also killed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                VpnUtil.killProcess(FobApp.getAppContext(), DeviceInfo.getPackageName2() + ":background");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Package-scoped action string, so separate installs of the app don't stop each other.
     */
    public static String actionStop(Context context) {
        return context.getApplicationContext().getPackageName() + ".intent.action.CLASH_REQUEST_STOP";

    }

    /**
     * Limits delivery to this package and requires the receiver to hold broadcastPermission, the
     * same permission that onCreate demands from senders.
     */
    public static void sendStop(Context context) {
        final String pkg = context.getApplicationContext().getPackageName();
        context.sendBroadcast(new Intent(actionStop(context)).setPackage(pkg), broadcastPermission(context));
    }

    public static String broadcastPermission(Context context) {
        return context.getApplicationContext().getPackageName() + ".permission.RECEIVE_BROADCASTS";
    }

    /**
     * A null descriptor, meaning no tunnel, returns false without touching the socket.
     */
    public static boolean sendFdBlockingWithLog(ParcelFileDescriptor fd) {
        if (fd == null) {
            return false;
        }
        return sendFdBlocking(Constants.Path.getSockPath(), fd);
    }

    /**
     * Unregistering a receiver that isn't registered throws; that is swallowed so this can run
     * before every registration and in onDestroy.
     */
    private static void unregisterReceiverSafely(Context context, BroadcastReceiver receiver) {
        if (context == null || receiver == null) return;
        try {
            context.unregisterReceiver(receiver);
        } catch (Exception ignored) {
        }
    }

    @Override
    public Context getContext() {
        return getBaseContext();
    }

    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * Works only while conn is set, that is after a successful buildVpn and before stopRunner
     * closes it.
     */
    @Override
    public int requireFd() {
        return conn.getFd();
    }

    @Override
    protected void onPreStartState(Bundle args) {
        super.onPreStartState(args);
    }

    @Override
    public void postLastTimeLive(@NonNull VpnLiveInfo vpnLiveInfo) {
        super.updateLiveInfo(vpnLiveInfo);
    }

    @Override
    public void postLastTimeTraffic(@NonNull TrafficUploadInfo trafficUploadInfo) {
        super.updateTrafficRate(trafficUploadInfo);
    }

    /**
     * Passes the reason to the base class vpnStop instead of running stopRunner here.
     */
    @Override
    public void stopRunnerIfRunning(boolean stopService, int reason) {
        super.vpnStop(reason);
    }
}
