// Stand-in for the TopOn ATInterstitial (see core.api.ATSDK).
package com.anythink.interstitial.api;

import android.content.Context;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATFullScreenAd;
import com.anythink.core.api.AdError;

/**
 * Only the load, load-fail, show and close callbacks fire here; the clicked and video callbacks
 * never do.
 */
public class ATInterstitial extends ATFullScreenAd {
    private ATInterstitialListener listener;
    private ATAdInfo showing;

    public ATInterstitial(Context context, String placementId) {
        super(placementId);
    }

    public void setAdListener(ATInterstitialListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onLoaded() {
        if (listener != null) listener.onInterstitialAdLoaded();
    }

    @Override
    protected void onLoadFail(AdError error) {
        if (listener != null) listener.onInterstitialAdLoadFail(error);
    }

    @Override
    protected void onShow(ATAdInfo info) {
        showing = info;
        if (listener != null) listener.onInterstitialAdShow(info);
    }

    @Override
    public void close(boolean watchedToEnd) {
        if (listener != null) listener.onInterstitialAdClose(showing);
    }
}
