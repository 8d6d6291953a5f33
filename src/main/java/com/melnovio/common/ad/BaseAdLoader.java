/*
 * Extends AdSourceTask with a load entry point that never throws, a load-start timestamp for a
 * deadline check, and reporting helpers that forward to AdReporter and Firebase. It keeps its
 * owning AdOperator so a subclass can call loadNextAd to move the chain on to the next source.
 * recordUnitState lets a subclass mark its unit so that loadNext retries it first.
 */
package com.melnovio.common.ad;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melnovio.common.ad.entity.AdsInfo;
import com.melnovio.common.firebase.FirebaseTracker;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public abstract class BaseAdLoader extends AdSourceTask {

    private final AdOperator operator;
    private long loadStartTime = 0;

    protected BaseAdLoader(@NonNull AdOperator operator, String place) {
        super(place);
        this.operator = operator;
    }

    private void reportFirebase(@Nullable String eventName) {
        if (!TextUtils.isEmpty(eventName)) {
            FirebaseTracker.getInstance().logEvent(eventName);
        }

    }

    /**
     * Does nothing until onLoadStart has set a start time. Past the deadline it calls
     * loadAdInternal again, for example 3,000,001 ms after the start with the default limit. The
     * start time is not reset, so each later call also reloads.
     */
    public void checkTimeout(long now) {
        if (loadStartTime <= 0) {
            return;
        }
        if (now - loadStartTime > getTimeoutMillis()) {
            try {
                loadAdInternal();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void loadAd() {
        try {
            doLoad();
        } catch (Throwable e) {
            e.printStackTrace();
            try {
                onLoadException(e);
            } catch (Throwable ex) {
            }
        }
    }

    /**
     * 载入广告
     *
     * @throws Throwable 异常时抛出的异常
     */
    protected abstract void loadAdInternal() throws Throwable;

    /**
     * 执行广告载入
     *
     * @throws Throwable 异常时抛出的异常
     */
    protected void doLoad() throws Throwable {
    }

    /**
     * 上报广告加载结果
     */
    protected final void reportAdResult(AdsInfo.AdListBean.AdSourceBean sourceBean, String sourceName, String place, AdParams adParams) {
        AdReporter.reportAdLoad(sourceBean, adParams, place);

    }

    /**
     * reportStatus receives place as its code, so the Firebase event name becomes prefix_place.
     */
    protected final void reportEvent(String eventType, String place, String eventName, Map<String, String> paramMap) {
        reportStatus(eventName, place);
        AdReporter.reportLoadFail(this, eventType, place, eventName, paramMap);
    }

    protected final void reportSwitch(String patentId, String path) {
        AdReporter.reportShowSuccess(this, patentId, path);
    }

    protected final void reportException(String placeName, Throwable throwable) {
        AdReporter.reportAdException(this, placeName, throwable);
    }

    protected final void reportSimple(String simple) {
        AdReporter.reportAdEvent(this, simple);
    }

    protected final void reportStatusWithCode(String status, int i) {
        reportStatus(status, String.valueOf(i));
    }

    /**
     * Logs prefix_code; for example, prefix P with code 3 from reportStatusWithCode gives P_3. The
     * status argument is not part of the name, and an empty prefix sends nothing.
     */
    protected final void reportStatus(String status, String code) {
        String loadKey = getUnitPrefix();
        if (TextUtils.isEmpty(loadKey)) {
            return;
        }
        reportFirebase(loadKey + "_" + code);
    }

    protected void onLoadException(Throwable e) {
    }

    protected final void onLoadStart(String id) {
        // Sets the start time that checkTimeout measures from.
        loadStartTime = System.currentTimeMillis();
        reportFailEvent();
        AdReporter.reportLoadSuccess(this, id);
    }

    protected final void onLoadSuccess() {
        reportLoadEvent();
        AdReporter.reportLoad(this);
    }

    protected final String getLoadKey() {
        return isDestroyed() ? "Ads_splash_load" : "Ads_main_load";
    }

    /**
     * 获取加载事件名
     *
     * @return 事件名
     */
    protected abstract String getLoadEventName();

    /**
     * 获取加载的前缀
     *
     * @return 前缀，为空时不上报
     */
    protected abstract String getUnitPrefix();

    protected final String getFailKey() {
        return isDestroyed() ? "Ads_splash_load_fail" : "Ads_main_load_fail";
    }

    protected abstract String getFailEventName();

    protected final String getSuccessKey() {
        return isDestroyed() ? "Ads_splash_load_success" : "Ads_main_load_success";
    }

    /**
     * 通知加载下一个
     */
    protected final void loadNextAd() {
        operator.loadNext();
    }

    protected void recordUnitState() {
        // Stores this loader's unit id as the place's remembered unit, which AdOperator.loadNext
        // resumes first; a source must already be set.
        AdManager.getInstance().markSplashLoaded(getPlace(), getAdSource2().getUnit_id());
    }

    /**
     * 加载的超时时长
     */
    protected long getTimeoutMillis() {
        // Default deadline of 50 minutes, which is 3,000,000 ms.
        return TimeUnit.MINUTES.toMillis(50);
    }

    protected final void reportFailEvent() {
        reportFirebase(getFailEventName());
    }

    protected final void reportLoadEvent() {
        reportFirebase(getLoadEventName());
    }

}
