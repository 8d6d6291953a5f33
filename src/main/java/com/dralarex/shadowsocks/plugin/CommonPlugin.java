/*
 * Plugin whose start does nothing and whose stop shuts down the native SS core with tag 0 and then
 * ends native logging.
 */
package com.dralarex.shadowsocks.plugin;

import CalsaNo.CalsaNo;

import com.tordevio.core.log.LogUtils;
import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.support.IShadowPlugin;
import com.dralarex.shadowsocks.support.IVpnService;

public class CommonPlugin implements IShadowPlugin {


    @Override
    public void startCore(IVpnService vpnService, SsConfig config) {

    }

    @Override
    public void stop(SsConfig config) {
        // Each native call has its own try block, so a failure while stopping the core still lets
        // finishLog run.
        try {
            LogUtils.i("stop go lib proto = ");
            CalsaNo.stopSS(0L);
        } catch (Exception e) {
            LogUtils.e("stop go lib proto = " + config.proto + " | Exception => " + e);
        }
        try {
            LogUtils.i("stop go finishLog ");
            CalsaNo.finishLog();
        } catch (Exception e) {
            LogUtils.w("stop go finishLog = " + "Exception => " + e);
        }
    }

    @Override
    public boolean isSupported() {
        return true;
    }
}
