// Part of the Google Mobile Ads SDK stand-in (see MobileAds): what the full-screen ads share. show puts
// the ad on screen; a test's MobileAds.closeShownAd takes it off.
package com.google.android.gms.ads;

import android.app.Activity;

public abstract class FullScreenAdBase {
    protected final String adUnitId;
    protected FullScreenContentCallback callback;
    private OnUserEarnedRewardListener rewardListener;

    protected FullScreenAdBase(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public ResponseInfo getResponseInfo() {
        return new ResponseInfo("com.google.ads.mediation.admob.AdMobAdapter");
    }

    protected void present(Activity activity, OnUserEarnedRewardListener listener) {
        rewardListener = listener;
        MobileAds.shown = this;
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
            callback.onAdImpression();
        }
    }

    void close(boolean watchedToEnd) {
        if (watchedToEnd && rewardListener != null) {
            // The SDK passes the reward set up for the ad unit; this stub always gives amount 1 of
            // type "reward".
            rewardListener.onUserEarnedReward(new com.google.android.gms.ads.rewarded.RewardItem() {
                public int getAmount() {
                    return 1;
                }

                public String getType() {
                    return "reward";
                }
            });
        }
        if (callback != null) callback.onAdDismissedFullScreenContent();
    }
}
