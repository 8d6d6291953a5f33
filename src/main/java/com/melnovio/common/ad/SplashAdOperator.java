/*
 * Builds splash-placement loaders from ad sources and marks the place as active-load, so
 * AdOperator.checkLoad waits for a context before building any.
 */
package com.melnovio.common.ad;

import android.app.Activity;
import android.content.Context;

import com.tordevio.core.log.LogUtils;
import com.melnovio.common.BaseApp;
import com.melnovio.common.ad.admob.AdMobFullScreenAd;
import com.melnovio.common.ad.admob.AdmobNativeAd;
import com.melnovio.common.ad.admob.AdmobSplashAd;
import com.melnovio.common.ad.entity.AdsInfo;
import com.melnovio.common.ad.fb.FbInterstitialAd;
import com.melnovio.common.ad.pgn.PgnInterstitialAd;
import com.melnovio.common.ad.topon.TopOnInterstitialAd;

public class SplashAdOperator extends AdOperator {


    @Override
    protected AdLoader2 createAd(Context context, AdsInfo.AdListBean.AdSourceBean source) {
        LogUtils.i("[AdOperator] ~" + getPlace() + " new ad type is " + source.getType());

        // Network type is tested before ad format. A pangle source without a Pangle id set falls
        // through to the format checks below, and pangle or topon sources that are not
        // interstitial yield null.
        if ("facebook".equalsIgnoreCase(source.getType())) {
            return new FbInterstitialAd(context, "splash", this);
        } else if ("pangle".equalsIgnoreCase(source.getType()) && AdManager.getInstance().isPgnIdSet()) {
            if ("interstitial".equalsIgnoreCase(source.getAd_type())) {

                return new PgnInterstitialAd(context, "splash", this);
            }
        } else if ("topon".equalsIgnoreCase(source.getType())) {
            if ("interstitial".equalsIgnoreCase(source.getAd_type())) {
                return new TopOnInterstitialAd(context, "splash", this);

            }
        } else if ("native".equalsIgnoreCase(source.getAd_type())) {
            // Native loaders get the application context, not the one passed in.
            return new AdmobNativeAd(BaseApp.getAppContext2(), "splash", this);
        } else if ("open".equalsIgnoreCase(source.getAd_type())) {
            // The passed context must be an Activity here; checkLoad always supplies a non-null
            // one for this place.
            return new AdmobSplashAd((Activity) context, this);
        } else if ("interstitial".equalsIgnoreCase(source.getAd_type())) {
            return new AdMobFullScreenAd(context, "splash", this);
        }
        return null;
    }

    @Override
    protected String getPlace() {
        return "splash";
    }

    @Override
    protected boolean isActiveLoad() {
        return true;
    }
}
