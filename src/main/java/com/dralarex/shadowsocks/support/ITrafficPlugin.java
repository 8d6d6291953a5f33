package com.dralarex.shadowsocks.support;

import android.os.Bundle;

import com.dralarex.shadowsocks.database.SsConfig;

/**
 * Collects the traffic of one VPN session.
 */
public interface ITrafficPlugin {
    void connect(IVpnService vpnService, SsConfig config, Bundle bundle);

    void disconnect(SsConfig config);
}
