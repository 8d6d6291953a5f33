/*
 * Static helpers that report ad load, show and failure events to two sinks, the `ReportManager`
 * event tracker and a per-unit store counter chosen by the source's unit id. Each method pulls the
 * ad source and place from an `AdSourceTask`, forwards the event details, and for the counter
 * builds a record through chained calls that end in `build().send()` or, in two methods, in a
 * `load` or `recordShowAt` call.
 */
package com.melnovio.common.ad;

import com.melnovio.common.ad.entity.AdsInfo;
import com.melnovio.common.firebase.FirebaseTracker;
import com.melnovio.common.report.ReportManager;

import java.util.Map;

public class AdReporter {

    /**
     * Only this method takes a source and `AdParams` directly, and it reports a rewarded event
     * with the ad id, unit id and placement from the params.
     */
    public static void reportAdLoad(
        AdsInfo.AdListBean.AdSourceBean source,
        AdParams params, String event) {

        ReportManager.getInstance().getEventTracker().reportRewarded(
            source,
            params.getAdId(),
            params.getUnitId(),
            params.getPlacement(),
            event
        );
    }

    public static void reportLoadSuccess(AdSourceTask task, String adapter) {
        ReportManager.getInstance().getEventTracker().reportLoadSuccess(task.getAdSource(), task.getPlace(), adapter);
        ReportManager.getInstance().getStoreCounter(task.getAdSource().getUnit_id())
                .recordLoadSuccess()
                .setAdapter(adapter)
                .build()
                .send();
    }

    /**
     * Converts an exception into a load failure with code "0" and the message
     * "SimpleName@message". For example, a timeout exception with message "t" becomes
     * "TimeoutException@t"; a null message gives "...@null".
     */
    public static void reportAdException(AdSourceTask task, String event, Throwable throwable) {
        String code = String.valueOf(0);
        String message = throwable.getClass().getSimpleName() + "@" + throwable.getMessage();
        String place = task.getPlace();

        ReportManager.getInstance().getEventTracker().reportLoadFailWithExtras(task.getAdSource(), place, event, code, message, null);

        ReportManager.getInstance().getStoreCounter(task.getAdSource().getUnit_id())
                .recordLoadFail(event, code, message)
                .addMapParams(null)
                .build()
                .send();
    }

    public static void reportShowSuccess(AdSourceTask task, String event, String detail) {
        String place = task.getPlace();
        AdsInfo.AdListBean.AdSourceBean adSource = task.getAdSource();
        // Show success also sets a Firebase user property keyed by the source's ad type, with the
        // adapter event and the detail.
        FirebaseTracker.getAnalyticsTracker().setUserProperty(adSource == null ? "" : adSource.getAd_type(), event, detail);
        ReportManager.getInstance().getEventTracker().reportShowSuccess(task.getAdSource(), place, detail);

        ReportManager.getInstance().getStoreCounter(task.getAdSource().getUnit_id())
                .recordShowSuccess()
                .setAdapter(event)
                .build()
                .send();
    }

    public static void reportLoadFail(AdSourceTask task, String event, String code, String message, Map<String, String> extras) {
        String place = task.getPlace();

        ReportManager.getInstance().getEventTracker().reportLoadFailWithExtras(task.getAdSource(), place, event, code, message, extras);

        ReportManager.getInstance().getStoreCounter(task.getAdSource().getUnit_id())
                .recordLoadFail(event, String.valueOf(code), message)
                .addMapParams(extras)
                .build()
                .send();
    }

    public static void reportShowFail(AdSourceTask task, String event, String code, String message, String extra) {
        String place = task.getPlace();
        ReportManager.getInstance().getEventTracker().reportShowError(task.getAdSource(), place, code, message, extra);

        ReportManager.getInstance().getStoreCounter(task.getAdSource().getUnit_id())
                .addErrorInfo(null, message, extra)
                .setAdapter(event)
                .recordShowFail()
                .build()
                .send();
    }

    /**
     * `start()` is called on the counter before `load` records the request.
     */
    public static void reportLoad(AdSourceTask task) {
        ReportManager.getInstance().getEventTracker().reportLoad(task.getAdSource(), task.getPlace());
        ReportManager.getInstance().getStoreCounter(task.getAdSource().getUnit_id())
                .start()
                .load(task.getAdSource(), task.getPlace());
    }

    /**
     * Sends a generic event through the tracker's `reportNothing` and records it on the counter
     * against the source and place.
     */
    public static void reportAdEvent(AdSourceTask task, String event) {
        ReportManager.getInstance().getEventTracker().reportNothing(task.getAdSource(), task.getPlace(), event);
        ReportManager.getInstance().getStoreCounter(task.getAdSource().getUnit_id())
                .recordShowAt(task.getAdSource(), task.getPlace(), event);
    }
}
