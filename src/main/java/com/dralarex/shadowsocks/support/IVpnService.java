package com.dralarex.shadowsocks.support;

import android.content.Context;

import com.dralarex.shadowsocks.database.TrafficUploadInfo;
import com.dralarex.shadowsocks.database.VpnLiveInfo;

/**
 * What the plugins may ask of the running VPN service (ShadowsocksVpnService).
 */
public interface IVpnService {
    /** Keeps a socket out of the tunnel (VpnService.protect). */
    boolean protect(int fd);

    Context getContext();

    /** The tun descriptor; only valid while the interface is established. */
    int requireFd();

    void stopRunner(boolean stopService);

    void stopRunnerIfRunning(boolean stopService, int reason);

    void postLastTimeLive(VpnLiveInfo info);

    void postLastTimeTraffic(TrafficUploadInfo info);
}
