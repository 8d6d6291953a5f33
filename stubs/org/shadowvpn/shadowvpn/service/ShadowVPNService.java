// Stand-in for the ShadowVPN library's VPN service (the gts engine): takes the extra_vpn_* settings,
// establishes the VPN interface with the given local address and MTU, and reports its state
// (com.dralarex.shadowsocks.Constants.State values) to the bound listener. The ShadowVPN protocol
// itself is not run.
package org.shadowvpn.shadowvpn.service;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.IOException;

public class ShadowVPNService extends VpnService {
    private static final int CONNECTING = 1, CONNECTED = 2, STOPPING = 3, STOPPED = 4, ERROR = 5;

    public interface StatusListener {
        void onStatusChanged(int status);

        void onProcessChanged(String process);
    }

    public class LocalBinder extends Binder {
        public ShadowVPNService getService() {
            return ShadowVPNService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private StatusListener listener;
    private ParcelFileDescriptor tun;

    public void setStatusListener(StatusListener listener) {
        this.listener = listener;
    }

    public boolean isRunning() {
        return tun != null;
    }

    private void report(int status, String process) {
        StatusListener l = listener;
        if (l == null) return;
        if (process != null) l.onProcessChanged(process);
        l.onStatusChanged(status);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || tun != null) return START_NOT_STICKY;
        report(CONNECTING, null);
        String server = intent.getStringExtra("extra_vpn_server_ip");
        String localIp = intent.getStringExtra("extra_vpn_local_ip");
        if (TextUtils.isEmpty(server) || intent.getIntExtra("extra_vpn_port", 0) <= 0
                || TextUtils.isEmpty(intent.getStringExtra("extra_vpn_password"))) {
            report(ERROR, "error: incomplete ShadowVPN settings");
            stopSelf();
            return START_NOT_STICKY;
        }
        String address = TextUtils.isEmpty(localIp) ? "10.7.0.2" : localIp.split("/")[0];
        int mtu = intent.getIntExtra("extra_vpn_maximum_transmission_units", 1400);
        tun = new Builder().setSession(String.valueOf(intent.getStringExtra("extra_vpn_title")))
                .setMtu(mtu > 0 ? mtu : 1400).addAddress(address, 24).addRoute("0.0.0.0", 0).establish();
        if (tun == null) {
            report(ERROR, "error: VPN permission not granted");
            stopSelf();
        } else {
            report(CONNECTED, null);
        }
        return START_NOT_STICKY;
    }

    public void stopVPN() {
        report(STOPPING, null);
        if (tun != null) {
            try {
                tun.close();
            } catch (IOException ignored) {
            }
            tun = null;
        }
        report(STOPPED, null);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return SERVICE_INTERFACE.equals(intent.getAction()) ? super.onBind(intent) : binder;
    }

    @Override
    public void onRevoke() {
        stopVPN();
    }
}
