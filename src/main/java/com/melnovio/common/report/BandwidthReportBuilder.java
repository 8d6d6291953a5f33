/*
 * Turns one traffic upload record into a "client_bandwidth" report. setTraffic restarts the
 * builder through begin, then copies the record's speed, total, time and duration fields plus the
 * current session. build then passes the builder to ReportManager to get a sender.
 */
package com.melnovio.common.report;

import com.tordevio.core.log.LogUtils;
import com.dralarex.shadowsocks.database.TrafficUploadInfo;
import com.melnovio.common.connect.ConnectManager;

public class BandwidthReportBuilder extends ReportBuilder
{


    @Override
    public ReportSender build() {
        // An unstarted builder has its entries cleared and a warning logged. In every case, empty
        // or not, the sender comes from resolveProxy.
        if (isEmpty() || !isStarted()){
            if (!isStarted()){
                //no start =>  no need send
                clear();
                LogUtils.w("PingBuilder Report is not started");
            }
            return ReportManager.getInstance().resolveProxy(this);
        }
        return ReportManager.getInstance().resolveProxy(this);
    }

    public BandwidthReportBuilder setTraffic(TrafficUploadInfo trafficUploadInfo) {
        // Restarting here clears earlier entries, so one call describes exactly one record.
        begin();
        put("serverIP",trafficUploadInfo.getServerIP());
        put("topUpload",trafficUploadInfo.getTopUpload());
        put("medianUpload",trafficUploadInfo.getMedianUpload());
        put("topDownload",trafficUploadInfo.getTopDownload());
        put("medianDownload",trafficUploadInfo.getMedianDownload());
        put("uploadTotal",trafficUploadInfo.getUploadTotal());
        put("downloadTotal",trafficUploadInfo.getDownloadTotal());
        put("logTime",trafficUploadInfo.getLogTime());
        put("duration",trafficUploadInfo.getDuration());
        // When no session is available, the literal "session loss" is reported.
        put("session", ConnectManager.getInstance().getSessionOr("session loss"));
        return this;
    }

    public BandwidthReportBuilder begin() {
        clear();
        setName("client_bandwidth");
        setStarted(true);
        this.submit();
        return this;
    }

}
