package com.melnovio.common.report;

/**
 * Builds the "reverse_proxy_racing_log" report: how long one API host took to answer a speed test.
 */
public class PingReport extends ReportBuilder {

    public PingReport newSpeedLog() {
        clear();
        setName(ReportManager.REVERSE_PROXY_RACING_LOG);
        setStarted(true);
        this.submit();
        return this;
    }

    public PingReport withSpeed(String host, long elapsedMs) {
        put("host", host);
        put("elapsed", String.valueOf(elapsedMs));
        return this;
    }
}
