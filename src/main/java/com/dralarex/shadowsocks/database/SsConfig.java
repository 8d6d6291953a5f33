/*
 * Holds one mutable proxy profile: server address and credentials, cipher, ports, routing, DNS,
 * kill-switch and logging options, traffic counters and the protocol in proto. Instances move
 * between components as a Parcelable, where the Parcel constructor reads fields in exactly the
 * order writeToParcel writes them. Several getters combine fields instead of returning them
 * directly: isEnableLog, isUdpdns and isWebSocket all depend on isUseGo, and the DNS getters
 * switch on isChinaDns. The attached GtsInfo is kept outside the parcel and is replaced by a fresh
 * default when unset.
 */
package com.dralarex.shadowsocks.database;

import android.os.Parcel;
import android.os.Parcelable;

import com.dralarex.shadowsocks.Constants;
import com.dralarex.shadowsocks.gts.GtsInfo;

import java.util.Date;

public class SsConfig implements Parcelable {

    /**
     * These defaults apply only to the no-argument constructor; the five-argument one overrides
     * name, host, password, method and remotePort.
     */
    public String name = "default";
    public String host = "";
    public String password="";
    public String method="aes-256-cfb";
    public int remotePort = 12345;
    public int localPort = Constants.Default.LOCAL_PORT;
    public String route = "all";

    public String server;
    public String url;
    public String username;

    /**
     * Boxed Booleans are unboxed by the getters and DNS methods, so a null here makes those calls
     * throw NullPointerException.
     */
    public Boolean proxyApps = false;
    public Boolean bypass = false;
    public Boolean udpdns = false;
    public Boolean dnsTunnelOnUdpMode = false;
    public Boolean forceTcpDns = false;
    public Boolean isChinaDns = false;
    public Boolean auth     = false;
    public Boolean ipv6     = false;
    /**
     * Has no initializer and so starts null; writeValue and readValue carry the null through a
     * parcel unchanged.
     */
    public Boolean isEnableMpx;

    public String individual = "";

    public String directApps = "";


    public Long tx = 0L;
    public Long rx = 0L;
    /**
     * Defaults to the moment of construction; a null date crosses a parcel as -1.
     */
    public Date date = new Date();
    public int sswTimeout = 5;

    public Long userOrder = null;

    public boolean isEnableLog;
    public boolean isKillSwitch = true;
    public boolean killSwitchStopVpn = false;

    public Boolean isUseGo = false;
    /**
     * Compared by exact match: "SS", "GTS", "TROJAN", and "SSW" for WebSocket.
     */
    public String proto = "SS";
    public String trojanJson;
    public String gstJson;
    public String route_path = Constants.Route_PATH.BYPASS;
    public Boolean isSupportApp = true;
    public Boolean isRemoteDns = true;
    public Boolean isBypassSelf =true;

    public SsConfig() {
    }

    /**
     * Picks the resolver address by isChinaDns; getDnsPort uses the same switch, so the two always
     * describe the same server.
     */
    public String getDnsIp(){
        if (isChinaDns){
            return Constants.Default.CHINA_ALI_DNS;
        }
        return Constants.Default.CLOUDFLARE_DNS;
    }

    public int getDnsPort(){
        if (isChinaDns){
            return Constants.Default.CHINA_ALI_DNS_PORT;
        }
        return Constants.Default.CLOUDFLARE_DNS_PORT;
    }

    /**
     * Never written to the parcel, so a copy built from a Parcel starts with this field null.
     */
    private GtsInfo mGtsInfo;
    public boolean isGts() {
        return "GTS".equals(proto);
    }
    public boolean isSsProto() {
        return "SS".equals(proto);
    }

    public boolean isTrojan() {
        return "TROJAN".equals(proto);
    }

    public SsConfig(String name, String host, String password, String method,
                    int remotePort) {
        this.name = name;
        this.host = host;
        this.password = password;
        this.method = method;
        this.remotePort = remotePort;
    }

    /**
     * Each read must match writeToParcel's write at the same position and of the same type; adding
     * a field means inserting it at the same spot in both methods.
     */
    protected SsConfig(Parcel in) {
        name = in.readString();
        host = in.readString();
        password = in.readString();
        method = in.readString();
        remotePort = in.readInt();
        localPort = in.readInt();
        route = in.readString();
        server = in.readString();
        url = in.readString();
        username = in.readString();
        proxyApps = (Boolean) in.readValue(Boolean.class.getClassLoader());
        bypass = (Boolean) in.readValue(Boolean.class.getClassLoader());
        udpdns = (Boolean) in.readValue(Boolean.class.getClassLoader());
        dnsTunnelOnUdpMode = (Boolean) in.readValue(Boolean.class.getClassLoader());
        forceTcpDns = (Boolean) in.readValue(Boolean.class.getClassLoader());
        isChinaDns = (Boolean) in.readValue(Boolean.class.getClassLoader());
        auth = (Boolean) in.readValue(Boolean.class.getClassLoader());
        ipv6 = (Boolean) in.readValue(Boolean.class.getClassLoader());
        individual = in.readString();
        directApps = in.readString();
        tx = (Long) in.readValue(Long.class.getClassLoader());
        rx = (Long) in.readValue(Long.class.getClassLoader());
        long tmpDate = in.readLong();
        // -1 is the marker writeToParcel uses for a null date, so it comes back as null rather
        // than a 1969 timestamp.
        date = tmpDate == -1 ? null : new Date(tmpDate);
        userOrder = (Long) in.readValue(Long.class.getClassLoader());
        // These three primitive booleans travel as single bytes, where any non-zero byte reads as
        // true.
        isEnableLog = in.readByte() != 0;
        isKillSwitch = in.readByte() != 0;
        killSwitchStopVpn = in.readByte() != 0;
        sswTimeout = in.readInt();
        isUseGo = (Boolean) in.readValue(Boolean.class.getClassLoader());
        proto = in.readString();
        route_path = in.readString();
        isSupportApp = (Boolean) in.readValue(Boolean.class.getClassLoader());
        isEnableMpx = (Boolean) in.readValue(Boolean.class.getClassLoader());
        isRemoteDns = (Boolean) in.readValue(Boolean.class.getClassLoader());
        isBypassSelf = (Boolean) in.readValue(Boolean.class.getClassLoader());
        trojanJson = in.readString();
        gstJson = in.readString();
    }

    /**
     * Used by Android to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<SsConfig> CREATOR = new Creator<SsConfig>() {
        @Override
        public SsConfig createFromParcel(Parcel in) {
            return new SsConfig(in);
        }

        @Override
        public SsConfig[] newArray(int size) {
            return new SsConfig[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.host);
        dest.writeString(this.password);
        dest.writeString(this.method);
        dest.writeInt(this.remotePort);
        dest.writeInt(this.localPort);
        dest.writeString(this.route);
        dest.writeString(this.server);
        dest.writeString(this.url);
        dest.writeString(this.username);
        dest.writeValue(this.proxyApps);
        dest.writeValue(this.bypass);
        dest.writeValue(this.udpdns);
        dest.writeValue(this.dnsTunnelOnUdpMode);
        dest.writeValue(this.forceTcpDns);
        dest.writeValue(this.isChinaDns);
        dest.writeValue(this.auth);
        dest.writeValue(this.ipv6);
        dest.writeString(this.individual);
        dest.writeString(this.directApps);
        dest.writeValue(this.tx);
        dest.writeValue(this.rx);
        // A null date is written as -1 so the reader can tell it apart from a real time.
        dest.writeLong(this.date != null ? this.date.getTime() : -1);
        dest.writeValue(this.userOrder);
        dest.writeByte((byte) (this.isEnableLog ? 1 : 0));
        dest.writeByte((byte) (this.isKillSwitch ? 1 : 0));
        dest.writeByte((byte) (this.killSwitchStopVpn ? 1 : 0));
        dest.writeInt(this.sswTimeout);
        dest.writeValue(this.isUseGo);
        dest.writeString(this.proto);
        dest.writeString(this.route_path);
        dest.writeValue(this.isSupportApp);
        // isEnableMpx goes through writeValue, which keeps its possible null.
        dest.writeValue(this.isEnableMpx);
        dest.writeValue(this.isRemoteDns);
        dest.writeValue(this.isBypassSelf);
        dest.writeString(this.trojanJson);
        dest.writeString(this.gstJson);
    }

    public boolean isEnableLog() {
        // Logging is reported as off whenever isUseGo is set, whatever isEnableLog holds.
        return !isUseGo() && isEnableLog;
    }

    public boolean isWebSocket(){
        // True only when both isUseGo is set and proto is "SSW"; for example SSW with isUseGo
        // false gives false.
        return isUseGo() && "SSW".equals(proto);
    }

    public boolean isUseGo() {
        // Unboxes the field, so a null isUseGo throws here and in every getter that calls this
        // one.
        return isUseGo;
    }

    public String getName() {
        return name;
    }

    public String getHost() {
        return host;
    }

    public String getPassword() {
        return password;
    }

    public String getMethod() {
        return method;
    }

    public int getLocalPort() {
        return localPort;
    }

    public String getRoute() {
        return route;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public Boolean isUdpdns() {
        // UDP DNS is reported off in Go mode; with udpdns true and isUseGo true this returns
        // false.
        return udpdns && !isUseGo();
    }

    public Boolean isBypass() {
        return bypass;
    }

    public Boolean isProxyApps() {
        return proxyApps;
    }

    public Boolean isIpv6() {
        return ipv6;
    }

    public Boolean isAuth() {
        return auth;
    }

    public String getIndividual() {
        return individual;
    }

    public Long getTx() {
        return tx;
    }

    public Long getRx() {
        return rx;
    }

    public Long getUserOrder() {
        return userOrder;
    }

    public Date getDate() {
        return date;
    }

    public void setGtsInfo(GtsInfo gtsInfo) {
        this.mGtsInfo = gtsInfo;
    }
    public GtsInfo getGtsInfo() {
        // When unset, returns a new default GtsInfo on each call without storing it, so edits to
        // that object are lost unless passed to setGtsInfo.
        return this.mGtsInfo == null ? new GtsInfo() : this.mGtsInfo;
    }

    @Override
    public String toString() {
        // Builds a single-line dump of every field except mGtsInfo.
        return "SsConfig{" +
                "name='" + name + '\'' +
                ", host='" + host + '\'' +
                ", password='" + password + '\'' +
                ", method='" + method + '\'' +
                ", remotePort=" + remotePort +
                ", localPort=" + localPort +
                ", route='" + route + '\'' +
                ", server='" + server + '\'' +
                ", url='" + url + '\'' +
                ", username='" + username + '\'' +
                ", proxyApps=" + proxyApps +
                ", bypass=" + bypass +
                ", udpdns=" + udpdns +
                ", dnsTunnelOnUdpMode=" + dnsTunnelOnUdpMode +
                ", tcpDnsOnUdpMode" + forceTcpDns +
                ", isChinaDns=" + isChinaDns +
                ", auth=" + auth +
                ", ipv6=" + ipv6 +
                ", individual='" + individual + '\'' +
                ", directApps='" + directApps + '\'' +
                ", tx=" + tx +
                ", rx=" + rx +
                ", date=" + date +
                ", userOrder=" + userOrder +
                ", isEnableLog=" + isEnableLog +
                ", isKillSwitch=" + isKillSwitch +
                ", killSwitchStopVpn=" + killSwitchStopVpn +
                ", sswTimeout=" + sswTimeout +
                ", isUseGo=" + isUseGo +
                ", proto='" + proto + '\'' +
                ", route_path='" + route_path + '\'' +
                ", isSupportApp=" + isSupportApp +
                ", isEnableMpx=" + isEnableMpx +
                ", isRemoteDns=" + isRemoteDns +
                ", isBypassSelf=" + isBypassSelf +
                ", trojanJson='" + trojanJson + '\'' +
                ", gstJson='" + gstJson + '\'' +
                '}';
    }
}
