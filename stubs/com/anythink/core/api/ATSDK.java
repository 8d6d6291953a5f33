// Stand-in for the TopOn (AnyThink) SDK. No ad network is reachable here: every interstitial and
// rewarded-video load fails with a "no fill" error unless a test's own call to addTestFill makes one
// available; a test ends the ad on screen with closeShownAd. The GDPR page can't load here.
package com.anythink.core.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ATSDK {
    private static final List<String> fills = new ArrayList<>();
    private static ATShownAd shown;
    private static int gdprLevel;

    public interface ATShownAd {
        void close(boolean watchedToEnd);
    }

    public static void initCustomMap(Map<String, Object> map) {
    }

    public static void setChannel(String channel) {
    }

    public static void setSubChannel(String subChannel) {
    }

    public static void init(Context context, String appId, String appKey) {
    }

    public static void showGdprAuth(Context context, ATGDPRAuthCallback callback) {
        post(callback::onPageLoadFail);
    }

    public static void setGDPRUploadDataLevel(Context context, int level) {
        gdprLevel = level;
    }

    /** Test hook: the next load of placementId (null: of any placement) is filled. */
    public static synchronized void addTestFill(String placementId) {
        fills.add(placementId == null ? "" : placementId);
    }

    /** Test hook: the user closes the ad on screen, after watching it to the end or not. */
    public static void closeShownAd(boolean watchedToEnd) {
        ATShownAd ad = shown;
        shown = null;
        if (ad != null) ad.close(watchedToEnd);
    }

    public static synchronized boolean takeFill(String placementId) {
        return fills.remove(placementId) || fills.remove("");
    }

    public static void setShown(ATShownAd ad) {
        shown = ad;
    }

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
