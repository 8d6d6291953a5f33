/*
 * Builds an "android_error_log" report carrying one error text; begin must run before build, or
 * build clears the entries.
 */
package com.melnovio.common.report;

import com.tordevio.core.log.LogUtils;

public class ErrorReportBuilder extends ReportBuilder {

    @Override
    public ReportSender build() {
        // An unstarted builder is cleared and logged; the sender comes from resolveProxy either
        // way.
        if (isEmpty() || !isStarted()) {
            if (!isStarted()) {
                //no start =>  no need send
                clear();
                LogUtils.w("Error Report is not started");
            }
            return ReportManager.getInstance().resolveProxy(this);
        }

        return ReportManager.getInstance().resolveProxy(this);
    }

    public ErrorReportBuilder addError(String error) {
        put("error", error);
        return this;
    }

    public ErrorReportBuilder begin() {
        // Clearing first means each begin starts a fresh report.
        clear();
        setName("android_error_log");
        setStarted(true);
        this.submit();
        return this;
    }
}
