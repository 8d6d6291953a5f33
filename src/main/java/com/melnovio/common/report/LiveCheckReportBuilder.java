/*
 * Turns one VPN liveness record into a "client_check_vpn" report. setLiveInfo restarts the builder
 * through begin, then stores the record's counts and times as text, its two flags as "1" or "0",
 * its connect mode and the current session. build then passes the builder to ReportManager for a
 * sender.
 */
package com.melnovio.common.report;

import com.tordevio.core.log.LogUtils;
import com.dralarex.shadowsocks.database.VpnLiveInfo;
import com.melnovio.common.connect.ConnectManager;

public class LiveCheckReportBuilder extends ReportBuilder
{


    @Override
    public ReportSender build() {
        // An unstarted builder is cleared and logged; the sender comes from resolveProxy either
        // way.
        if (isEmpty() || !isStarted()){
            if (!isStarted()){
                //no start =>  no need send
                clear();
                LogUtils.w("LiveCheckBuilder Report is not started");
            }
            return ReportManager.getInstance().resolveProxy(this);
        }
        return ReportManager.getInstance().resolveProxy(this);
    }

    public LiveCheckReportBuilder setLiveInfo(VpnLiveInfo vpnLiveInfo) {
        // Restarting here clears earlier entries, so one call describes one record.
        begin();
        put("serverIP",vpnLiveInfo.getServerIp());
        put("logTime",String.valueOf(vpnLiveInfo.getLogTime()));
        put("duration",String.valueOf(vpnLiveInfo.getDuration()));
        put("checkTimes",String.valueOf(vpnLiveInfo.getCheckTimes()));
        put("successTimes",String.valueOf(vpnLiveInfo.getSuccessTimes()));
        put("lastSuccess",vpnLiveInfo.lastTimeSuccess ? String.valueOf(1) : String.valueOf(0));
        put("killSwitchExit",vpnLiveInfo.killSwitchExit ? String.valueOf(1) : String.valueOf(0));
        put("connectMode",vpnLiveInfo.connectMode);
        // The literal "session lost" is reported when no session is available.
        put("session", ConnectManager.getInstance().getSessionOr("session lost"));
        return this;
    }

    public LiveCheckReportBuilder begin() {
        clear();
        setName("client_check_vpn");
        setStarted(true);
        this.submit();
        return this;
    }

}
