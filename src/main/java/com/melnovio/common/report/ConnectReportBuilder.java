/*
 * Builds a report named client_ad_user_exp. start() clears old keys, names and starts the report,
 * calls submit() and then adds device details. Callers add a click count or an ad id before
 * build() passes the builder to ReportManager.
 */
package com.melnovio.common.report;

import android.os.Build;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.DeviceInfo;
import com.tordevio.core.util.DeviceCheck;
import com.melnovio.common.DeviceNameProvider;

public class ConnectReportBuilder extends ReportBuilder {

    private void addDeviceInfo() {
        put("deviceName", DeviceNameProvider.getInstance().getDeviceModel());
        put("deviceCode", DeviceNameProvider.getInstance().getDeviceName());
        put("language", DeviceInfo.getLanguage2());
        put("systemVer", String.valueOf(Build.VERSION.SDK_INT));
        // The root, adb and emulator flags are put only when true, as 1; a false check leaves the
        // key absent rather than 0.
        if (DeviceCheck.isRooted()) {
            put("root", String.valueOf(1));
        }
        if (DeviceCheck.isAdbEnabled()) {
            put("adb", String.valueOf(1));
        }
        if (DeviceCheck.isEmulator()) {
            put("emulator", String.valueOf(1));
        }
    }

    public ReportSender build() {
        // Unlike the ad builder, a started report gets nothing added here; only an unstarted one
        // is cleared and logged.
        if (!isEmpty() && isStarted()) {
        } else if (!isStarted()) {
            clear();
            LogUtils.w("ConnectBuilder is not started");
        }
        return ReportManager.getInstance().resolveProxy(this);
    }

    public ConnectReportBuilder addClickTimes(int times) {
        put("clickTimes", String.valueOf(times));
        return this;
    }

    public ConnectReportBuilder addAdId(String adId) {
        put("adId", adId);
        return this;
    }

    public ConnectReportBuilder start() {
        clear();
        setName("client_ad_user_exp");
        setStarted(true);
        submit();
        addDeviceInfo();
        return this;
    }
}
