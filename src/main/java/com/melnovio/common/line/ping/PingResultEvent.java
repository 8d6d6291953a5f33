package com.melnovio.common.line.ping;

import com.melnovio.common.line.entity.LineInfo;

/**
 * domain carries the ping group name, not a host.
 */
public class PingResultEvent {
    public String domain;
    public LineInfo lineInfo;
    public boolean success;

    public PingResultEvent(String domain, LineInfo lineInfo, boolean success) {
        this.domain = domain;
        this.lineInfo = lineInfo;
        this.success = success;
    }
}
