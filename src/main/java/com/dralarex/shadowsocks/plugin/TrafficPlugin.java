/*
 * Connects and disconnects traffic statistics through the shared FobTraffic instance, gated by the
 * config's logging flag.
 */
package com.dralarex.shadowsocks.plugin;

import android.os.Bundle;

import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.database.TrafficUploadInfo;
import com.dralarex.shadowsocks.support.ITrafficPlugin;
import com.dralarex.shadowsocks.support.IVpnService;
import com.dralarex.shadowsocks.trafficstats.FobTraffic;

public class TrafficPlugin implements ITrafficPlugin {

    @Override
    public void connect(IVpnService vpnService, SsConfig baseConfig, Bundle bundle) {
        // Needs both logging and the SS proto; any earlier upload info is posted to the service
        // before the new connect.
        if (baseConfig.isEnableLog() && baseConfig.isSsProto()) {
            TrafficUploadInfo uploadInfo = FobTraffic.get().getUploadInfo();
            if (uploadInfo != null) {
                vpnService.postLastTimeTraffic(uploadInfo);
            }
            FobTraffic.get().connect(baseConfig);
        }
    }

    @Override
    public void disconnect(SsConfig baseConfig) {
        // Disconnect checks only the log flag, not the proto, and does nothing for a null config.
        if (baseConfig != null && baseConfig.isEnableLog()) {
            FobTraffic.get().disconnect();
        }
    }

}
