/*
 * Drives the reward_ads_main placement on top of AdOperator. createAd maps each configured source
 * to an AdMob or TopOn rewarded ad. The RewardAdController methods answer from this operator's own
 * loaders, except showing, which goes through AdManager's reward path.
 */
package com.melnovio.common.ad;

import android.content.Context;

import androidx.lifecycle.Lifecycle;

import com.tordevio.core.log.LogUtils;
import com.melnovio.common.ad.admob.AdmobRewardedAd;
import com.melnovio.common.ad.entity.AdsInfo;
import com.melnovio.common.ad.topon.TopOnRewardedAd;

public class RewardMainOperator extends AdOperator implements RewardAdController {
    @Override
    protected String getPlace() {
        return "reward_ads_main";
    }

    @Override
    protected boolean isActiveLoad() {
        return true;
    }

    /**
     * Starts the next load through AdOperator.loadNext; the ad is displayed only by
     * showWithLifecycle.
     */
    @Override
    public void showAd() {
        loadNext();
    }

    /**
     * Ready means AdOperator holds a loaded ad right now; this method does no expiry check.
     */
    @Override
    public boolean isReady() {
        return getLoadedAd() != null;
    }

    /**
     * Goes through the AdManager singleton rather than this instance and passes all four arguments
     * unchanged.
     */
    @Override
    public boolean showWithLifecycle(Lifecycle lifecycle, AdRequest2 request, boolean fallback, boolean reward) {
        return AdManager.getInstance().showRewardAdWithLifecycle(lifecycle, request, fallback, reward);
    }

    @Override
    public boolean isLoading() {
        return hasLoadingAd();
    }

    /**
     * Types are compared case-insensitively, so "ADMOB" with "Reward_Video" also matches; any
     * other pair, such as admob with native, returns null.
     */
    @Override
    protected AdLoader2 createAd(Context context, AdsInfo.AdListBean.AdSourceBean sourceBean) {
        LogUtils.i("[AdOperator] ~" + getPlace() + " new ad type is " + sourceBean.getType());

        if ("admob".equalsIgnoreCase(sourceBean.getType())) {
            if ("reward_video".equalsIgnoreCase(sourceBean.getAd_type())) {
                return new AdmobRewardedAd(context, "reward_ads_main", this);
            }
        } else if ("topon".equalsIgnoreCase(sourceBean.getType())) {
            if ("reward_video".equalsIgnoreCase(sourceBean.getAd_type())) {
                return new TopOnRewardedAd(context, "reward_ads_main", this);
            }
        }

        return null;
    }

    /**
     * Scans the inherited loaders list and returns true as soon as one AdMob or TopOn rewarded
     * loader reports that it is loading. Loaders of other classes are ignored, and an empty list
     * gives false.
     */
    public boolean hasLoadingAd() {
        for (AdLoader2 loader : loaders) {
            if (loader instanceof AdmobRewardedAd && loader.isLoading()) {
                return true;
            }
            if (loader instanceof TopOnRewardedAd && loader.isLoading()) {
                return true;
            }
        }
        return false;
    }
}
