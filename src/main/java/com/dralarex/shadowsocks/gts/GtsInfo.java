/*
 * Holds the settings for a tunnel connection as private fields with getter and setter pairs:
 * address, header key, password, token, protocol and network strings, log level and file, an MTU
 * kept as text, and a nested block of numeric tuning values. The only logic is getMtuInt, which
 * turns the text MTU into a number and falls back to 0. The nested KcpBean stands on its own and
 * is reached through getKcp and setKcp.
 */
package com.dralarex.shadowsocks.gts;

import android.text.TextUtils;

import com.tordevio.core.log.LogUtils;

import model.ReportEntity;

public class GtsInfo {

    private String addr;
    private String headerKey;
    private KcpBean kcp;
    private int logLevel;
    private String logfile;
    /**
     * Kept as a String; callers that need a number go through getMtuInt rather than parsing it
     * themselves.
     */
    private String mtu;
    private String net;
    private String password;
    private String proto;
    private String token;

    /**
     * Returns 0 when mtu is null or empty, and also when Integer.parseInt throws, so a missing or
     * unparsable value looks the same as a literal "0". For example, "1400" gives 1400, while
     * "abc" or " 1400" with a leading space gives 0.
     */
    public int getMtuInt(){
        if(TextUtils.isEmpty(mtu)){
            return 0;
        }
        int mtuInt = 0;
        try {
            mtuInt = Integer.parseInt(mtu);
        }catch (Exception e){
            // not a number: fall back to 0
        }
        // Reached only for non-empty text, so the empty case returns without logging, while a
        // failed parse logs 0.
        LogUtils.i("mutInt ==> " + mtuInt);

        return mtuInt;
    }

    public String getAddr() {
        return addr;
    }

    public String getHeaderKey() {
        return headerKey;
    }

    public KcpBean getKcp() {
        return kcp;
    }

    public int getLogLevel() {
        return logLevel;
    }

    public String getLogfile() {
        return logfile;
    }

    public String getMtu() {
        return mtu;
    }

    public String getNet() {
        return net;
    }

    public String getPassword() {
        return password;
    }

    public String getProto() {
        return proto;
    }

    public String getToken() {
        return token;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public void setHeaderKey(String headerKey) {
        this.headerKey = headerKey;
    }

    public void setKcp(KcpBean kcp) {
        this.kcp = kcp;
    }

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    public void setLogfile(String logfile) {
        this.logfile = logfile;
    }

    public void setMtu(String mtu) {
        this.mtu = mtu;
    }

    public void setNet(String net) {
        this.net = net;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setProto(String proto) {
        this.proto = proto;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Static nested class, so it needs no GtsInfo instance. Unlike the outer mtu, its mtu is
     * already an int and needs no parsing. Fields that are never set stay at 0, false or null.
     */
    public static class KcpBean implements ReportEntity{

        private String addr;
        private boolean enable;
        private int mtu;
        private int window;
        private int nodelay;
        private int resend;
        private int nc;
        private int interval;
        /**
         * Both shard counts are plain ints with no range check, and their accessors keep the
         * underscore in their names.
         */
        private int data_shards;
        private int parity_shards;

        public String getAddr() {
            return addr;
        }

        public boolean isEnable() {
            return enable;
        }

        public int getMtu() {
            return mtu;
        }

        public int getWindow() {
            return window;
        }

        public int getNodelay() {
            return nodelay;
        }

        public int getResend() {
            return resend;
        }

        public int getNc() {
            return nc;
        }

        public int getInterval() {
            return interval;
        }

        public int getData_shards() {
            return data_shards;
        }

        public int getParity_shards() {
            return parity_shards;
        }

        public void setAddr(String addr) {
            this.addr = addr;
        }

        public void setEnable(boolean enable) {
            this.enable = enable;
        }

        public void setMtu(int mtu) {
            this.mtu = mtu;
        }

        public void setWindow(int window) {
            this.window = window;
        }

        public void setNodelay(int nodelay) {
            this.nodelay = nodelay;
        }

        public void setResend(int resend) {
            this.resend = resend;
        }

        public void setNc(int nc) {
            this.nc = nc;
        }

        public void setInterval(int interval) {
            this.interval = interval;
        }

        public void setData_shards(int data_shards) {
            this.data_shards = data_shards;
        }

        public void setParity_shards(int parity_shards) {
            this.parity_shards = parity_shards;
        }
    }
}
