/*
 * Holds the two static source tests used by AdLoader2's matchers, both built on AdTypeFilter
 * checks.
 */
package com.melnovio.common.ad;

import com.melnovio.common.ad.entity.AdsInfo;

public final class AdSourceFilter {

    public static boolean isAdSourceValid(AdsInfo.AdListBean.AdSourceBean adSourceBean) {
        return AdTypeFilter.isRewardVideo(adSourceBean) || AdTypeFilter.isInterstitial(adSourceBean);
    }

    /**
     * Returns true for every source that is not native, whatever its other type.
     */
    public static boolean isAdSourceInvalid(AdsInfo.AdListBean.AdSourceBean adSourceBean) {
        return !AdTypeFilter.isNative(adSourceBean);
    }
}
