// Stand-in for the Pangle PAGInterstitialAd (see api.init.PAGSdk).
package com.bytedance.sdk.openadsdk.api.interstitial;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.api.init.PAGSdk;

public class PAGInterstitialAd {
    private PAGInterstitialAdInteractionListener listener;

    public static void loadAd(String slotId, PAGInterstitialRequest request, PAGInterstitialAdLoadListener listener) {
        boolean filled = PAGSdk.takeFill(slotId);
        PAGSdk.post(() -> {
            if (filled) listener.onAdLoaded(new PAGInterstitialAd());
            else listener.onError(20001, "no fill");
        });
    }

    public void setAdInteractionListener(PAGInterstitialAdInteractionListener listener) {
        this.listener = listener;
    }

    /**
     * This shows nothing, unlike Pangle: it only records this ad for closeShownAd and calls
     * onAdShowed at once.
     */
    public void show(Activity activity) {
        PAGSdk.shown = this;
        if (listener != null) listener.onAdShowed();
    }

    public void dismiss() {
        if (listener != null) listener.onAdDismissed();
    }
}
