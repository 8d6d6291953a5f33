/*
 * Adapts the ErrorSubscriber callbacks for a report upload. accept and onError pass straight to
 * ErrorHandlers, and an ErrorInfo is forwarded to ReportManager.markUploadedSafe together with the
 * reporter and log list captured at construction.
 */
package com.melnovio.common.report;

import error.ErrorHandlers;
import error.ErrorInfo;
import error.ErrorSubscriber;

import java.util.List;

public final class ReportConsumer implements ErrorSubscriber {

    public final ReportManager reporter;
    public final List logs;

    public ReportConsumer(ReportManager reporter, List logs) {
        this.reporter = reporter;
        this.logs = logs;
    }

    @Override
    public void accept(Object value) throws Exception {
        ErrorHandlers.acceptError(this, value);
    }

    @Override
    public final void onErrorInfo(ErrorInfo value) {
        ReportManager.markUploadedSafe(reporter, logs, value);
    }

    @Override
    public void onError(Throwable throwable) throws Exception {
        ErrorHandlers.handleError(this, throwable);
    }
}
