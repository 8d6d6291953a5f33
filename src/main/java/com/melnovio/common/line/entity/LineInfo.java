/*
 * Describes one server line: address, protocol, ports, key data, category tags, and measured loss,
 * average RTT and availability. compareTo ranks lines whose ping succeeded before those whose ping
 * failed, then by lower loss, then by lower average RTT. LineComparator wraps compareTo so that
 * null entries sort last. equals and hashCode use only the id, so two objects with the same id but
 * different measurements match in sets and maps. The category helpers match the categorys array
 * case-insensitively.
 */
package com.melnovio.common.line.entity;

import android.os.Parcel;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.melnovio.common.line.available.UdpingResult;
import model.ReportEntity;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

public class LineInfo implements Serializable, ReportEntity, Comparable<LineInfo> {

    /**
     * Two nulls compare equal, and a null goes after any non-null line; otherwise the result comes
     * from compareTo. Example: [null, A] sorts to [A, null].
     */
    public static class LineComparator implements Comparator<LineInfo> {

        @Override
        public int compare(LineInfo o1, LineInfo o2) {
            if (o1 == null && o2 == null) {
                return 0;
            }
            if (o1 == null) {
                return 1;
            }
            if (o2 == null) {
                return -1;
            }
            return o1.compareTo(o2);
        }
    }

    public static final String GTS = "gts-all";
    public static final String SSW = "ssw";
    public static final String GTS_UDP = "gts-udp";
    public static final String GTS_TCP = "gts-tcp";

    public static final String GTS_KCP = "gts-kcp";
    public static final String SS = "ss-all";
    public static final String MPX = "ssw-mpx";
    public static final String TRONJAN = "trojan";


    /**
     * compareTo results: BAD (1) puts this line after the other, and BETTER (-1) puts it before.
     */
    private static final int BAD = 1;
    private static final int BETTER = -1;

    public int id;
    @SerializedName(value = "iPAddr")
    public String ipaddr;
    public String name;
    public String location;
    /**
     * Loss is the first key in getResult. RegionList treats a line as usable only when lost is 0
     * or below.
     */
    public float lost = 0;
    public String category;
    public String[] categorys;
    public int avgRttMs = 0;
    /**
     * Starts at -1, and isAvailable needs a value above 0, so a line with no value set counts as
     * unavailable.
     */
    public int available = -1;
    public int load;
    public String domain;  // 是否为websocket 域名
    public LineKeyInfo key;

    public int http_port;
    public int https_port;
    public String https_host;
    public String sswURL;

    /**
     * The first sort key in compareTo.
     */
    public boolean pingSuccess;

    /**
     * Read from the JSON key "protocol", or from "proto" when that key appears instead.
     */
    @SerializedName(value = "protocol", alternate = "proto")
    public String proto;

    public String session;
    public int udpingPort;
    public int detectPort;
    public UdpingResult udpingResult;

    public boolean isFree;

    public boolean hasTestCache;

    public int deadTimes;

    /**
     * ipaddr and session start as empty strings rather than null; the other fields keep their
     * defaults.
     */
    public LineInfo(int id, String name) {
        this.id = id;
        this.name = name;
        ipaddr = "";
        session = "";
    }

    /**
     * Reads id, ipaddr, name, location, lost and avgRttMs in that order, so the parcel must have
     * been written in the same order and types. All other fields keep their defaults.
     */
    public LineInfo(Parcel parcel) {
        this.id = parcel.readInt();
        this.ipaddr = parcel.readString();
        this.name = parcel.readString();
        this.location = parcel.readString();
        this.lost = parcel.readFloat();
        this.avgRttMs = parcel.readInt();
    }

    private boolean isNotEmpty(String[] categorys) {
        return categorys != null && categorys.length > 0;
    }

    public int getAvgRttMs() {
        return avgRttMs;
    }

    public String getHttps_host() {
        return https_host;
    }

    public int getHttps_port() {
        return https_port;
    }

    public int getId() {
        return id;
    }

    public String getIpaddr() {
        return ipaddr;
    }

    public int getLoad() {
        return load;
    }

    public String getLocation() {
        return location;
    }

    public float getLost() {
        return lost;
    }

    public String getName() {
        return name;
    }

    public UdpingResult getUdpingResult() {
        return udpingResult;
    }

    /**
     * When categorys is non-empty, category must be non-null, because equalsIgnoreCase is called
     * on it.
     */
    public boolean hasCategory(String category) {
        return isCheckCategory(category);
    }

    public boolean isAvailable() {
        return available > 0;
    }

    public void setAvgRttMs(int avgRttMs) {
        this.avgRttMs = avgRttMs;
    }

    public void setHttps_host(String https_host) {
        this.https_host = https_host;
    }

    public void setHttps_port(int https_port) {
        this.https_port = https_port;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIpaddr(String ipaddr) {
        this.ipaddr = ipaddr;
    }

    public void setLoad(int load) {
        this.load = load;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setLost(float lost) {
        this.lost = lost;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUdpingResult(UdpingResult udpingResult) {
        this.udpingResult = udpingResult;
    }

    /**
     * True when domain is a non-empty string.
     */
    public boolean supportWs() {
        return !TextUtils.isEmpty(domain);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof LineInfo)) {
            return false;
        } else {
            // Only the id is compared; name, address and measurements are ignored.
            return this.id != ((LineInfo) o).id ? false :  true;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    /**
     * Gives -1 when this line has lower loss, or equal loss and a lower RTT than the other's;
     * 0 when loss and RTT are both equal; otherwise 1. Example: loss 0 vs 0.2 gives -1; equal loss
     * with RTT 80 vs 120 gives -1, and RTT 120 vs 80 gives 1. Identical results give 0.
     */
    private int getResult(LineInfo that) {
        float thisLoss = lost;
        float thatLoss = that.lost;
        boolean sameLoss = Math.abs(thisLoss - thatLoss) == 0f;
        if (sameLoss && avgRttMs == that.avgRttMs) {
            return 0;
        }
        // When loss differs, loss alone decides, even if the other line has a much lower RTT.
        int condition = (thisLoss < thatLoss || sameLoss && avgRttMs < that.avgRttMs) ? -1 : 1;
        return condition;
    }

    /**
     * A null or empty categorys array gives false. The scan stops at the first case-insensitive
     * match.
     */
    private boolean isCheckCategory(String category) {
        boolean contains = false;
        if (isNotEmpty(categorys)) {
            for (String item : categorys) {
                if (category.equalsIgnoreCase(item)) {
                    contains = true;
                    break;
                }
            }
        }
        return contains;
    }

    public boolean isGameLine(){
        return isCheckCategory("game");
    }

    public boolean isMediaLine() {
        return isCheckCategory("streaming");
    }

    public boolean isNormalLine(){
        return isCheckCategory("normal");
    }

    /**
     * Prints the websocket flag computed by supportWs, and leaves out key, session and ports.
     */
    @Override
    public String toString() {
        return "LineInfo{" +
                "id=" + id +
                ", hasTestCache=" + hasTestCache +
                ", isWs =" + "'" + supportWs() + '\'' +
                ", ipaddr='" + ipaddr + '\'' +
                ", name='" + name + '\'' +
                ", lost=" + lost +
                ", avgRttMs=" + avgRttMs +
                ", available=" + available +
                ", pingSuccess=" + pingSuccess +
                ", udpingResult=" + udpingResult +
                '}';
    }

    /**
     * Example: A pinged successfully and B did not, so A.compareTo(B) is -1 and B.compareTo(A) is
     * 1. When both pings failed, or both succeeded, getResult decides by loss and then by RTT.
     */
    @Override
    public int compareTo(LineInfo lineInfo) {
        int result = BETTER;
        if (lineInfo == null) {
            return result;
        } else if (pingSuccess && lineInfo.pingSuccess) {
            return getResult(lineInfo);
        } else if (!pingSuccess) {
            return lineInfo.pingSuccess ? BAD : getResult(lineInfo);
        } else {
            return result;
        }
    }

}
