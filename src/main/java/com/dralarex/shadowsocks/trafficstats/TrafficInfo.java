package com.dralarex.shadowsocks.trafficstats;

/**
 * Running byte totals of the current session, as reported by the engine over the stat socket.
 * Each update is handed on to FobTraffic, which samples the rates.
 */
public class TrafficInfo {
    private static final TrafficInfo instance = new TrafficInfo();
    private long txTotal;
    private long rxTotal;

    public static TrafficInfo getInstance() {
        return instance;
    }

    public synchronized void reset() {
        txTotal = 0;
        rxTotal = 0;
    }

    public void update(long tx, long rx) {
        synchronized (this) {
            txTotal = tx;
            rxTotal = rx;
        }
        FobTraffic.get().updateTraffic(tx, rx);
    }
}
