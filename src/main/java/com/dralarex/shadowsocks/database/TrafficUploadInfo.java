/*
 * Carries one traffic measurement record as text: the server address, peak and median upload and
 * download figures, totals, log time, duration and connection mode. Every field is a public String
 * with a matching getter and setter, so any field may be null or hold any text; no numeric parsing
 * or validation happens here. It crosses process boundaries as a Parcelable, writing the ten
 * strings in a fixed order that the Parcel constructor reads back in the same order.
 */
package com.dralarex.shadowsocks.database;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Traffic Upload Info
 */
public class TrafficUploadInfo implements Parcelable {

    /**
     * Stored exactly as given; no format is checked.
     */
    public String serverIP;
    public String topUpload;
    public String medianUpload;
    public String topDownload;
    public String medianDownload;
    public String uploadTotal;
    public String downloadTotal;
    public String logTime;
    public String duration;
    public String connectMode;

    /**
     * Leaves all fields null until the setters or direct assignment fill them.
     */
    public TrafficUploadInfo() {}

    public String getServerIP() {
        return serverIP;
    }

    public void setServerIP(String serverIP) {
        this.serverIP = serverIP;
    }

    public String getTopUpload() {
        return topUpload;
    }

    public void setTopUpload(String topUpload) {
        this.topUpload = topUpload;
    }

    public String getMedianUpload() {
        return medianUpload;
    }

    public void setMedianUpload(String medianUpload) {
        this.medianUpload = medianUpload;
    }

    public String getTopDownload() {
        return topDownload;
    }

    public void setTopDownload(String topDownload) {
        this.topDownload = topDownload;
    }

    public String getMedianDownload() {
        return medianDownload;
    }

    public void setMedianDownload(String medianDownload) {
        this.medianDownload = medianDownload;
    }

    public String getUploadTotal() {
        return uploadTotal;
    }

    public void setUploadTotal(String uploadTotal) {
        this.uploadTotal = uploadTotal;
    }

    public String getDownloadTotal() {
        return downloadTotal;
    }

    public void setDownloadTotal(String downloadTotal) {
        this.downloadTotal = downloadTotal;
    }

    public String getLogTime() {
        return logTime;
    }

    public void setLogTime(String logTime) {
        this.logTime = logTime;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getConnectMode() {
        return connectMode;
    }

    public void setConnectMode(String connectMode) {
        this.connectMode = connectMode;
    }

    @Override
    public String toString() {
        // Joins the field values into one line; null fields print as "null".
        return "TrafficUploadInfo{" +
                "serverIP='" + serverIP + '\'' +
                ", topUpload='" + topUpload + '\'' +
                ", medianUpload='" + medianUpload + '\'' +
                ", topDownload='" + topDownload + '\'' +
                ", medianDownload='" + medianDownload + '\'' +
                ", uploadTotal='" + uploadTotal + '\'' +
                ", downloadTotal='" + downloadTotal + '\'' +
                ", logTime='" + logTime + '\'' +
                ", duration='" + duration + '\'' +
                '}';
    }


    /**
     * Reads the ten strings in the order writeToParcel writes them; any new field must be added at
     * the same position in both methods or later fields shift.
     */
    protected TrafficUploadInfo(Parcel in) {
        serverIP = in.readString();
        topUpload = in.readString();
        medianUpload = in.readString();
        topDownload = in.readString();
        medianDownload = in.readString();
        uploadTotal = in.readString();
        downloadTotal = in.readString();
        logTime = in.readString();
        duration = in.readString();
        connectMode = in.readString();
    }

    /**
     * Used by Android to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<TrafficUploadInfo> CREATOR = new Creator<TrafficUploadInfo>() {
        @Override
        public TrafficUploadInfo createFromParcel(Parcel in) {
            return new TrafficUploadInfo(in);
        }

        @Override
        public TrafficUploadInfo[] newArray(int size) {
            return new TrafficUploadInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because only strings are written, with no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null, so unset fields survive the round trip as null.
        dest.writeString(serverIP);
        dest.writeString(topUpload);
        dest.writeString(medianUpload);
        dest.writeString(topDownload);
        dest.writeString(medianDownload);
        dest.writeString(uploadTotal);
        dest.writeString(downloadTotal);
        dest.writeString(logTime);
        dest.writeString(duration);
        dest.writeString(connectMode);
    }
}
