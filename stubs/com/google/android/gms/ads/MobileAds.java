// Stand-in for the Google Mobile Ads SDK (AdMob) MobileAds. No ad network is reachable here: every load
// fails with "no fill" unless a test's own call to addTestFill makes one ad available.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;
import java.util.List;

public class MobileAds {
    private static final List<String> fills = new ArrayList<>();
    private static final List<String> requests = new ArrayList<>();
    static FullScreenAdBase shown;

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        post(() -> listener.onInitializationComplete(new InitializationStatus() {
        }));
    }

    /** Test hook: the next load of adUnitId (null: of any unit) is filled. */
    public static synchronized void addTestFill(String adUnitId) {
        fills.add(adUnitId == null ? "" : adUnitId);
    }

    /** Test hook: the ad units loads were asked for so far, oldest first. */
    public static synchronized List<String> loadRequests() {
        return new ArrayList<>(requests);
    }

    /** Test hook: whether a full-screen ad is on screen. */
    public static boolean isAdShown() {
        return shown != null;
    }

    /** Test hook: the user closes the full-screen ad on screen, after watching it to the end or not. */
    public static void closeShownAd(boolean watchedToEnd) {
        FullScreenAdBase ad = shown;
        shown = null;
        if (ad != null) ad.close(watchedToEnd);
    }

    /** Test hook: the user taps the full-screen ad on screen. */
    public static void clickShownAd() {
        if (shown != null && shown.callback != null) shown.callback.onAdClicked();
    }

    static synchronized boolean takeFill(String adUnitId) {
        if (fills.remove(adUnitId)) return true;
        return fills.remove("");
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Loads one ad for the unit: onLoaded gets it when a test filled one, onFailed gets "no fill" otherwise. */
    public static <T> void load(String adUnitId, java.util.function.Supplier<T> ad, AdLoadCallback<T> callback) {
        synchronized (MobileAds.class) {
            requests.add(adUnitId);
        }
        boolean filled = takeFill(adUnitId);
        post(() -> {
            if (filled) callback.onAdLoaded(ad.get());
            else callback.onAdFailedToLoad(LoadAdError.noFill());
        });
    }
}
