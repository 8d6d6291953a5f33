/*
 * Holds the settings for one server or proxy entry, mapped from JSON by Gson, with alternate JSON
 * keys accepted for port and protocol. A separate integer protocol code is set through
 * setProfileProto. The is* checks and getLocalProtoName map that code to the NAME_ constants.
 */
package com.melnovio.common.connect.entity;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import model.ReportEntity;

public class BoostInfo implements ReportEntity {

    @Deprecated
    public static final String NAME_SMARTUN = "SMARTUN";
    public static final String NAME_GTS = "GTS";
    public static final String NAME_SS = "SS";
    public static final String NAME_SSW = "SSW";
    public static final String NAME_TROJAN = "TROJAN";

    /**
     * These int codes are compared only against localProto. ConnectInfo.Config.proto uses its own
     * numbering, where 0 is SS and 1 is GTS.
     */
    public static final int GTS = 3;
    public static final int SS = 2;
    public static final int SSW = 4;
    public static final int TROJAN = 5;
    @Deprecated
    public static final int Smartun = 6;
    public String url;
    public String username;
    public String password;
    public String method;

    public String host;
    public String server;
    /**
     * Gson fills this from "server_port", or from "port" when that key appears instead.
     */
    @SerializedName(value = "server_port", alternate = "port")
    public int port;
    public int timeout;
    public int encrypt;

    @SerializedName(value = "protocol", alternate = "proto")
    public String proto;

    @SerializedName("mTU")
    public int mtu;

    public String token;
    @SerializedName("headerKey")
    public String header_key;
    public String gateway;
    public String net;
    public String line_id;

    /**
     * Protocol code compared against the int constants above. It is assigned through
     * setProfileProto and is not printed by toString.
     */
    private int localProto;

    public boolean enableMpx;

    public boolean isGtsTcp;

    public String smartunConfig;
    public String trojanJson;
    public String gtsJson;

    /**
     * Checks run SS, TROJAN, GTS, SSW, then Smartun. Any other code comes back as its decimal
     * text, so code 6 gives "SMARTUN" and code 9 gives "9".
     */
    public String getLocalProtoName() {
        if (isSS()) {
            return NAME_SS;
        } else if (isTrojan()) {
            return NAME_TROJAN;
        } else if (isGts()) {
            return NAME_GTS;
        } else if(isSSW()){
            return NAME_SSW;
        } else if (localProto == Smartun){
            return NAME_SMARTUN;
        } else {
            return String.valueOf(localProto);
        }
    }

    /**
     * Returns host unless it is null or empty, in which case it returns server, which may itself
     * be null. getServerOrHost applies the same rule with server first.
     */
    public String getHostOrServer() {
        return TextUtils.isEmpty(host) ? server : host;
    }

    public String getServerOrHost() {
        return TextUtils.isEmpty(server) ? host : server;
    }

    public boolean isGts() {
        return localProto == GTS;
    }

    public boolean isSS() {
        return localProto == SS;
    }

    public boolean isSSW() {
        return localProto == SSW;
    }

    public boolean isTrojan() {
        return localProto == TROJAN;
    }

    public void setProfileProto(int lp) {
        this.localProto = lp;
    }

    /**
     * Leaves out localProto, isGtsTcp and the three JSON config strings.
     */
    @Override
    public String toString() {
        return "BoostInfo{" +
                "server='" + server + '\'' +
                ", port=" + port +
                ", timeout=" + timeout +
                ", encrypt=" + encrypt +
                ", mtu=" + mtu +
                ", net='" + net + '\'' +
                ", proto='" + proto + '\'' +
                ", token='" + token + '\'' +
                ", header_key='" + header_key + '\'' +
                ", line_id='" + line_id + '\'' +
                ", gateway='" + gateway + '\'' +
                ", url='" + url + '\'' +
                ", username='" + username + '\'' +
                ", password='" + password + '\'' +
                ", method='" + method + '\'' +
                ", host='" + host + '\'' +
                ", enableMpx=" + enableMpx +
                '}';
    }
}
