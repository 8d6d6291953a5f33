// Stand-in for the Google Mobile Ads SDK InterstitialAd (see MobileAds).
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAdBase;
import com.google.android.gms.ads.MobileAds;

public class InterstitialAd extends FullScreenAdBase {
    InterstitialAd(String adUnitId) {
        super(adUnitId);
    }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        MobileAds.load(adUnitId, () -> new InterstitialAd(adUnitId), callback);
    }

    /**
     * The SDK opens the ad over the activity; here nothing is displayed.
     */
    public void show(Activity activity) {
        present(activity, null);
    }
}
