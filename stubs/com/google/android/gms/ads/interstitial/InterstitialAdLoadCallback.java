// Stand-in for the Google Mobile Ads SDK InterstitialAdLoadCallback (see MobileAds).
package com.google.android.gms.ads.interstitial;

public abstract class InterstitialAdLoadCallback extends com.google.android.gms.ads.AdLoadCallback<InterstitialAd> {
}
