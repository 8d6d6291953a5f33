/*
 * Starts the native GTS tunnel on a background thread, giving it the VPN file descriptor and a
 * JSON form of the config's GtsInfo. Through the PacketFlow callback, the native side asks whether
 * it may reconnect, which depends on network availability, and hands over new sockets to be
 * protected. Stopping closes GTS on a separate thread and then kills the current process.
 */
package com.dralarex.shadowsocks.plugin;

import CalsaNo.CalsaNo;
import CalsaNo.PacketFlow;

import android.os.Process;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.JsonUtils;
import error.ErrorUtils;
import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.gts.GtsInfo;
import com.dralarex.shadowsocks.support.IShadowPlugin;
import com.dralarex.shadowsocks.support.IVpnService;

public class GtsPlugin implements IShadowPlugin {

    /**
     * Volatile because it is read inside native callbacks and can be set from other threads
     * through setGtsRunning.
     */
    private volatile boolean isGtsRunning;
    private int gtsRetryTimes;

    private void startGts(IVpnService vpnService, byte[] infoBs, String proto) {
        LogUtils.i("startGts proto => " + proto);
        gtsRetryTimes = 0;
        isGtsRunning = true;
        try {
            // Any exception while starting stops the runner with true and is logged, not rethrown.
            CalsaNo.gtsStartWithFD(infoBs, vpnService.requireFd(), "", new PacketFlow() {
                @Override
                public boolean canReconn() {
                    // Reconnection is allowed only while the network is available; for the tcp
                    // proto, each allowed reconnect also increases gtsRetryTimes.
                    boolean isNetworkAvailable = ErrorUtils.isNetworkAvailable(vpnService.getContext());
                    if ("tcp".equalsIgnoreCase(proto) && isNetworkAvailable) {
                        gtsRetryTimes += 1;
                        LogUtils.i("reset fd.....");
                    }
                    LogUtils.i("canReconn == > iconnect = " + isNetworkAvailable + " | isGtsRunning  = " + isGtsRunning);
                    return isNetworkAvailable;
                }

                @Override
                public void updateFD(long l) {//更新fd
                    int fd = (int) l;
                    // The native long fd is narrowed to int and passed to the service's protect;
                    // the result is only logged.
                    boolean isProtect = vpnService.protect(fd);
                    LogUtils.i("updateFD ==> " + "fd " + l + " isProtect = " + isProtect);
                }

                @Override
                public void outputPacket(byte[] bytes) {

                }
            });
        } catch (Exception e) {
            vpnService.stopRunner(true);
            LogUtils.w("gts Start error ==> " + e);
        }
    }

    private void startGtsBlocking(IVpnService vpnService, SsConfig config) {
        GtsInfo gtsInfo = config.getGtsInfo();
        String json = JsonUtils.toJson(gtsInfo);
        LogUtils.i("jsonGtsInfo => " + json);
        startGts(vpnService, json.getBytes(), gtsInfo.getProto());
    }

    @Override
    public void startCore(IVpnService vpnService, SsConfig config) {
        // Returns at once, because all start work, including building the JSON, runs on a new
        // thread.
        new Thread(() -> startGtsBlocking(vpnService, config)).start();
    }

    @Override
    public void stop(SsConfig config) {
        new Thread(() -> {
            LogUtils.i("gtsClose");
            CalsaNo.gtsClose();
            LogUtils.i("gtsClose finish");
        }).start();
        LogUtils.i("killProcess");
        // Kills the process right after starting the close thread, without waiting for gtsClose to
        // finish.
        Process.killProcess(Process.myPid());
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    public void setGtsRunning(boolean gtsRunning) {
        isGtsRunning = gtsRunning;
    }
}
