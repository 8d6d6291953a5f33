/*
 * Drives a Shadowsocks VPN service over binder IPC. init binds to ShadowsocksVpnService, and the
 * ServiceConnection stores the remote interface and registers a ServiceCallback that reports every
 * status change. stop2 builds an SsConfig from the first BoostInfo of the profile set by apply2,
 * adjusts it for the protocol flags in ConnectManager, and starts the remote service; if the
 * binder or profile is not ready yet, it rebinds and retries. isActive stops the remote service,
 * and release unbinds it. The fields service, profile, state and bound are shared between these
 * calls and the binder-thread callbacks.
 */
package com.melnovio.common.connect.vpn;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.DisplayUtils;
import com.dralarex.shadowsocks.Constants;
import com.dralarex.shadowsocks.FobSs;
import com.dralarex.shadowsocks.IShadowsocksCallback;
import com.dralarex.shadowsocks.IShadowsocksService;
import com.dralarex.shadowsocks.ShadowsocksVpnService;
import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.database.TrafficUploadInfo;
import com.dralarex.shadowsocks.database.VpnLiveInfo;
import com.melnovio.common.R;
import com.melnovio.common.app.AppSettings;
import com.melnovio.common.connect.ConnectManager;
import com.melnovio.common.connect.DnsSpeedTester;
import com.melnovio.common.connect.entity.BoostInfo;
import com.melnovio.common.connect.entity.BoostInfoGroup;
import com.melnovio.common.connect.entity.ProxyAppInfo;
import com.melnovio.common.line.LineManager;
import com.melnovio.common.report.ReportManager;

import org.greenrobot.eventbus.EventBus;

import app.boost.BoostService;
import app.boost.BoostServiceUtil;
import app.executor.ExecutorUtils;

public class ShadowsocksController implements BoostService {
    /**
     * DnsSpeedTester tied to this controller: release pauses it, isActive destroys it, stop2 stops
     * it first, CONNECTED status retests it, and the plain-SS path hands it the built config.
     */
    private final DnsSpeedTester connectionManager = new DnsSpeedTester(this);
    private final boolean retryEnabled;
    private BoostInfoGroup profile;
    /**
     * Null until onServiceConnected runs, and again after a disconnect or release;
     * isMissingPrerequisites checks it before stop2 touches it.
     */
    private IShadowsocksService service = null;
    private ServiceCallback callback = null;
    /**
     * Counts rebind attempts made by stop2; it goes back to 0 whenever prerequisites are present,
     * and hasExceededBindRetries turns true once it passes 2.
     */
    private int bindRetries;
    /**
     * Last status pushed by ServiceCallback, or -1 when none has arrived since construction or
     * since the last stop2; getPriority exposes it.
     */
    private int state;
    /**
     * Lets release unbind only after init has issued a bind, and only once.
     */
    private boolean bound;
    private final ServiceConnection serviceConnection;

    public ShadowsocksController() {
        this.serviceConnection = new ServiceConnection() {
            // Wraps the binder, sets the VPN flag and retests DNS if the service is already
            // connected, then registers the callback and replays the current state through it, so
            // listeners see a state the service reached before binding. A RemoteException is
            // dropped, which can leave service set with no callback registered.
            public void onServiceConnected(ComponentName name, IBinder binder) {
                LogUtils.i("onServiceConnected");
                service = IShadowsocksService.Stub.asInterface(binder);
                callback = new ServiceCallback();
                try {
                    int serviceState = service.getState();
                    if (serviceState == Constants.State.CONNECTED) {
                        ConnectManager.getInstance().setVpnFlag(true);
                        connectionManager.retest();
                    }

                    service.registerCallback(callback);
                    callback.onStatusChanged(serviceState);
                } catch (RemoteException ignored) {
                }

            }

            // A lost service is reported as a StopEvent so listeners treat it as stopped; both
            // references are cleared, so later calls take the null paths.
            public void onServiceDisconnected(ComponentName name) {
                LogUtils.i("onServiceDisconnected");
                if (service != null) {
                    try {
                        service.unregisterCallback();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                EventBus.getDefault().post(new VpnEvents.StopEvent());
                service = null;
                callback = null;
            }
        };
        this.retryEnabled = true;
        this.bindRetries = 0;
        // -1 means no status has been received yet.
        this.state = -1;
    }

    /**
     * Returns true and logs all three values when the binder, the profile or the context is null;
     * stop2 uses the result to choose between starting and retrying.
     */
    private boolean isMissingPrerequisites(Context context) {
        if (service != null && profile != null && context != null) {
            return false;
        }

        LogUtils.w("checkBeforeConnect but not success , ss = " + service + " | config = " + profile + " | context = " + context);
        return true;
    }

    /**
     * Reports false both when unbound and when the remote call fails.
     */
    private boolean isConnected() {
        if (service == null) {
            return false;
        }

        try {
            return service.getState() == Constants.State.CONNECTED;
        } catch (RemoteException ignored) {
        }
        return false;
    }

    @Override
    public void init(Context context) {
        if (context == null)
            return;
        Intent intent = new Intent(context, ShadowsocksVpnService.class);
        intent.setAction(Constants.Action.SERVICE);
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        bound = true;
    }

    @Override
    public void release() {
        // No context is passed in, so VpnManager's is used; when it is null, this returns without
        // unbinding and bound stays true.
        connectionManager.pause();
        LogUtils.i("unbindService...");
        Context context = VpnManager.getInstance().getContext();
        if (context == null) {
            LogUtils.w("unbindService but context is null");
            return;
        }
        if (bound) {
            context.unbindService(serviceConnection);
            bound = false;
            service = null;
        }
    }

    @Override
    public boolean isActive() {
        connectionManager.destroy();
        try {
            if (service == null) {
                ShadowsocksVpnService.sendStop(FobApp.getAppContext());
            } else {
                int state = service.getState();
                if (state == Constants.State.CONNECTED ||
                        state == Constants.State.ERROR ||
                        state == Constants.State.SYSTEM_ERROR ||
                        state == Constants.State.SSW_TIME_OUT) {
                    LogUtils.i("stopSS");
                    service.stop();
                    EventBus.getDefault().post(new VpnEvents.StopEvent());
                } else {
                    return false;
                }
            }
            return true;
        } catch (RemoteException e) {
            LogUtils.e("stopSS() e = > " + e);
        }
        return false;
    }

    /**
     * Acts only while connected. The report call sits in its own try block, so its failure does
     * not prevent the broadcast that forces TCP DNS.
     */
    public void sendDnsServerUpdate() {
        if (service != null && isConnected()) {
            try {
                ReportManager.getInstance().getAppState().notifyDnsUpdate();
            } catch (Exception e) {
                e.printStackTrace();
            }
            VpnManager.getInstance().getContext().sendBroadcast(
                    new Intent("vpn_service_dns_serv_update")
                            .putExtra("force_tcp_dns", true)
            );
        }
    }

    @Override
    public void stop2() {
        // Clears the stored status so getPriority shows none until the callback reports again.
        state = -1;
        Context context = VpnManager.getInstance().getContext();
        connectionManager.stop();
        // Three outcomes: start now when binder, profile and context exist; give up after too many
        // retries; otherwise rebind and try again.
        if (!isMissingPrerequisites(context)) {
            bindRetries = 0;
            context.startService(new Intent(context, ShadowsocksVpnService.class));
            // Comma-separated app list; it becomes directApps only when the line lacks BT support.
            String directs = AppSettings.getInstance().getProxyAppsCsv();
            LogUtils.i("directs = " + directs);
            try {
                // SSW、TROJAN、GTS 线路跳过UDP DNS检测
                boolean udpDnsChecked = false;
                // Only the first BoostInfo of the group feeds the config.
                BoostInfo boostInfo = profile.getFirstBoostInfo();
                // A freshly constructed ProxyAppInfo supplies bypass and proxyApps, so they take
                // its default values.
                ProxyAppInfo proxyAppInfo = new ProxyAppInfo();
                SsConfig config = new SsConfig(FobApp.flavor, boostInfo.server, boostInfo.password, boostInfo.method, boostInfo.port);
                config.bypass = proxyAppInfo.bypass;
                config.proxyApps = proxyAppInfo.proxyApps;

                // 线路不支持bt协议时，这些应用直连
                if (!TextUtils.isEmpty(directs) && !ConnectManager.getInstance().isBtSupported()) {
                    LogUtils.i("\u7ebf\u8def\u4e0d\u652f\u6301bt\u3002\u3002\u3002");
                    config.directApps = directs;
                }
                config.route = Constants.Route.ALL;
                config.isEnableLog = AppSettings.getInstance().getAppInfo().is_enable_aliyun_log;
                config.isKillSwitch = false;
                // This is the user's UDP relay setting; each protocol branch below overwrites it
                // with true.
                config.udpdns = AppSettings.getInstance().isUdpRelay();
                if (ConnectManager.getInstance().isSsConnected()) {
                    config.route_path = Constants.Route_PATH.ALL;
                }
                // The SSW host falls back to the server address when no host is given. The Go path
                // is enabled, and marking udpDnsChecked skips the UDP DNS probe below.
                if (ConnectManager.getInstance().isWsConnected()) {
                    config.proto = "SSW";
                    if (TextUtils.isEmpty(boostInfo.host)) {
                        config.host = boostInfo.server;
                    } else {
                        config.host = boostInfo.host;
                    }
                    config.isEnableMpx = boostInfo.enableMpx;
                    config.username = boostInfo.username;
                    config.url = boostInfo.url;
                    config.sswTimeout = 10;
                    config.udpdns = config.isUseGo = true;
                    udpDnsChecked = true;
                }

                // These protocol checks are separate ifs, so later ones win: if both the WS and
                // Trojan flags are set, proto ends as TROJAN and isUseGo is false.
                if (ConnectManager.getInstance().isTrojanConnected()) {
                    config.proto = "TROJAN";
                    //Trojan 全局dns
                    config.udpdns = true;
                    config.isUseGo = false;
                    udpDnsChecked = true;
                    config.trojanJson = boostInfo.trojanJson;
                }
                if (ConnectManager.getInstance().isGtsConnected()) {
                    config.proto = "GTS";
                    config.udpdns = true;
                    config.isUseGo = false;
                    config.gstJson = boostInfo.gtsJson;
                    config.isBypassSelf = false;
                    // TCP GTS lines bypass the app's own traffic; other GTS lines do not.
                    if (boostInfo.isGtsTcp) {
                        config.isBypassSelf = true;
                    } else {
                        config.isBypassSelf = false;
                    }
                    udpDnsChecked = true;
                    config.route_path = Constants.Route_PATH.ALL;
                }
                LogUtils.i("start..ss config = " + config.toString());
                // Only plain SS lines reach the probe. A UDP DNS hit forces TCP DNS.
                // dnsTunnelOnUdpMode ends up true either way, and the tester keeps the config for
                // later retests.
                if (!udpDnsChecked) {
                    boolean res = connectionManager.isUdpDnsHit(config);
                    if (res) {
                        config.forceTcpDns = true;
                        config.dnsTunnelOnUdpMode = true;
                    }
                    try {
                        ReportManager.getInstance().getAppState().recordUdpDnsHit(res);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    config.dnsTunnelOnUdpMode = true;
                    connectionManager.setConfig(config);
                }

                // Starts the remote VPN with the finished config and an empty Bundle; a
                // RemoteException becomes an ErrorEvent.
                service.start(config, new Bundle());
                ReportManager.getInstance().getAdTracker().setupProfile();
            } catch (RemoteException e) {
                LogUtils.e("realStartService exception " + e);
                EventBus.getDefault().post(new VpnEvents.ErrorEvent("RemoteException e = " + e));
            }
        } else if (hasExceededBindRetries()) {
            EventBus.getDefault().post(new VpnEvents.ErrorEvent("checkBeforeConnect but not success , ss = " + service + " | config = " + profile + " | context = " + context));
            ConnectManager.getInstance().isVpnPrepared();
        } else {
            // Rebinds, then calls stop2 again on a background thread after 1 s. With a null
            // context, init does nothing and no retry is scheduled.
            ++this.bindRetries;
            this.init(context);
            if (context != null) {
                LogUtils.w("retry bind Service");
                ExecutorUtils.postDelayedBackground(this::stop2, 1000L);
            }
        }
    }

    /**
     * Static library setup that is independent of any controller instance; it must run with the
     * Application before the service is used.
     */
    public static void initSs(Application application, Class<?> mainCls, Class<?> shortcutCls) {
        FobSs.init(application, mainCls, shortcutCls);
    }

    private boolean hasExceededBindRetries() {
        return bindRetries > 2;
    }

    @Override
    public BoostInfoGroup getInfo() {
        return profile;
    }

    @Override
    public int getState() {
        return BoostServiceUtil.getDefaultState(this);
    }

    @Override
    public boolean isEnabled() {
        return BoostServiceUtil.isReady(this);
    }

    @Override
    public void apply2(BoostInfoGroup profile) {
        // Stores the reference the next stop2 reads; no config is built here.
        this.profile = profile;
    }

    @Override
    public boolean checkPermission(Context context) {
        // Reports whether ShadowsocksVpnService is running, not an OS permission.
        return ServiceUtils.isServiceRunning(context, ShadowsocksVpnService.class);
    }

    @Override
    public void start(Application application, boolean sync, Object msg) {
        BoostServiceUtil.launch(this, application, sync, msg);
    }

    @Override
    public void reset() {
        BoostServiceUtil.shutdown(this);
    }

    @Override
    public int getPriority() {
        // Returns the raw status code from the callback, -1 when there is none.
        return state;
    }

    /**
     * Binder callbacks run off the main thread: status handling and error reports are posted to
     * the main thread, and report uploads are delayed on a background thread.
     */
    private class ServiceCallback extends IShadowsocksCallback.Stub {
        private void reportProcessError(String type) {
            // Sends the error type both in the user-info report and to the user API, tagged with
            // the current VPN mode name.
            ReportManager.getInstance().getUserInfo().begin().addError(type).build().send();
            ReportManager.getInstance().getUserApi().recordError(LineManager.getInstance().getVpnMode().getName(), type);
        }

        public void onLastLiveInfo(final VpnLiveInfo liveInfo) throws RemoteException {
            LogUtils.i("onLastLiveInfo => " + liveInfo);
            // The live-info upload runs 2 s later on a background thread.
            ExecutorUtils.postDelayedBackground(new Runnable() {
                @Override
                public void run() {
                    ReportManager.getInstance().getNetworkInfo().setLiveInfo(liveInfo).build().send();
                }
            }, 2000);
        }

        public void onLastTimeTraffic(final TrafficUploadInfo trafficInfo) throws RemoteException {
            LogUtils.i("onLastTimeTraffic => " + trafficInfo);
            // The traffic upload is delayed 3 s, after the live-info upload.
            ExecutorUtils.postDelayedBackground(new Runnable() {
                @Override
                public void run() {
                    ReportManager.getInstance().getCacheStore().setTraffic(trafficInfo).build().send();
                }
            }, 3000);
        }

        public void onProcessChanged(final String msg) throws RemoteException {
            LogUtils.i("onProcessChanged ==> " + msg);
            // Messages starting with "error:" or "ssw-error:" go to different reporters; any other
            // message is only logged.
            if (msg.startsWith("error:")) {
                ExecutorUtils.runOnMainThread(() -> reportProcessError(msg));
            } else if (msg.startsWith("ssw-error:")) {
                ExecutorUtils.runOnMainThread(new Runnable() {
                    public void run() {
                        ReportManager.getInstance().getAdTracker().reportSswError(msg);
                    }
                });
            }
        }

        public void onStatusChanged(final int state) throws RemoteException {
            // Written on the binder thread before the main-thread post, so getPriority sees the
            // new value at once.
            ShadowsocksController.this.state = state;
            ExecutorUtils.runOnMainThread(new Runnable() {
                public void run() {
                    LogUtils.i("onStatusChanged.State : " + state);
                    EventBus.getDefault().post(new VpnEvents.StateChangedEvent(state));
                    boolean isConnecting = false;
                    if (state == Constants.State.CONNECTED) {
                        LogUtils.i("Connected...");
                        isConnecting = true;
                        ConnectManager.getInstance().setVpnFlag(true);
                        EventBus.getDefault().post(new VpnEvents.ConnectedEvent());
                        ShadowsocksController.this.connectionManager.retest();
                    }

                    // Clears the VPN flag for every state except CONNECTED; CONNECTED sets it
                    // twice.
                    ConnectManager.getInstance().setVpnFlag(isConnecting);
                    if (state == Constants.State.STOPPED) {
                        EventBus.getDefault().post(new VpnEvents.StopEvent());
                    }

                    if (state == Constants.State.CONNECTING) {
                        EventBus.getDefault().post(new VpnEvents.MessageEvent(DisplayUtils.getStringById(R.string.traning)));
                    }

                    // Every error state calls isActive to stop the service. isActive reads the
                    // state again and does not stop on DEAD, so for a service still reporting DEAD
                    // it only destroys the tester and returns false.
                    if (state == Constants.State.ERROR ||state == Constants.State.DEAD||
                            state == Constants.State.SYSTEM_ERROR||
                            state == Constants.State.SSW_TIME_OUT) {
                        LogUtils.w("vpn error : " + state);
                        ShadowsocksController.this.isActive();
                    }

                }
            });
        }
    }
}
