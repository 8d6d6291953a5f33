package com.dralarex.shadowsocks.support;

import com.dralarex.shadowsocks.database.SsConfig;

/**
 * A protocol core run by SsOperator (ssw, trojan, gts, the go library).
 */
public interface IShadowPlugin {
    void startCore(IVpnService vpnService, SsConfig config) throws Exception;

    void stop(SsConfig config);

    boolean isSupported();
}
