package com.melnovio.common.report;

import android.text.TextUtils;

import java.util.Map;
import java.util.Set;

/**
 * Builds the "host_racing" report: the outcome of one API host test (why it ran, the host chosen,
 * and every url and host result).
 */
public class HostRacingReport extends ReportBuilder {

    public HostRacingReport newConnectLog() {
        clear();
        setName(ReportManager.HOST_RACING);
        setStarted(true);
        this.submit();
        return this;
    }

    public HostRacingReport withHost(String host, String source, String refresh) {
        put("host", host);
        put("source", source);
        if (!TextUtils.isEmpty(refresh)) {
            put("refresh", refresh);
        }
        return this;
    }

    public HostRacingReport withSessionId(String session) {
        put("session", session);
        return this;
    }

    public HostRacingReport withHostInfo(Map<String, ?> urlResults, Map<String, ?> hostResults, Set<String> interfaces) {
        put("urlResults", String.valueOf(urlResults));
        put("hostResults", String.valueOf(hostResults));
        put("interfaces", String.valueOf(interfaces));
        return this;
    }
}
