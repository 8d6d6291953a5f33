/*
 * Keeps one lazily created instance that starts and stops traffic collection for each connection.
 * connect resets the shared TrafficInfo and, only when the config enables logging, starts a new
 * socket-listening TrafficStatsThread and switches the collector on with the host and a mode
 * label. disconnect stops that thread and switches the collector off, which may store a final
 * summary. updateTraffic passes cumulative byte totals to the collector, and getUploadInfo reads
 * back the last stored summary.
 */
package com.dralarex.shadowsocks.trafficstats;

import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.database.TrafficUploadInfo;

/**
 * 连接时启动 TrafficStatsThread 接收流量统计,并由 TrafficCollectThread 汇总速率
 */
public class FobTraffic {

    /**
     * Volatile so the double-checked locking in get() never hands out a partly built instance.
     */
    private static volatile FobTraffic singleton;
    /**
     * Built together with the singleton, so one collector and its HandlerThread serve every
     * connection.
     */
    private TrafficCollectThread mTrafficCollectThread = new TrafficCollectThread();
    private TrafficStatsThread mStatsThread;

    private FobTraffic() {

    }

    public static FobTraffic get() {
        if (singleton == null) {
            synchronized (FobTraffic.class) {
                if (singleton == null) {
                    singleton = new FobTraffic();
                }
            }
        }
        return singleton;
    }

    public void connect(SsConfig config) {
            TrafficInfo.getInstance().reset();
            if (config.isEnableLog()) {
                mStatsThread = new TrafficStatsThread();
                mStatsThread.start();
                // The label is "trojan" for Trojan configs, "ssw" when isUseGo is true and
                // "ss-all" otherwise.
                mTrafficCollectThread.setConnect(true, config.host, config.isTrojan() ? "trojan" : config.isUseGo.booleanValue() ? "ssw" : "ss-all");
            }
    }

    public void disconnect() {
        if (mStatsThread != null) {
            mStatsThread.stopThread();
            TrafficInfo.getInstance().reset();
        }
        if (mTrafficCollectThread != null) {
            mTrafficCollectThread.setConnect(false, "", "");
        }
    }

    /**
     * 更新当前连接的累计上传和下载流量
     */
    public void updateTraffic(long txTotal, long rxTotal) {
        if (mTrafficCollectThread != null) {
            mTrafficCollectThread.updateTrafficStats(txTotal, rxTotal);
        }
    }

    /**
     * 读取缓存的流量统计信息
     */
    public TrafficUploadInfo getUploadInfo() {
        return mTrafficCollectThread.getUploadInfo();
    }
}
