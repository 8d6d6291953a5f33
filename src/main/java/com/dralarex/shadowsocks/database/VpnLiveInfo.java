/*
 * Carries one VPN liveness report as a mutable bean that Android can pass between components as a
 * Parcelable. It holds the server address, how long the connection lasted, the killSwitchExit
 * flag, how many checks ran and succeeded, the last check's result, a log timestamp and the
 * connect mode. writeToParcel flattens the fields in a fixed sequence, and the Parcel constructor
 * reads them back in that same sequence. CREATOR is what the framework calls to rebuild instances.
 */
package com.dralarex.shadowsocks.database;

import android.os.Parcel;
import android.os.Parcelable;

//vpn存活信息
public class VpnLiveInfo implements Parcelable {

    public String serverIp;//服务器ip
    public long duration;//连接持续时间
    public boolean killSwitchExit;//ks是否生效
    public int checkTimes;//检查次数
    public int successTimes;//成功的次数
    public boolean lastTimeSuccess;//最后一次检查是否成功
    public long logTime;//日志时间
    public String connectMode;//连接方式

    /**
     * Leaves every field at its Java default (null strings, zero numbers, false flags), so a
     * caller fills it in through the setters or the public fields.
     */
    public VpnLiveInfo() {

    }

    public int getCheckTimes() {
        return checkTimes;
    }

    public String getConnectMode() {
        return connectMode;
    }

    public long getDuration() {
        return duration;
    }

    public boolean getLastTimeSuccess() {
        return lastTimeSuccess;
    }

    public long getLogTime() {
        return logTime;
    }

    public String getServerIp() {
        return serverIp;
    }

    public int getSuccessTimes() {
        return successTimes;
    }

    public boolean isKillSwitchExit() {
        return killSwitchExit;
    }

    public void setCheckTimes(int checkTimes) {
        this.checkTimes = checkTimes;
    }

    public void setConnectMode(String connectMode) {
        this.connectMode = connectMode;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setKillSwitchExit(boolean killSwitchExit) {
        this.killSwitchExit = killSwitchExit;
    }

    public void setLastTimeSuccess(boolean lastTimeSuccess) {
        this.lastTimeSuccess = lastTimeSuccess;
    }

    public void setLogTime(long logTime) {
        this.logTime = logTime;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public void setSuccessTimes(int successTimes) {
        this.successTimes = successTimes;
    }

    @Override
    public String toString() {
        return "VpnLiveInfo{" +
                "serverIp='" + serverIp + '\'' +
                ", duration=" + duration +
                ", killSwitchExit=" + killSwitchExit +
                ", checkTimes=" + checkTimes +
                ", successTimes=" + successTimes +
                ", lastTimeSuccess=" + lastTimeSuccess +
                ", logTime=" + logTime +
                ", connectMode='" + connectMode + '\'' +
                '}';
    }

    /**
     * Zero means the parcel carries no file descriptors; every field written below is a plain
     * string, number or byte.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write sequence is the wire format: the constructor below reads the same types in the
        // same order, so a field added, removed or moved here must change there too or later
        // values are misread. writeString accepts null, so an unset serverIp or connectMode comes
        // back as null.
        dest.writeString(this.serverIp);
        dest.writeLong(this.duration);
        // Each boolean takes one byte, 1 for true and 0 for false, and the reader treats any
        // nonzero byte as true.
        dest.writeByte(this.killSwitchExit ? (byte) 1 : (byte) 0);
        dest.writeInt(this.checkTimes);
        dest.writeInt(this.successTimes);
        dest.writeByte(this.lastTimeSuccess ? (byte) 1 : (byte) 0);
        dest.writeLong(this.logTime);
        dest.writeString(this.connectMode);
    }

    /**
     * Protected, so outside callers rebuild instances through CREATOR rather than calling this
     * directly.
     */
    protected VpnLiveInfo(Parcel in) {
        this.serverIp = in.readString();
        this.duration = in.readLong();
        this.killSwitchExit = in.readByte() != 0;
        this.checkTimes = in.readInt();
        this.successTimes = in.readInt();
        this.lastTimeSuccess = in.readByte() != 0;
        this.logTime = in.readLong();
        this.connectMode = in.readString();
    }

    /**
     * Android looks up this static field by name to unparcel the class; newArray only allocates,
     * leaving each slot null.
     */
    public static final Creator<VpnLiveInfo> CREATOR = new Creator<VpnLiveInfo>() {
        @Override
        public VpnLiveInfo createFromParcel(Parcel source) {
            return new VpnLiveInfo(source);
        }

        @Override
        public VpnLiveInfo[] newArray(int size) {
            return new VpnLiveInfo[size];
        }
    };
}
