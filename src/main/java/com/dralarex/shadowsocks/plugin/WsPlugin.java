/*
 * Starts the native SS core from a hand-built JSON string with server, credentials, cipher and
 * local port. For the SSW proto, it also fills proto 1, multiplexing, timeout, URL and username.
 * Other protos send proto 0 with those fields empty, false or zero. Stop does nothing here.
 */
package com.dralarex.shadowsocks.plugin;

import CalsaNo.CalsaNo;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.log.XlogManager;
import com.tordevio.core.util.DateTimeUtils;
import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.support.IShadowPlugin;
import com.dralarex.shadowsocks.support.IVpnService;
import com.dralarex.shadowsocks.utils.ConfigUtils;

public class WsPlugin implements IShadowPlugin {

    @Override
    public void startCore(IVpnService vpnService, SsConfig config) throws Exception {
        // The timestamped path is only logged; the JSON's log field is sent as an empty string.
        String logoutPath = XlogManager.rootPath + XlogManager.logSubDir + String.format("/%s-log.txt", DateTimeUtils.formatMillis(System.currentTimeMillis(), "yyyy-MM-dd_HH_mm"));
        LogUtils.i("logoutPath ===> " + logoutPath);
        String server = config.host;
        int port = config.remotePort;
        int localPort = config.localPort;
        String password = config.password;
        String url = "";
        String cipher = config.method;
        boolean isEnableMpx = false;
        int sswTimeout = 0;
        String username = "";
        int proto = 0;
        if ("SSW".equalsIgnoreCase(config.proto)) {
            proto = 1;
            isEnableMpx = config.isEnableMpx;
            // Multiplied by 1000 before sending, so a configured 30 is sent as wSTimeout 30000.
            sswTimeout = config.sswTimeout * 1000;
            url = config.url;
            username = config.username;
        }
        // String values go through jsonEscape so quotes inside them cannot break the JSON, while
        // numbers and booleans are formatted directly. verbose, maxConnCount and tag are fixed at
        // false, 0 and 0, and exceptions from startSSWith propagate out of startCore.
        CalsaNo.startSSWith(String.format("{\"proto\": %d,\"server\": \"%s\",\"url\": \"%s\",\"username\": \"%s\",\"port\": %d,\"method\": \"%s\",\"password\": \"%s\",\"log\": \"%s\",\"verbose\": %b,\"maxConnCount\": %d,\"tag\": %d,\"localPort\": %d,\"enableMpx\": %b,\"wSTimeout\":%d}",
                proto, ConfigUtils.jsonEscape(server), ConfigUtils.jsonEscape(url), ConfigUtils.jsonEscape(username), port, ConfigUtils.jsonEscape(cipher), ConfigUtils.jsonEscape(password), "", false, 0, 0, localPort, isEnableMpx, sswTimeout
        ));
        LogUtils.i("start go export success ~~ ");
    }

    @Override
    public void stop(SsConfig config) {

    }

    @Override
    public boolean isSupported() {
        return true;
    }
}
