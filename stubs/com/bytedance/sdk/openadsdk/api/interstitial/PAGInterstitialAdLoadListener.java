// Stand-in for the Pangle PAGInterstitialAdLoadListener (see api.init.PAGSdk).
package com.bytedance.sdk.openadsdk.api.interstitial;

public interface PAGInterstitialAdLoadListener {
    void onAdLoaded(PAGInterstitialAd ad);

    void onError(int code, String message);
}
