/*
 * Builds a "client_feedback" report from a feedback text and an email; begin must run before
 * build, or build clears the entries.
 */
package com.melnovio.common.report;

import com.tordevio.core.log.LogUtils;

public class FeedbackReportBuilder extends ReportBuilder
{


    @Override
    public ReportSender build() {
        // An unstarted builder is cleared and logged; the sender comes from resolveProxy either
        // way.
        if (isEmpty() || !isStarted()){
            if (!isStarted()){
                //no start =>  no need send
                clear();
                LogUtils.w("FeedbackBuilder Report is not started");
            }
            return ReportManager.getInstance().resolveProxy(this);
        }
        return ReportManager.getInstance().resolveProxy(this);
    }

    public FeedbackReportBuilder addFeedback(String feedback,String email) {
        put("feedback",feedback);
        put("email",email);
        return this;
    }

    public FeedbackReportBuilder begin() {
        // Clearing first drops any earlier feedback before the new report is named and started.
        clear();
        setName("client_feedback");
        setStarted(true);
        this.submit();
        return this;
    }

}
