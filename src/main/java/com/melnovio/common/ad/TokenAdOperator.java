/*
 * Extends AdLoadScheduler with token bookkeeping and two load entry points. Tokens are written
 * into the request's bundle and also kept in a field. loadInterstitial and loadReward each pass a
 * controller, the request, a load time and a type code to scheduleLoad. Interstitials use the
 * nested adapter over AdManager's main ad, while rewards use AdManager's reward controller.
 */
package com.melnovio.common.ad;

import androidx.lifecycle.Lifecycle;

import com.melnovio.common.app.AppSettings;

public class TokenAdOperator extends AdLoadScheduler {
    public static final String INTER_TOKEN = "inter_token";
    public static final String INIT_TOKEN = "init_token";
    /**
     * Type codes passed to scheduleLoad to tell the two kinds of load apart.
     */
    public static final int TYPE_INTERSTITIAL = 0x12;
    public static final int TYPE_REWARD = 0x13;

    /**
     * Holds the last token set by either save method or by setToken.
     */
    private String token;

    public void saveInterToken(AdRequest2 request, String token) {
        request.getOrCreateBundle().putString(INTER_TOKEN, token);
        setToken(token);
    }

    /**
     * Stores the same token under both init_token and region_token, then keeps it as the current
     * token.
     */
    public void saveInitToken(AdRequest2 request, String token) {
        request.getOrCreateBundle().putString(INIT_TOKEN, token);
        request.getOrCreateBundle().putString("region_token", token);
        setToken(token);
    }

    public void loadInterstitial(AdHost owner, String place, AdRequest2 request) {
        // A reward_ad_load_time of 0 counts as unset and becomes 6; the same setting also drives
        // interstitial loads.
        int loadTime = AppSettings.getInstance().getAppInfo().reward_ad_load_time;
        if (loadTime == 0) {
            loadTime = 6;
        }

        scheduleLoad(owner, place, new InterstitialAdapter(), request, loadTime, TYPE_INTERSTITIAL);
    }

    public void loadReward(AdHost host, String place, AdRequest2 request) {
        int loadTime = AppSettings.getInstance().getAppInfo().reward_ad_load_time;
        if (loadTime == 0) {
            loadTime = 6;
        }

        scheduleLoad(host, place, AdManager.getInstance().getRewardAd(), request, loadTime, TYPE_REWARD);
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    /**
     * Presents AdManager's main-ad calls as a RewardAdController so that interstitials can share
     * scheduleLoad; the fallback flag is not passed on when showing.
     */
    private static class InterstitialAdapter implements RewardAdController {
        @Override
        public void showAd() {
            AdManager.getInstance().loadMainAd();
        }

        @Override
        public boolean isReady() {
            return AdManager.getInstance().hasLoadedAd();
        }

        @Override
        public boolean showWithLifecycle(Lifecycle lifecycle, AdRequest2 request, boolean fallback, boolean reward) {
            return AdManager.getInstance().showMainAdIfResumed(lifecycle, request, reward);
        }

        @Override
        public boolean isLoading() {
            return AdManager.getInstance().isMainAdVisible();
        }
    }
}
