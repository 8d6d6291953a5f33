/*
 * Drives the ShadowVPN tunnel service as a BoostService. init binds to ShadowVPNService, apply2
 * stores the BoostInfoGroup config, and stop2 starts the service with the first server's settings
 * as intent extras and binds again. After binding, statusListener copies each tunnel state into
 * status, into the ConnectManager VPN flag and into EventBus events on the main thread. isActive
 * stops a running tunnel and release unbinds. When context or config is missing, stop2 retries
 * binding three times, one second apart, before it reports an error and disconnects.
 */
package com.melnovio.common.connect.vpn;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.DisplayUtils;
import com.dralarex.shadowsocks.Constants;
import com.melnovio.common.R;
import com.melnovio.common.app.AppSettings;
import com.melnovio.common.connect.ConnectManager;
import com.melnovio.common.connect.entity.BoostInfo;
import com.melnovio.common.connect.entity.BoostInfoGroup;
import com.melnovio.common.line.LineManager;
import com.melnovio.common.line.available.GtsBypass;
import com.melnovio.common.report.ReportManager;

import app.boost.BoostService;
import app.boost.BoostServiceUtil;
import app.executor.ExecutorUtils;

import org.greenrobot.eventbus.EventBus;
import org.shadowvpn.shadowvpn.ShadowVpnConfig;
import org.shadowvpn.shadowvpn.service.ShadowVPNService;

public class ShadowVpnConnector implements BoostService {

    private ShadowVPNService vpnService;
    private BoostInfoGroup config;

    /**
     * status is written before the switch to the main thread so getPriority sees the new state at
     * once. The flag updates and events run later in the posted Runnable.
     */
    private final ShadowVPNService.StatusListener statusListener = new ShadowVPNService.StatusListener() {
        @Override
        public void onStatusChanged(int newStatus) {
            status = newStatus;
            ExecutorUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new VpnEvents.StateChangedEvent(newStatus));
                    // Every state other than CONNECTED clears the VPN flag, including CONNECTING
                    // and STOPPING.
                    if (newStatus == Constants.State.CONNECTED) {
                        ConnectManager.getInstance().setVpnFlag(true);
                        LogUtils.i("gts connect vpn success");
                        EventBus.getDefault().post(new VpnEvents.ConnectedEvent());
                    } else {
                        ConnectManager.getInstance().setVpnFlag(false);
                    }

                    // Both STOPPED and STOPPING post StopEvent, so subscribers can receive it
                    // twice during one shutdown. Only STOPPED clears the bound network.
                    if (newStatus == Constants.State.STOPPED) {
                        EventBus.getDefault().post(new VpnEvents.StopEvent());
                        GtsBypass.get().clearBindNetwork();
                    }
                    if (newStatus == Constants.State.STOPPING) {
                        EventBus.getDefault().post(new VpnEvents.StopEvent());
                    }

                    if (newStatus == Constants.State.CONNECTING) {
                        EventBus.getDefault().post(new VpnEvents.MessageEvent(DisplayUtils.getStringById(R.string.traning)));
                    }
                    // On ERROR or DEAD, isActive stops the tunnel if the service still reports
                    // that it is running.
                    if (newStatus == Constants.State.ERROR || newStatus == Constants.State.DEAD) {
                        LogUtils.i("Constants.State.ERROR");
                        ShadowVpnConnector.this.isActive();
                    }
                }
            });
        }

        @Override
        public void onProcessChanged(String process) {
            LogUtils.i(process);
        }
    };

    /**
     * Returns true when a precondition is missing, which is the reverse of what the name suggests.
     * stop2 treats true as "cannot connect yet".
     */
    private boolean checkBeforeConnect(Context context) {
        if (context == null || config == null || serviceConnection == null) {
            LogUtils.w("checkBeforeConnect but not success , mGTSConnection = " + serviceConnection + " | config = " + config + " | context = " + context);
            return true;
        }
        return false;
    }


    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            try {
                ShadowVPNService.LocalBinder binder = null;
                // Only the in-process LocalBinder is accepted. Any other binder has its class, or
                // null, recorded with the report manager, and the method returns without a
                // service.
                if (iBinder instanceof ShadowVPNService.LocalBinder) {
                    binder = (ShadowVPNService.LocalBinder) iBinder;
                } else {
                    ReportManager.getInstance().getAppState().record(iBinder == null ? "gts#binder#got#null" : ("gts#binder#got#" + iBinder.getClass()));
                }
                LogUtils.i("gts onServiceConnected");
                if (binder == null) {
                    LogUtils.e(" onServiceConnected mShadowVPNService null");
                    return;
                }

                vpnService = binder.getService();
                if (vpnService == null) {
                    LogUtils.e(" onServiceConnected mShadowVPNService null");
                    return;
                }

                // If the tunnel is already running when the bind completes, the flag is set here
                // instead of waiting for a status callback.
                if (vpnService.isRunning()) {
                    ConnectManager.getInstance().setVpnFlag(true);
                }

                // The listener is registered last, after vpnService is assigned, so the isActive
                // call it makes on ERROR can reach the service.
                vpnService.setStatusListener(statusListener);
            } catch (Throwable e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Losing the service drops the reference so that isActive logs and returns false.
            // StopEvent tells subscribers the tunnel is gone.
            vpnService = null;
            LogUtils.i("gts onDisConnected2");
            EventBus.getDefault().post(new VpnEvents.StopEvent());

        }
    };


    @Override
    public void init(Context context) {
        LogUtils.d("gts bindService...");
        if (context == null) {
            return;
        }

        Intent intent = new Intent(context, ShadowVPNService.class);

        // BIND_AUTO_CREATE creates the service if it is not running. The return value of
        // bindService is not checked.
        context.bindService(intent,  serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void release() {
        LogUtils.i("gts  unbindService...");

        // Unbinding uses VpnManager's context, not the context given to init.
        Context context = VpnManager.getInstance().getContext();
        if (context == null) {
            return;
        }

        // The unbind is attempted even when no service object was obtained from the binder.
        try {
            // unbindService throws IllegalArgumentException for a connection that is not bound.
            // That case is caught and logged.
            context.unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            LogUtils.w("gts unbindService not bound: " + e);
        }
        vpnService = null;
    }


    /**
     * Despite its name, this stops the tunnel when isRunning() reports true, posts StopEvent, and
     * returns whether it did.
     */
    @Override
    public boolean isActive() {
        boolean vpnState = false;

        if(vpnService != null) {
            LogUtils.e("isShadowVPNRunning  " + vpnService.isRunning());
        // vpnState becomes true only when a service is present and reports running. Only then is
        // stopVPN called and StopEvent posted.
        if (vpnService.isRunning()) {
            vpnState = true;
                vpnService.stopVPN();

            }
        }else {
            LogUtils.e("mShadowVPNService null ");
        }

        if(vpnState) {
            LogUtils.i("disconnect gts with callback");
            ExecutorUtils.postDelayedBackground(ShadowVpnConnector::doNothing, 300l);

            EventBus.getDefault().post(new VpnEvents.StopEvent());

        }

        return vpnState;
    }


    private static void doNothing() {
    }

    /**
     * Holds the latest tunnel state from the listener, or -1 set by stop2. It is volatile so a
     * read on any thread sees the latest write.
     */
    private volatile int status;

    @Override
    public int getPriority() {
        return status;
    }


    private int retryCount = 0;

    private boolean hasExceededRetries() {
        // retryCount goes 0 to 1 to 2 to 3 across failed checks, so the fourth failed check in a
        // row is the first to exceed 2.
        return retryCount > 2;
    }

    @Override
    public void stop2() {
        // Resets the reported state so getPriority does not show the previous session until the
        // service reports again.
        status = -1;

        LineManager.getInstance().cancelTests();
        LogUtils.i("gts  startService...");

        Context context = VpnManager.getInstance().getContext();
        if (checkBeforeConnect(context)) {
            if (hasExceededRetries()) {
                EventBus.getDefault().post(new Error("checkBeforeConnect but not success , ss = " + serviceConnection + " | config = " + config + " | context = " + context));
                // retryCount is not reset on this path, so later failed checks report the error at
                // once until a check succeeds.
                ConnectManager.getInstance().disconnect2();
            } else {
                ++retryCount;
                init(context);
                // With a null context, init returns early and no retry is scheduled, although the
                // counter has already gone up.
                if (context != null) {
                    LogUtils.w("retry bind Service");
                    ExecutorUtils.postDelayedBackground(this::stop2, 1000);
                }
            }
            return;
        }

        // The counter resets only after a successful check.
        retryCount = 0;

        LogUtils.i("config " + config);

        // Only the first BoostInfo in the group is used. The other entries are ignored here.
        BoostInfo profiles = config.getFirstBoostInfo();

        Intent intent = new Intent(context, ShadowVPNService.class);
        intent.putExtra("extra_vpn_title", FobApp.flavor);
        intent.putExtra("extra_vpn_server_ip", profiles.server);
        intent.putExtra("extra_vpn_port", profiles.port);
        intent.putExtra("extra_vpn_password", profiles.password);
        intent.putExtra("extra_vpn_user_token", profiles.token);
        intent.putExtra("extra_vpn_header_key",profiles.header_key);
        intent.putExtra("extra_vpn_local_ip", profiles.net);
        intent.putExtra("extra_vpn_maximum_transmission_units", profiles.mtu);

        intent.putExtra("extra_vpn_concurrency",profiles.encrypt);

        intent.putExtra("extra_vpn_bypass_china_routes", false);
        intent.putExtra("extra_is_china_dns", false);
        // Apps that bypass the tunnel when the line does not support bt
        String proxyAppsCsv = AppSettings.getInstance().getProxyAppsCsv();
        if(!TextUtils.isEmpty(proxyAppsCsv) && !ConnectManager.getInstance().isBtSupported()){
            LogUtils.i("线路不支持bt。。。");
            intent.putExtra("extra_direct_apps",proxyAppsCsv);
        }
        intent.putExtra("extra_is_support_apps",true);


        // Starting the service before binding keeps it alive after release unbinds. The bind then
        // attaches statusListener to the new session.
        context.startService(intent);

        context.bindService(intent,  serviceConnection, Context.BIND_AUTO_CREATE);

        ReportManager.getInstance().getAdTracker().connectStart();
    }

    /**
     * Only mainActivityClass is stored. The application and usersClass arguments are ignored.
     */
    public static void setMainActivityClass(Application application, Class<?> mainActivityClass, Class<?> usersClass) {
        ShadowVpnConfig.mainActivityClass = mainActivityClass;
    }

    @Override
    public void reset() {
        BoostServiceUtil.shutdown(this);
    }

    @Override
    public int getState() {
        return BoostServiceUtil.getDefaultState(this);
    }

    @Override
    public boolean isEnabled() {
        return BoostServiceUtil.isReady(this);
    }

    /**
     * Must be called before stop2. With a null config, the check fails and stop2 goes into its
     * bind-retry path.
     */
    @Override
    public void apply2(BoostInfoGroup config) {
        this.config = config;
    }

    @Override
    public BoostInfoGroup getInfo() {
        return config;
    }

    @Override
    public boolean checkPermission(Context context) {
        return ServiceUtils.isServiceRunning(context, ShadowVPNService.class);
    }

    @Override
    public void start(Application context, boolean foreground, Object param) {
        BoostServiceUtil.launch(this, context, foreground, param);
    }
}
