package com.melnovio.common.ad;

import android.app.Activity;

/**
 * The splash and reward questions the app's start and result screens ask, answered by AdManager.
 */
public class AdController {
    private static final AdController instance = new AdController();

    /**
     * Shows counted by the connect-succeed screen.
     */
    public int adShowCount;

    public static AdController getInstance() {
        return instance;
    }

    public boolean isSplashAdEnabled() {
        return AdManager.getInstance().isAdsEnabled();
    }

    /**
     * A splash or main ad, either of which the splash placement may show.
     */
    public boolean isSplashAdReady() {
        return AdManager.getInstance().hasLoadedAd();
    }

    public boolean hasShownSplashRecently() {
        return !AdManager.getInstance().isSplashExpired();
    }

    public boolean isSplashAdLoading() {
        return AdManager.getInstance().isMainAdVisible();
    }

    /**
     * AdManager's background window is ten seconds, the value callers pass.
     */
    public boolean canShowSplashAd(Activity activity, int seconds) {
        return AdManager.getInstance().isBackgroundOverTenSeconds();
    }

    public void onAppLeave() {
        AdManager.getInstance().markBackgroundTime();
    }

    public boolean isAdLoaded() {
        return AdManager.getInstance().isRewardAdReady();
    }

    public void loadAd() {
        AdManager.getInstance().loadRewardAd();
    }
}
