// Stand-in for the TopOn ATRewardVideoAd (see core.api.ATSDK). The reward comes only when a test
// closes the ad as watched to the end.
package com.anythink.rewardvideo.api;

import android.content.Context;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATFullScreenAd;
import com.anythink.core.api.AdError;

import java.util.Map;

public class ATRewardVideoAd extends ATFullScreenAd {
    private ATRewardVideoListener listener;
    private ATAdInfo showing;

    public ATRewardVideoAd(Context context, String placementId) {
        super(placementId);
    }

    public void setAdListener(ATRewardVideoListener listener) {
        this.listener = listener;
    }

    public void setLocalExtra(Map<String, Object> extra) {
        localExtra = extra;
    }

    @Override
    protected void onLoaded() {
        if (listener != null) listener.onRewardedVideoAdLoaded();
    }

    @Override
    protected void onLoadFail(AdError error) {
        if (listener != null) listener.onRewardedVideoAdFailed(error);
    }

    @Override
    protected void onShow(ATAdInfo info) {
        showing = info;
        if (listener != null) listener.onRewardedVideoAdPlayStart(info);
    }

    @Override
    public void close(boolean watchedToEnd) {
        if (listener == null) return;
        if (watchedToEnd) {
            listener.onRewardedVideoAdPlayEnd(showing);
            listener.onReward(showing);
        }
        listener.onRewardedVideoAdClosed(showing);
    }
}
