package com.dralarex.shadowsocks.support;

import android.os.Bundle;

import com.dralarex.shadowsocks.database.SsConfig;

/**
 * Makes the connection-alive checker of one VPN session.
 */
public interface ILivePlugin {
    Runner createRunner(IVpnService vpnService, SsConfig config, Bundle bundle);

    interface Runner {
        void startCheck();

        void stopCheck();
    }
}
