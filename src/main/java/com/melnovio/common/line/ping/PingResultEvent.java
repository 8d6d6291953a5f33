/*
 * Carries one ping outcome from a PingTask to PingManager over EventBus; domain holds the group
 * name and task identifies the sender.
 */
package com.melnovio.common.line.ping;

import com.melnovio.common.line.entity.LineInfo;

public class PingResultEvent {
    public String domain;
    public LineInfo lineInfo;
    public boolean success;
    public PingTask task;

    public PingResultEvent(String domain, LineInfo lineInfo, boolean success, PingTask task) {
        this.domain = domain;
        this.lineInfo = lineInfo;
        this.success = success;
        this.task = task;
    }
}
