/*
 * Defines one ad unit that can be loaded, shown, released and expired, and that is also a
 * Runnable, plus shared predicates for picking ad sources from the config.
 */
package com.melnovio.common.ad;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.melnovio.common.ad.entity.AdsInfo;

public interface AdLoader2 extends Runnable {
    /**
     * FIRST_MATCHER accepts reward-video sources and SECOND_MATCHER accepts interstitial sources,
     * both decided by AdTypeFilter.
     */
    AdSourceMatcher FIRST_MATCHER = AdTypeFilter::isRewardVideo;
    AdSourceMatcher SECOND_MATCHER = AdTypeFilter::isInterstitial;

    /**
     * VALID_SOURCE_MATCHER accepts a source that is either reward video or interstitial, while
     * INVALID_SOURCE_MATCHER accepts any source that AdTypeFilter does not class as native.
     */
    AdSourceMatcher VALID_SOURCE_MATCHER = AdSourceFilter::isAdSourceValid;
    AdSourceMatcher INVALID_SOURCE_MATCHER = AdSourceFilter::isAdSourceInvalid;

    interface AdSourceMatcher {
        boolean matches(AdsInfo.AdListBean.AdSourceBean adSourceBean);
    }

    boolean show(String str, @NonNull AdRequestInfo adRequestInfo);

    void showInto(AdsInfo.AdListBean.AdSourceBean adSourceBean, FrameLayout frameLayout);

    boolean isLoaded();

    boolean isLoading();

    void loadAd();

    void prepare(Context context);

    boolean isExpired();

    void setSilenced(boolean z);

    AdsInfo.AdListBean.AdSourceBean getAdSource();

    void release();

    void close();

    boolean isCacheable();

    boolean isDestroyed();
}
