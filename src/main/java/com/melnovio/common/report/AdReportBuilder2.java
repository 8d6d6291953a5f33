/*
 * Accumulates one ad event report as key/value fields plus a "->" path of named steps, each step
 * stamped with the milliseconds elapsed since the previous one. Callers call start() first, then
 * one or more step methods (startLoad, loadSuccess, show, rewarded and the failure variants). Each
 * step appends to the path, resets the timer, sets mod_event_name and ad_action, and adds
 * ad-source, place and error fields through the private put helpers. build() derives summary
 * fields from what the steps recorded and hands the builder to ReportManager.resolveProxy.
 */
package com.melnovio.common.report;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import account.SessionManager;

import com.tordevio.core.activity.ActivityStack;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.DeviceInfo;
import com.tordevio.core.util.ServerTimeUtils;
import com.melnovio.common.ad.AdLoadOptions;
import com.melnovio.common.ad.entity.AdsInfo;
import com.melnovio.common.app.AppSettings;
import com.melnovio.common.connect.ConnectManager;
import com.melnovio.common.line.LineManager;

import java.util.Map;

public class AdReportBuilder2 extends ReportBuilder {

    // 错误码常量
    public static final String ERROR_CODE_VIP = "1006";
    /**
     * putAdStatus uses this as the ad_error_code for the non-intercept branch, and for the
     * intercept branch unless a more specific source code replaces it.
     */
    public static final String ERROR_CODE_DEFAULT = "1100";

    public static final String ERROR_CODE_2000 = "2000";
    public static final String ERROR_CODE_2001 = "2001";
    public static final String ERROR_CODE_2002 = "2002";
    public static final String ERROR_CODE_2003 = "2003";
    public static final String ERROR_CODE_2004 = "2004";
    public static final String ERROR_CODE_2100 = "2100";

    // 动作码常量
    public static final String ACTION_CODE_10 = "10";
    public static final String ACTION_CODE_11 = "11";
    public static final String ACTION_CODE_12 = "12";
    public static final String ACTION_CODE_30 = "30";
    public static final String ACTION_CODE_31 = "31";
    public static final String ACTION_CODE_32 = "32";
    public static final String ACTION_CODE_33 = "33";

    public static final String ACTION_IMPRESSION = "mod_ad_action_impression";
    public static final String ACTION_REQUEST = "mod_ad_action_request";

    /**
     * putAdStatus uses 1002 for noCache and 1003 for allExpired as the ad_error_code.
     */
    public static final String SOURCE_CODE_1000 = "1000";
    public static final String SOURCE_CODE_1001 = "1001";
    public static final String SOURCE_CODE_1002 = "1002";
    public static final String SOURCE_CODE_1003 = "1003";
    public static final String SOURCE_CODE_1004 = "1004";
    public static final String SOURCE_CODE_1005 = "1005";

    /**
     * Reference time for the next step's elapsed value. start() sets it and every appendAction
     * resets it, so each step's timing is relative to the step before it.
     */
    private long startTime = 0L;
    private int loadCount;
    /**
     * Step names in call order, joined with "->". start() replaces it with a fresh buffer, and
     * build() writes it into the report as actionPath.
     */
    private StringBuffer actionPath = new StringBuffer();

    /**
     * mod_event_name carries ACTION_REQUEST or ACTION_IMPRESSION, and ad_action carries the
     * numeric step code.
     */
    private AdReportBuilder2 setEventAndAction(String modEventName, String adAction) {
        put("mod_event_name", modEventName);
        put("ad_action", adAction);
        return this;
    }

    private AdReportBuilder2 putAdapter(String adapter) {
        if (TextUtils.isEmpty(adapter)) {
            return this;
        }
        put("adapter", adapter);
        return this;
    }

    /**
     * place is written even when adSource is null. Unit id, priority, SDK type and ad type are
     * added only when a source is given, with the int priority turned into a string.
     */
    private AdReportBuilder2 putAdSource(@Nullable AdsInfo.AdListBean.AdSourceBean adSource, String place) {
        putPlace(place);
        if (adSource != null) {
            put("unit_id", adSource.getUnit_id());
            put("priority", String.valueOf(adSource.getPriority()));
            put("sdk", adSource.getType());
            put("ad_type", adSource.getAd_type());
        }
        return this;
    }

    private AdReportBuilder2 putPlace(String place) {
        put("place", place);
        return this;
    }

    private AdReportBuilder2 putRewardData(String rewardData) {
        if (TextUtils.isEmpty(rewardData)) {
            return this;
        }
        put("rewardData", rewardData);
        return this;
    }

    private AdReportBuilder2 putShowPlace(String showPlace) {
        put("showPlace", showPlace);
        return this;
    }

    private AdReportBuilder2 putShowScene(String showScene) {
        if (TextUtils.isEmpty(showScene)) {
            return this;
        }
        put("showScene", showScene);
        return this;
    }

    /**
     * Same step as recordShowFailWithPlace but without setting showPlace; showFailWithError puts
     * showPlace itself before calling this.
     */
    private AdReportBuilder2 markShowFail() {
        appendAction("showFail", String.valueOf(elapsedTime()));
        setEventAndAction(ACTION_IMPRESSION, ACTION_CODE_32);
        return this;
    }

    /**
     * Picks an error code and a reason string, then stores the reason in the error field. The VIP
     * case wins when options is non-null and isUserExpiredNow() is true. Otherwise intercept
     * chooses the reason from options in this order: autoShow, hasListener, timeoutSeconds <= 0
     * (split by maxRetry), then itemCount <= 0, falling back to showFail. Without intercept the
     * reason is foreground. Example: intercept true, autoShow and hasListener false,
     * timeoutSeconds 0 and maxRetry 2 give allExpired with code 1003.
     */
    private AdReportBuilder2 putAdStatus(boolean intercept, @Nullable AdLoadOptions options) {
        boolean vip = SessionManager.getInstance().isUserExpiredNow();
        String actionName;
        String adErrorCode;
        if (options != null && vip) { // 是VIP
            adErrorCode = ERROR_CODE_VIP;
            actionName = "vip";
        } else if (intercept) {
            adErrorCode = ERROR_CODE_DEFAULT;
            actionName = "showFail";
            if (options != null) {
                if (options.autoShow) {
                    actionName = "overClick";
                } else if (options.hasListener) {
                    // The tag is concatenated directly, so tag "A" gives overLineA.
                    actionName = "overLine" + options.tag;
                } else if (options.timeoutSeconds <= 0) {
                    if (options.maxRetry > 0) {
                        actionName = "allExpired";
                        adErrorCode = SOURCE_CODE_1003;
                    } else {
                        actionName = "noCache";
                        adErrorCode = SOURCE_CODE_1002;
                    }
                } else if (options.itemCount <= 0) {
                    actionName = "noLoader";
                }
            }
        } else {
            adErrorCode = ERROR_CODE_DEFAULT;
            actionName = "foreground";
        }
        // A non-empty unitId from options is reported as ad_insight, whichever branch chose the
        // code.
        if (options != null && !TextUtils.isEmpty(options.unitId)) {
            put("ad_insight", options.unitId);
        }
        // firm is passed as null, so no firm field is written here.
        return putErrorInfo(null, adErrorCode, actionName);
    }

    /**
     * Milliseconds since startTime as a string. It does not reset the timer; appendAction does.
     */
    private String elapsedTime() {
        return String.valueOf(ServerTimeUtils.currentTimeMillis() - startTime);
    }

    private AdReportBuilder2 putConnectInfo(boolean isConnect, String lineName) {
        // The boolean is reported as 1 or 0.
        put("isConnect", String.valueOf(isConnect ? 1 : 0));
        put("selectRegion", lineName);
        return this;
    }

    /**
     * The same code is written under both ad_error_code and code, and a null code becomes the text
     * "null" through String.valueOf. firm is added only when non-empty.
     */
    private AdReportBuilder2 putErrorInfo(String firm, String adErrorCode, String firmErrorCode) {
        if (!TextUtils.isEmpty(firm)) {
            put("firm", firm);
        }
        put("ad_error_code", String.valueOf(adErrorCode));
        put("code", String.valueOf(adErrorCode));
        put("error", firmErrorCode);
        return this;
    }

    /**
     * start() adds these to every report: the language from DeviceInfo and the Android API level
     * as a number string, e.g. "33".
     */
    private void putSystemInfo() {
        put("language", DeviceInfo.getLanguage2());
        put("systemVer", String.valueOf(Build.VERSION.SDK_INT));
    }

    /**
     * Shared tail of failShow and recordShowError. It appends showFail with its elapsed time,
     * marks the impression event with code 32 and records where the show was attempted.
     */
    private AdReportBuilder2 recordShowFailWithPlace(String place) {
        return appendAction("showFail", String.valueOf(elapsedTime()))
                .setEventAndAction(ACTION_IMPRESSION, ACTION_CODE_32)
                .putShowPlace(place);
    }

    /**
     * 标记广告拦截
     *
     * @param place     广告位置
     * @param adLoadOptions 广告选项
     */
    public AdReportBuilder2 failShow(String place, @Nullable AdLoadOptions adLoadOptions) {
        // intercept is true only when options are given and preload is set, so a null options
        // lands in the foreground branch of putAdStatus. The status fields are put before the
        // showFail step is appended.
        return putAdStatus(adLoadOptions != null && adLoadOptions.preload, adLoadOptions)
                .recordShowFailWithPlace(place);
    }

    /**
     * 标记广告展示成功
     *
     * @param adSource 广告来源
     * @param place    广告位置
     */
    public AdReportBuilder2 markShowSuccess(AdsInfo.AdListBean.AdSourceBean adSource, String place, String showPlace) {
        // Appends showSuccess, which makes build() report showStatus 1.
        return appendAction("showSuccess", String.valueOf(elapsedTime()))
                .setEventAndAction(ACTION_IMPRESSION, ACTION_CODE_31)
                .putAdSource(adSource, place)
                .putShowPlace(showPlace);
    }

    /**
     * 开始加载广告
     *
     * @param adSource 广告来源
     * @param place    广告位置
     */
    public AdReportBuilder2 startLoad(AdsInfo.AdListBean.AdSourceBean adSource, String place) {
        // Appends load without counting toward loadResultNum. If no loadSuccess step follows,
        // build() reports loadStatus 0.
        return appendAction("load", elapsedTime())
                .setEventAndAction(ACTION_REQUEST, ACTION_CODE_10)
                .putAdSource(adSource, place);
    }

    /**
     * 标记广告加载失败
     *
     * @param adSource    广告来源
     * @param place       广告位置
     * @param firm        广告提供商
     * @param errorCode   错误码
     * @param errorDetail 错误详情
     * @param extraData   额外数据
     */
    public AdReportBuilder2 loadFail(AdsInfo.AdListBean.AdSourceBean adSource, String place, String firm,
                                     String errorCode, String errorDetail, Map<String, String> extraData) {
        long duration = ServerTimeUtils.currentTimeMillis() - startTime;
        // Counts every loadFail and loadSuccess since start(); build() reports the total as
        // loadResultNum.
        loadCount++;
        // Extra fields are merged only when the map is non-null and non-empty.
        if (extraData != null && !extraData.isEmpty()) {
            putAll2(extraData);
        }
        return appendAction("loadFail", String.valueOf(duration))
                .setEventAndAction(ACTION_REQUEST, ACTION_CODE_12)
                .putAdSource(adSource, place)
                .putErrorInfo(firm, errorCode, errorDetail);
    }

    /**
     * 标记广告加载成功
     *
     * @param adSource   广告来源
     * @param place      广告位置
     * @param firmSource 广告提供商
     */
    public AdReportBuilder2 loadSuccess(AdsInfo.AdListBean.AdSourceBean adSource, String place, String firmSource) {
        // Also counts toward loadResultNum. Its presence makes build() report loadStatus 1 even
        // when a load step was recorded earlier.
        long duration = ServerTimeUtils.currentTimeMillis() - startTime;
        loadCount++;
        return appendAction("loadSuccess", String.valueOf(duration))
                .setEventAndAction(ACTION_REQUEST, ACTION_CODE_11)
                .putAdapter(firmSource)
                .putAdSource(adSource, place);
    }

    /**
     * 标记广告奖励成功
     *
     * @param adSource          广告来源
     * @param place             广告位置
     * @param showPlace         广告显示位置
     * @param showScene         广告显示场景
     * @param rewardData     广告奖励数据
     */
    public AdReportBuilder2 rewarded(AdsInfo.AdListBean.AdSourceBean adSource, String place, String showPlace, String showScene, String rewardData) {
        // rewardData and showScene are skipped when empty, while showPlace is always written.
        return appendAction("rewarded", String.valueOf(elapsedTime()))
                .setEventAndAction(ACTION_IMPRESSION, ACTION_CODE_33)
                .putAdSource(adSource, place)
                .putRewardData(rewardData)
                .putShowPlace(showPlace)
                .putShowScene(showScene);
    }

    /**
     * 标记展示广告
     *
     * @param adSource  广告来源
     * @param place     广告位置
     * @param showPlace 广告显示位置
     */
    public AdReportBuilder2 show(AdsInfo.AdListBean.AdSourceBean adSource, String place, String showPlace) {
        return appendAction("show", String.valueOf(elapsedTime()))
                .setEventAndAction(ACTION_IMPRESSION, ACTION_CODE_30)
                .putAdSource(adSource, place)
                .putShowPlace(showPlace);
    }

    /**
     * 标记广告展示失败
     *
     * @param adSource    广告来源
     * @param place       广告位置
     * @param showPlace   广告显示位置
     * @param errorCode   错误码
     * @param errorDetail 错误详情
     */
    public AdReportBuilder2 showFailWithError(AdsInfo.AdListBean.AdSourceBean adSource, String place, String showPlace, String errorCode, String errorDetail) {
        // errorCode goes to both ad_error_code and code and errorDetail to error, then
        // markShowFail appends showFail with action code 32.
        return putErrorInfo(null, errorCode, errorDetail)
                .putAdSource(adSource, place)
                .putShowPlace(showPlace)
                .markShowFail();
    }

    /**
     * 标记广告展示成功
     *
     * @param adSource 广告来源
     * @param place    广告位置
     * @param showPlace  广告显示位置
     */
    public AdReportBuilder2 markShowSuccessDetailed(AdsInfo.AdListBean.AdSourceBean adSource, String place, String showPlace) {
        // Records the same step and fields as markShowSuccess.
        return appendAction("showSuccess", String.valueOf(elapsedTime()))
                .setEventAndAction(ACTION_IMPRESSION, ACTION_CODE_31)
                .putAdSource(adSource, place)
                .putShowPlace(showPlace);
    }

    /**
     * 追加操作事件到事件路径中
     *
     * @param actionName  操作名称
     * @param currentTime 当前耗时
     */
    public AdReportBuilder2 appendAction(String actionName, String currentTime) {
        // The separator is added only between steps, so load followed by loadSuccess gives
        // "load->loadSuccess".
        if (actionPath.length() > 0) {
            actionPath.append("->");
        }
        actionPath.append(actionName);
        // Each step name is also a field holding its elapsed milliseconds. Example: start() at
        // 1000 ms, load at 1300 and loadSuccess at 1800 give load=300 and loadSuccess=500.
        put(actionName, currentTime);
        // Resetting here is what makes the next step's time relative to this one rather than to
        // start().
        resetStartTime();
        return this;
    }

    /**
     * 启动广告上报
     */
    public AdReportBuilder2 start() {
        // Must be called before any step; build() on an unstarted builder clears it and returns
        // without summary fields. Clearing, a new actionPath and a zeroed loadCount let one instance
        // be reused for the next report.
        clear();
        actionPath = new StringBuffer();
        loadCount = 0;
        setName("client_ad");
        // The first step's elapsed time is measured from here.
        startTime = ServerTimeUtils.currentTimeMillis();
        setStarted(true);
        submit();
        putSystemInfo();
        return this;
    }

    /**
     * 构建一个ReportSender对象
     *
     * @return ReportSender对象
     */
    public ReportSender build() {
        // An empty or unstarted builder gets no summary fields. An unstarted one is also cleared,
        // so fields put before start() are dropped.
        if (isEmpty() || !isStarted()) {
            if (!isStarted()) {
                clear();
                LogUtils.w("AdBuilder is not started");
            }
            return ReportManager.getInstance().resolveProxy(this);
        }
        // 添加动作路径
        if (actionPath != null && !TextUtils.isEmpty(actionPath.toString())) {
            put("actionPath", actionPath.toString());
        }

        // 添加加载状态
        if (containsKey("loadSuccess")) {
            put("loadStatus", String.valueOf(1));
        } else if (containsKey("load")) {
            put("loadStatus", String.valueOf(0));
        }

        // 添加展示状态
        if (containsKey("showSuccess")) {
            put("showStatus", String.valueOf(1));
        } else if (containsKey("show")) {
            put("showStatus", String.valueOf(0));
        }

        // 添加前台状态
        if (AppSettings.getInstance().isOldUser()) {
            put("foreground", String.valueOf(1));
            Context ctx = ActivityStack.getInstance().getCurrentContext();
            if (ctx != null) {
                put("topActivity", ctx.getClass().getSimpleName());
            } else {
                put("topActivity", "empty");
            }
        } else {
            put("foreground", String.valueOf(0));
            put("topActivity", "empty");
        }

        // 添加加载结果数量
        put("loadResultNum", String.valueOf(loadCount));
        // 添加连接信息
        putConnectInfo(ConnectManager.getInstance().isVpnPrepared(),
                LineManager.getInstance().getSelectedName());
        // By this point loadResultNum and the connection fields are also set: isConnect from
        // ConnectManager.isVpnPrepared and selectRegion from LineManager's selected name.
        return ReportManager.getInstance().resolveProxy(this);
    }

    /**
     * 标记展示广告
     *
     * @param showPlace 广告显示位置
     */
    public AdReportBuilder2 recordShow(String showPlace) {
        // Records a show step with showPlace only, without ad-source or place fields.
        return appendAction("show", String.valueOf(elapsedTime()))
                .setEventAndAction(ACTION_IMPRESSION, ACTION_CODE_30)
                .putShowPlace(showPlace);
    }

    /**
     * 标记广告展示失败
     *
     * @param adSource    广告来源
     * @param place       广告位置
     * @param showPlace   广告显示位置
     * @param errorCode   错误码
     * @param errorDetail 错误详情
     */
    public AdReportBuilder2 recordShowError(AdsInfo.AdListBean.AdSourceBean adSource, String place, String showPlace, String errorCode, String errorDetail) {
        // Puts the error fields and ad source first, then appends showFail through the same tail
        // that failShow uses.
        return putErrorInfo(null, errorCode, errorDetail)
                .putAdSource(adSource, place)
                .recordShowFailWithPlace(showPlace);
    }

    /**
     * Every appendAction calls this, after the step's time has been written.
     */
    private void resetStartTime() {
        startTime = ServerTimeUtils.currentTimeMillis();
    }

}
