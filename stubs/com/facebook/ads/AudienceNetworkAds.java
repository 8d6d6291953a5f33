// Stand-in for the Facebook Audience Network SDK. No ad network is reachable here: every interstitial
// load fails with "No Fill" unless a test's own call to addTestFill makes one available; a test closes
// the ad on screen with closeShownAd.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class AudienceNetworkAds {
    private static final List<String> fills = new ArrayList<>();
    static InterstitialAd shown;

    public static void initialize(Context context) {
    }

    /** Test hook: the next load of placementId (null: of any placement) is filled. */
    public static synchronized void addTestFill(String placementId) {
        fills.add(placementId == null ? "" : placementId);
    }

    /** Test hook: the user closes the interstitial on screen. */
    public static void closeShownAd() {
        InterstitialAd ad = shown;
        shown = null;
        if (ad != null && ad.listener != null) ad.listener.onInterstitialDismissed(ad);
    }

    static synchronized boolean takeFill(String placementId) {
        return fills.remove(placementId) || fills.remove("");
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
