/*
 * Builds a Trojan JSON configuration and starts the native Trojan client on a background thread;
 * stop calls the native trojanStop. Without trojanJson, a TrojanConfig is filled from the host,
 * remote port, password and local port. With trojanJson, the supplied JSON is parsed, and its
 * local address, port, UDP timeout and log file are overwritten.
 */
package com.dralarex.shadowsocks.plugin;

import CalsaNo.CalsaNo;

import android.text.TextUtils;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.log.XlogManager;
import com.tordevio.core.util.JsonUtils;
import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.support.IShadowPlugin;
import com.dralarex.shadowsocks.support.IVpnService;
import com.dralarex.shadowsocks.trojan.TrojanConfig;
import com.dralarex.shadowsocks.trojan.TrojanInfo;

import java.io.File;

public class TrojanPlugin implements IShadowPlugin {

    /**
     * Creates the log file and its parent directories when missing; it returns quietly when there
     * is no parent or the directories cannot be made, and prints any error instead of throwing.
     */
    private static void checkLogFile(String path) {
        try {
            File file = new File(path);
            if (file.getParentFile() == null) {
                return;
            }
            if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
                return;
            }
            if (file.exists()) {
                return;
            }
            file.createNewFile();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private static String getTrojanString(SsConfig config) {
        TrojanConfig trojanConfig = new TrojanConfig();
        trojanConfig.setLocalPort(config.localPort);
        // IPv6 is always turned off for configs built here.
        trojanConfig.setEnableIpv6(false);
        trojanConfig.setRemoteAddr(config.host);
        trojanConfig.setRemotePort(config.remotePort);
        trojanConfig.setPassword(config.password);
        String trojanStr = trojanConfig.generateTrojanConfigJSON();
        LogUtils.i("trojanConfig ==> " + trojanStr);
        return trojanStr;
    }

    @Override
    public void startCore(IVpnService vpnService, SsConfig config) {
        byte[] bs;
        String trojanStr;
        if (TextUtils.isEmpty(config.trojanJson)) {//没有传json
            trojanStr = getTrojanString(config);
            bs = trojanStr.getBytes();

        } else {//有传json
            try {
                TrojanInfo trojanInfo = JsonUtils.fromJsonString(config.trojanJson, TrojanInfo.class);
                // The local listener fields always come from the app config and override the
                // supplied JSON; log level defaults to 1 only when the JSON leaves it out.
                trojanInfo.setLocal_addr("127.0.0.1");
                trojanInfo.setLocal_port(config.localPort);
                trojanInfo.setUdp_timeout(30);
                if (trojanInfo.getLog_level() == null) {
                    trojanInfo.setLog_level(1);
                }
                trojanInfo.setLog_file(XlogManager.rootPath + XlogManager.logSubDir + "/trojan_log.txt");
                checkLogFile(trojanInfo.getLog_file());
                trojanStr = JsonUtils.toJson(trojanInfo);
            } catch (Exception e) {
                LogUtils.w("from json error => " + e);
                trojanStr = getTrojanString(config);
            }
            LogUtils.i("parse trojan json => " + trojanStr);
            bs = trojanStr.getBytes();
        }
        // Copied into an effectively final local so the lambda can capture it.
        String trojanJsonStr = trojanStr;
        new Thread(() -> {
            try {
                // Start errors are only logged, since startCore has already returned.
                CalsaNo.startTrojanWithString(trojanJsonStr);
            } catch (Exception e) {
                LogUtils.w("startProxyWithData => " + e);
            }
        }).start();
    }

    @Override
    public void stop(SsConfig config) {
        CalsaNo.trojanStop();
    }

    @Override
    public boolean isSupported() {
        return true;
    }
}
