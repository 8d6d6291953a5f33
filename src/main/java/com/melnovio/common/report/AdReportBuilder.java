/*
 * Records one ad lifecycle as a report named client_ad. start() clears old keys, restarts the
 * clock and opens an action path. Each later step appends its name to that path, stores the
 * milliseconds since the previous step under that name and restarts the clock. build() derives
 * load and show status, adds foreground, top screen, load count and connection details, then hands
 * the builder to ReportManager.
 */
package com.melnovio.common.report;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.tordevio.core.activity.ActivityStack;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.DeviceInfo;
import com.tordevio.core.util.ServerTimeUtils;
import com.melnovio.common.ad.entity.AdsInfo;
import com.melnovio.common.app.AppSettings;
import com.melnovio.common.connect.ConnectManager;
import com.melnovio.common.line.LineManager;

import java.util.Map;

public class AdReportBuilder extends ReportBuilder {
    private long startTime = 0;
    /**
     * Step names joined by ->, always opening with start once start() has run.
     */
    private StringBuffer actionPath = new StringBuffer();
    /**
     * Counts finished loads, successful or failed, and is reported as loadResultNum.
     */
    private int loadCount;

    private void updateStartTime() {
        startTime = ServerTimeUtils.currentTimeMillis();
    }

    /**
     * A repeated step appears twice in the path, but the map keeps only its latest time: load,
     * fail, load, loadSuccess gives start->load->fail->load->loadSuccess with a single load entry.
     */
    private void appendAction(String key, String value) {
        actionPath.append("->");
        actionPath.append(key);
        put(key, value);
        updateStartTime();
    }

    private String elapsedTime() {
        return String.valueOf(ServerTimeUtils.currentTimeMillis() - startTime);
    }

    private void addDeviceInfo() {
        put("language", DeviceInfo.getLanguage2());
        put("systemVer", String.valueOf(Build.VERSION.SDK_INT));
    }

    public AdReportBuilder startLoad() {
        appendAction("load", elapsedTime());
        return this;
    }

    public AdReportBuilder load(AdsInfo.AdListBean.AdSourceBean source, String adType) {
        // A null source throws inside putAdSource after the load step has already been recorded.
        startLoad();
        putAdSource(source, adType);
        return this;
    }

    public AdReportBuilder recordLoadSuccess() {
        long time = ServerTimeUtils.currentTimeMillis() - startTime;
        loadCount++;
        appendAction("loadSuccess", String.valueOf(time));
        return this;
    }

    public AdReportBuilder setAdapter(String adapter) {
        put("adapter", adapter);
        return this;
    }

    public AdReportBuilder recordShowAt(AdsInfo.AdListBean.AdSourceBean source, String adType, String showPlace) {
        // Source fields and showPlace are put after the show step and overwrite any values from an
        // earlier load.
        recordShow();
        putAdSource(source, adType);
        put("showPlace", showPlace);
        return this;
    }

    public AdReportBuilder recordShow() {
        appendAction("show", elapsedTime());
        return this;
    }

    public AdReportBuilder recordShowFail() {
        appendAction("showFail", elapsedTime());
        return this;
    }

    public AdReportBuilder recordShowSuccess() {
        appendAction("showSuccess", elapsedTime());
        return this;
    }

    public AdReportBuilder start() {
        // Clearing the keys and replacing the path first lets one instance be reused for the next
        // ad.
        clear();
        actionPath = new StringBuffer();
        setName("client_ad");
        actionPath.append("start");
        startTime = ServerTimeUtils.currentTimeMillis();
        setStarted(true);
        submit();
        addDeviceInfo();
        return this;
    }

    public ReportSender build() {
        // Started with data enriches the report, not started clears it and warns, and started but
        // empty leaves it as is; all three reach resolveProxy.
        if (!isEmpty() && isStarted()) {
            if (actionPath != null && !TextUtils.isEmpty(actionPath.toString())) {
                put("actionPath", actionPath.toString());
            }
            // Success wins: a loadSuccess key gives 1 even after a fail, a load without success
            // gives 0, and with no load the key is left out.
            if (containsKey("loadSuccess")) {
                put("loadStatus", String.valueOf(1));
            } else if (containsKey("load")) {
                put("loadStatus", String.valueOf(0));
            }
            // Same rule for showStatus; a showFail without a show step leaves it out.
            if (containsKey("showSuccess")) {
                put("showStatus", String.valueOf(1));
            } else if (containsKey("show")) {
                put("showStatus", String.valueOf(0));
            }
            // foreground is 1, and the current screen's simple class name is looked up, only when
            // isOldUser() is true.
            if (AppSettings.getInstance().isOldUser()) {
                put("foreground", String.valueOf(1));
                Context context = ActivityStack.getInstance().getCurrentContext();
                if (context != null) {
                    put("topActivity", context.getClass().getSimpleName());
                } else {
                    put("topActivity", "empty");
                }
            } else {
                put("foreground", String.valueOf(0));
                put("topActivity", "empty");
            }
            put("loadResultNum", String.valueOf(loadCount));
            // Read at build time, so it replaces any earlier addConnectInfo values.
            addConnectInfo(ConnectManager.getInstance().isVpnPrepared(), LineManager.getInstance().getSelectedName());
        } else if (!isStarted()) {
            clear();
            LogUtils.w("AdBuilder is not started");
        }
        return ReportManager.getInstance().resolveProxy(this);
    }

    public AdReportBuilder addParams(Map<String, String> map) {
        if (map != null && !map.isEmpty()) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        }
        return this;
    }

    public AdReportBuilder addMapParams(@Nullable Map<String, String> map) {
        if (map != null && !map.isEmpty()) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        }
        return this;
    }

    public AdReportBuilder addConnectInfo(boolean isConnected, String selectedRegion) {
        put("isConnect", String.valueOf(isConnected ? 1 : 0));
        put("selectRegion", selectedRegion);
        return this;
    }

    /**
     * 添加广告错误信息
     */
    public AdReportBuilder addErrorInfo(String firm, String errorNo, String errorMessage) {
        // A blank firm leaves any earlier firm value in place.
        if (!TextUtils.isEmpty(firm)) {
            put("firm", firm);
        }
        // The error number goes under two keys; a null errorNo becomes the text null.
        put("ad_error_code", String.valueOf(errorNo));
        put("code", String.valueOf(errorNo));
        put("error", errorMessage);
        return this;
    }

    public AdReportBuilder recordLoadFail(String firm, String errorNo, String errorMessage) {
        /**
         * 动作，失败。事件间隔。
         */
        long time = ServerTimeUtils.currentTimeMillis() - startTime;
        // A failure counts toward loadResultNum, and the earlier load key still makes loadStatus
        // 0.
        loadCount++;
        appendAction("fail", String.valueOf(time));
        addErrorInfo(firm, errorNo, errorMessage);
        return this;
    }

    private void putAdSource(AdsInfo.AdListBean.AdSourceBean source, String adType) {
        /**
         * 广告位
         */
        put("place", adType);
        put("unit_id", source.getUnit_id());
        /**
         * 优先级
         */
        put("priority", String.valueOf(source.getPriority()));
        /**
         * 广告类型
         */
        put("sdk", source.getType());
        put("ad_type", source.getAd_type());
    }

}
