/*
 * A report job, fixed at construction with an event name, its logs and a priority, that routes
 * error callbacks: accept and onError pass themselves to ErrorHandlers, and onErrorInfo forwards
 * the task's own fields to ReportManager.handleReportErrorSafe.
 */
package com.melnovio.common.report;

import com.melnovio.common.report.entity.LogsBean;

import error.ErrorHandlers;
import error.ErrorInfo;
import error.ErrorSubscriber;

public final class ReportTask implements ErrorSubscriber {
    /**
     * All three fields are final and set once in the constructor.
     */
    public final String eventName;
    public final LogsBean logs;
    public final int priority;

    public ReportTask(String eventName, LogsBean logs, int priority) {
        this.eventName = eventName;
        this.logs = logs;
        this.priority = priority;
    }

    @Override
    public void accept(final Object bytes) throws Exception {
        ErrorHandlers.acceptError(this, bytes);
    }

    @Override
    public void onError(Throwable t) throws Exception {
        ErrorHandlers.handleError(this, t);
    }

    @Override
    public final void onErrorInfo(final ErrorInfo info) {
        ReportManager.handleReportErrorSafe(eventName, logs, priority, info);
    }
}
