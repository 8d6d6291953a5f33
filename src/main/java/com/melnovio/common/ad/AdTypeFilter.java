/*
 * Static predicates that classify an ad source by its ad type with exact, case-sensitive string
 * comparison, and a null source always gives false.
 */
package com.melnovio.common.ad;

import com.melnovio.common.ad.entity.AdsInfo;

public final class AdTypeFilter {
    
    public static boolean isInterstitial(
            AdsInfo.AdListBean.AdSourceBean item
    ) {
        if (item == null) {
            return false;
        }
        return "interstitial".equals(item.getAd_type());
    }
    
    
    /**
     * Both reward kinds count as reward video: "reward_video" and "reward_Interstitial" each give
     * true.
     */
    public static boolean isRewardVideo(
            AdsInfo.AdListBean.AdSourceBean item
    ) {
        if (item == null) {
            return false;
        }
        return "reward_video".equals(item.getAd_type()) ||
                "reward_Interstitial".equals(item.getAd_type());
    }
    
    
    public static boolean isNative(
            AdsInfo.AdListBean.AdSourceBean item
    ) {
        if (item == null) {
            return false;
        }
        return "native".equals(item.getAd_type());
    }
}
