// Stand-in for the Pangle PAGInterstitialAdInteractionListener (see api.init.PAGSdk).
package com.bytedance.sdk.openadsdk.api.interstitial;

public interface PAGInterstitialAdInteractionListener {
    void onAdShowed();

    void onAdClicked();

    void onAdDismissed();
}
