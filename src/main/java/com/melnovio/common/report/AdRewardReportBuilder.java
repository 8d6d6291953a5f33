/*
 * Builds client_event reports. start() clears and names the report and adds isTime and systemVer,
 * and callers then add event and SubEntrance fields. build() passes a non-empty event value to
 * ReportManager.appendPath before resolving the builder.
 */
package com.melnovio.common.report;

import android.os.Build;
import android.text.TextUtils;

import account.SessionManager;

import com.tordevio.core.log.LogUtils;

public class AdRewardReportBuilder extends BaseReportBuilder{

    /**
     * 收集设备信息
     */
    private void putDeviceInfo() {
        // isTime is "1" while SessionManager reports a pending reward, else "0".
        put("isTime", SessionManager.getInstance().hasPendingReward() ? "1" : "0");
        put("systemVer", String.valueOf(Build.VERSION.SDK_INT));
    }

    /**
     * 启动广告上报构建
     */
    public AdRewardReportBuilder start() {
        clear();
        setName("client_event");
        setStarted(true);
        submit();
        putDeviceInfo();
        return this;
    }

    /**
     * 构建并返回一个ReportSender对象
     *
     * @return 构建好的ReportSender对象
     */
    @Override
    public ReportSender build() {
        if (isEmpty() || !isStarted()) {
            if (!isStarted()) {
                clear();
                LogUtils.w("AdRewardBuilder is not started");
            }
            return ReportManager.getInstance().resolveProxy(this);
        }
        // appendPath runs only for a started, non-empty builder that has an event field set.
        String path = get2("event");
        if (!TextUtils.isEmpty(path)) {
            ReportManager.getInstance().appendPath(path);
        }

        return ReportManager.getInstance().resolveProxy(this);
    }

    /**
     * 设置事件
     *
     * @param event 事件名称
     * @return 当前构建者实例
     */
    public AdRewardReportBuilder setEvent(String event) {
        put("event", event);
        return this;
    }

    public AdRewardReportBuilder setSubEntrance(String subEntrance) {
        put("SubEntrance", subEntrance);
        return this;
    }

}
