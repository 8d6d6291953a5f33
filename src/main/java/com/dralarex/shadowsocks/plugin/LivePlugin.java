/*
 * Creates runners that wrap a FobLive checker built from the service and config. If FobLive holds
 * live info from an earlier run, that info is posted to the service before the runner is returned.
 */
package com.dralarex.shadowsocks.plugin;

import android.os.Bundle;

import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.database.VpnLiveInfo;
import com.dralarex.shadowsocks.netlive.FobLive;
import com.dralarex.shadowsocks.support.ILivePlugin;
import com.dralarex.shadowsocks.support.IVpnService;

public class LivePlugin implements ILivePlugin {

    @Override
    public Runner createRunner(IVpnService vpnService, SsConfig baseConfig, Bundle bundle) {
        RunnerImpl runner = new RunnerImpl(vpnService, baseConfig, bundle);
        VpnLiveInfo liveInfo = runner.mFobLive.getLastLiveInfo();
        if (liveInfo != null) {
            vpnService.postLastTimeLive(liveInfo);
        }
        return runner;
    }

    /**
     * Forwards startCheck and stopCheck to its own FobLive; the bundle passed to the constructor
     * is not used.
     */
    private static class RunnerImpl implements Runner {
        private final FobLive mFobLive;

        public RunnerImpl(IVpnService vpnService, SsConfig baseConfig, Bundle bundle) {
            mFobLive = new FobLive(vpnService, baseConfig);
        }

        @Override
        public void startCheck() {
            mFobLive.startCheck();
        }

        @Override
        public void stopCheck() {
            mFobLive.stopCheck();
        }
    }

}
