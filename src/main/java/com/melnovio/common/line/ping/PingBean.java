/*
 * Plain data holder: each setter stores its figure as given and nothing is checked or derived, so
 * any figure never set keeps its default (null, false, 0 or 0.0).
 */
package com.melnovio.common.line.ping;

/**
 * Result of one ping run, filled by PingTask from the ping command's output. success stays false
 * when the command could not run.
 */
public class PingBean {
    private String address;
    private String ip;
    private boolean success;
    /**
     * transmitted, receive, allTime, ttl, rttMin, rttMax and rttMDev have no getter, so toString
     * is the only place they are read back.
     */
    private int transmitted;
    private int receive;
    private float lossRate;
    private int allTime;
    private int ttl;
    private float rttMin;
    private float rttAvg;
    private float rttMax;
    /**
     * The four rtt figures are kept as floats exactly as parsed; no field here relates them to one
     * another or to lossRate.
     */
    private float rttMDev;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setTransmitted(int transmitted) {
        this.transmitted = transmitted;
    }

    public void setReceive(int receive) {
        this.receive = receive;
    }

    public float getLossRate() {
        return lossRate;
    }

    public void setLossRate(float lossRate) {
        this.lossRate = lossRate;
    }

    public void setAllTime(int allTime) {
        this.allTime = allTime;
    }

    public void setTtl(int ttl) {
        this.ttl = ttl;
    }

    public void setRttMin(float rttMin) {
        this.rttMin = rttMin;
    }

    public float getRttAvg() {
        return rttAvg;
    }

    public void setRttAvg(float rttAvg) {
        this.rttAvg = rttAvg;
    }

    public void setRttMax(float rttMax) {
        this.rttMax = rttMax;
    }

    public void setRttMDev(float rttMDev) {
        this.rttMDev = rttMDev;
    }

    @Override
    public String toString() {
        // The round-trip figures print as one slash-joined group in the order min/avg/max/mdev,
        // e.g. rttMin 1.0, rttAvg 2.5, rttMax 4.0 and rttMDev 0.8 print as "rtt=1.0/2.5/4.0/0.8".
        return "PingBean{address='" + address + "', ip='" + ip + "', success=" + success
                + ", transmitted=" + transmitted + ", receive=" + receive + ", lossRate=" + lossRate
                + ", allTime=" + allTime + ", ttl=" + ttl + ", rtt=" + rttMin + "/" + rttAvg + "/"
                + rttMax + "/" + rttMDev + '}';
    }
}
