/*
 * Generic report builder: start(eventName) clears and names the report, build() hands it to
 * ReportManager.resolveProxy, and send2() chains build() and send().
 */
package com.melnovio.common.report;

import android.os.Bundle;

import com.tordevio.core.log.LogUtils;

public class BaseReportBuilder extends ReportBuilder{

    /**
     * 启动上报构建
     */
    public synchronized BaseReportBuilder start(String eventName) {
        clear();
        setName(eventName);
        setStarted(true);
        submit();
        return this;
    }

    /**
     * 构建并返回一个ReportSender对象
     *
     * @return 构建好的ReportSender对象
     */
    public ReportSender build() {
        // Both paths resolve the builder the same way. An unstarted builder is first cleared and a
        // warning naming the concrete class is logged.
        if (isEmpty() || !isStarted()) {
            if (!isStarted()) {
                clear();
                LogUtils.w(this.getClass().getSimpleName() + " Report is not started");
            }
            return ReportManager.getInstance().resolveProxy(this);
        }
        return ReportManager.getInstance().resolveProxy(this);
    }

    protected BaseReportBuilder putField(String key, String value) {
        super.put(key, value);
        return this;
    }

    protected BaseReportBuilder putBundle2(Bundle bundle) {
        putBundle(bundle);
        return this;
    }

    public void send2() {
        build().send();
    }

}
