/*
 * Serves the today_gift placement. createAd builds AdMob rewarded or TopOn hybrid rewarded ads
 * from the source config. The RewardAdController methods, however, ask AdManager's today-gift
 * state instead of this operator's loaders, and each successful show is reported as a
 * giftPopupGetItSuccess event.
 */
package com.melnovio.common.ad;

import android.content.Context;

import androidx.lifecycle.Lifecycle;

import com.tordevio.core.log.LogUtils;
import com.melnovio.common.ad.admob.AdmobRewardedAd;
import com.melnovio.common.ad.admob.AdmobRewardedAd2;
import com.melnovio.common.ad.entity.AdsInfo;
import com.melnovio.common.ad.topon.TopOnHybridRewardedAd;
import com.melnovio.common.report.ReportManager;

public class TodayGiftOperator  extends AdOperator implements RewardAdController {
    @Override
    protected String getPlace() {
        return "today_gift";
    }

    @Override
    protected boolean isActiveLoad() {
        return true;
    }

    /**
     * Loading goes through AdManager.loadTodayGiftAd, not AdOperator.loadNext.
     */
    @Override
    public void showAd() {
        AdManager.getInstance().loadTodayGiftAd();
    }

    @Override
    public boolean isReady() {
        return AdManager.getInstance().isTodayGiftReady();
    }

    /**
     * The event is sent only when AdManager reports that the show succeeded; on false nothing is
     * reported and false is returned.
     */
    @Override
    public boolean showWithLifecycle(Lifecycle lifecycle, AdRequest2 request, boolean fallback, boolean reward) {
        if(AdManager.getInstance().showTodayGiftAd(lifecycle, request, fallback, reward)){

            ReportManager.getInstance().getRacingBuilder().start().setEvent("giftPopupGetItSuccess").build().send();
            return true;
        }

        return false;
    }

    @Override
    public boolean isLoading() {
        return AdManager.getInstance().isTodayGiftLoading();
    }

    /**
     * Uses the same case-insensitive matching as the main reward operator, but topon reward
     * sources get the hybrid class. A pair that does not match returns null.
     */
    @Override
    protected AdLoader2 createAd(Context context, AdsInfo.AdListBean.AdSourceBean sourceBean) {
        LogUtils.i("[AdOperator] ~" + getPlace() + " new ad type is " + sourceBean.getType());

        if ("admob".equalsIgnoreCase(sourceBean.getType())) {
            if ("reward_video".equalsIgnoreCase(sourceBean.getAd_type())) {

                return new AdmobRewardedAd(context, "today_gift", this);
            }
        } else if ("topon".equalsIgnoreCase(sourceBean.getType())) {
            if ("reward_video".equalsIgnoreCase(sourceBean.getAd_type())) {
                return new TopOnHybridRewardedAd(context, "today_gift", this);
            }
        }

        return null;
    }

    /**
     * Returns true at the first AdmobRewardedAd2, AdmobRewardedAd or TopOnHybridRewardedAd loader
     * that is loading; loaders of other classes are skipped, and an empty list gives false.
     */
    public boolean hasLoadingAd() {
        for (AdLoader2 loader : loaders) {
            if (loader instanceof AdmobRewardedAd2 && loader.isLoading()) {
                return true;
            }
            if (loader instanceof AdmobRewardedAd && loader.isLoading()) {
                return true;
            }
            if (loader instanceof TopOnHybridRewardedAd && loader.isLoading()) {
                return true;
            }
        }
        return false;
    }

}
