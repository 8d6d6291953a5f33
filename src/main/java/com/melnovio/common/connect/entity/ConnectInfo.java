/*
 * Response for a single-server connect. It holds the session, line id and name, cache time and a
 * nested Config whose integer proto selects which per-protocol BoostInfo block applies. getProto
 * turns that code into the Proto enum. A non-null smartunConfig takes precedence, and a missing
 * config gives auto. Helpers such as isGts and isSs return false when config is null.
 */
package com.melnovio.common.connect.entity;

import com.google.gson.annotations.SerializedName;
import com.melnovio.common.api.base.BaseResponse;
import com.melnovio.common.connect.ConnectResponse;

import model.ReportEntity;

public class ConnectInfo extends BaseResponse implements ConnectResponse {

    @SerializedName("boostSession")
    public String session;

    public String protoName;

    public String smartunConfig;

    @SerializedName("lineID")
    public int lineID; // 线路id

    public String lineName; // 线路名称

    public String protocol;
    public Config config;

    public boolean supportBT;
    // 缓存时间
    public long cacheTime;

    /**
     * Config codes map as 0 to ss, 1 to gts, 3 to ssw and 5 to trojan. Any other code, such as 2
     * or 4, gives auto.
     */
    public Proto getProto() {
        if (smartunConfig != null) {
            return Proto.smartun;
        }

        if (config == null) {
            return Proto.auto;
        }
        switch (config.proto) {
            case 0:
                return Proto.ss;
            case 1:
                return Proto.gts;
            case 3:
                return Proto.ssw;
            case 5:
                return Proto.trojan;
            default:
                return Proto.auto;
        }
    }

    /**
     * Works from BoostInfo's localProto codes, not from Config.proto. A null info gives "". SS and
     * SSW both give "PROTO_SS", and GTS splits on isGtsTcp. Any other code falls back to
     * getLocalProtoName, so code 6 gives "PROTO_SMARTUN" and code 9 gives "PROTO_9".
     */
    public static String getProtoNameOf(BoostInfo info) {
        if (info == null) {
            return "";
        }
        if (info.isSS() || info.isSSW()) {
            return "PROTO_SS";
        } else if (info.isTrojan()) {
            return "PROTO_TROJAN";
        } else if (info.isGts()) {
            return info.isGtsTcp ? "PROTO_GTS_KCP" : "PROTO_GTS_UDP";
        } else {
            return "PROTO_" + info.getLocalProtoName();
        }
    }

    public long getCacheTime() {
        return cacheTime;
    }

    public Config getConfig() {
        return config;
    }

    public int getLineId() {
        return lineID;
    }

    public boolean isGts() {
        return null != config && config.isGts();
    }


    public boolean isUdpHost() {
        return null != config && config.isHostUdp();
    }

    /**
     * 是否websocket连接方式
     */
    public boolean isWs() {
        return null != config && config.isWs();

    }

    public boolean isSs() {
        return null != config && config.isSs();
    }

    public boolean isTrojan() {
        return null != config && config.isTrojan();
    }

    public void setCacheTime(long cacheTime) {
        this.cacheTime = cacheTime;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    public void setLineId(int id) {
        this.lineID = id;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    /**
     * getName returns the BoostInfo NAME_ constants for every value except auto, which returns
     * "auto".
     */
    public enum Proto {
        auto,
        ss,
        ssw,
        gts,
        trojan,
        @Deprecated
        smartun;

        public String getName() {
            switch (this) {
                case auto:
                    return "auto";
                case ss:
                    return BoostInfo.NAME_SS;
                case gts:
                    return BoostInfo.NAME_GTS;
                case trojan:
                    return BoostInfo.NAME_TROJAN;
                case smartun:
                    return BoostInfo.NAME_SMARTUN;
                case ssw:
                    return BoostInfo.NAME_SSW;
                default:
                    return Proto.auto.getName();
            }
        }

        /**
         * Matches names case-insensitively against getName, so "ss" gives ss and an unknown name
         * gives auto. protoName must not be null, because equalsIgnoreCase is called on it.
         */
        public static Proto fromName(String protoName) {
            for (Proto proto : Proto.values()) {
                if (protoName.equalsIgnoreCase(proto.getName())) {
                    return proto;
                }
            }
            return Proto.auto;
        }
    }


    /**
     * Per-server settings. proto is checked with 0 for SS, 1 for GTS, 3 for isWs and 5 for trojan,
     * and each protocol's details sit in its own BoostInfo field.
     */
    public static class Config implements ReportEntity {
        public boolean isHostUdp;

        public int proto;

        public String inJson;
        public String host;


        public BoostInfo trojanConf; // trojan协议

        @SerializedName("SSConf")
        public BoostInfo ssConf;

        @SerializedName("GTSConf")
        public BoostInfo gtsConf;

        @SerializedName("SSWConf")
        public BoostInfo sswConf;

        public boolean isHostUdp() {
            return isHostUdp;
        }

        public void setHostUdp(boolean hostUdp) {
            isHostUdp = hostUdp;
        }

        public int getProto() {
            return proto;
        }

        public void setProto(int proto) {
            this.proto = proto;
        }

        public BoostInfo getSsConf() {
            return ssConf;
        }

        public void setSsConf(BoostInfo ssConf) {
            this.ssConf = ssConf;
        }

        /**
         * 根据proto判断数据类型
         */
        public boolean isGts() {
            return proto == 1;
        }

        public boolean isWs() {
            // BoostInfo.GTS is 3, so this is true for the same code that getProto maps to ssw.
            return proto == BoostInfo.GTS;
        }

        public boolean isTrojan() {
            // BoostInfo.TROJAN is 5, which matches case 5 in getProto.
            return proto == BoostInfo.TROJAN;

        }

        public boolean isSs() {
            return proto == 0;
        }
    }
}
