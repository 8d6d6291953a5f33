/*
 * Operator for the main placement. `createAd` maps a source type and ad type, compared without
 * regard to case, to a Facebook, AdMob native, AdMob interstitial, Pangle or TopOn loader tied to
 * the main placement. It returns null for any other combination. It reports itself as actively
 * loading.
 */
package com.melnovio.common.ad;

import android.content.Context;

import com.tordevio.core.log.LogUtils;
import com.melnovio.common.BaseApp;
import com.melnovio.common.ad.admob.AdMobFullScreenAd;
import com.melnovio.common.ad.admob.AdmobNativeAd;
import com.melnovio.common.ad.entity.AdsInfo;
import com.melnovio.common.ad.fb.FbInterstitialAd;
import com.melnovio.common.ad.pgn.PgnInterstitialAd;
import com.melnovio.common.ad.topon.TopOnInterstitialAd;

public class MainAdOperator extends AdOperator {

    @Override
    protected boolean isActiveLoad() {
        return true;
    }

    @Override
    protected AdLoader2 createAd(Context context, AdsInfo.AdListBean.AdSourceBean bean) {
        LogUtils.i("[AdOperator] ~" + getPlace() + " new ad type is " + bean.getType());
        // Facebook sources get an interstitial whatever their ad type.
        if (AdConstants.FACEBOOK_SOURCE.equalsIgnoreCase(bean.getType())) {
            return new FbInterstitialAd(context, AdConstants.MAIN_PLACEMENT, this);
        } else if (AdConstants.ADMOB_SOURCE.equalsIgnoreCase(bean.getType())) {
            if (AdConstants.NATIVE_TYPE.equalsIgnoreCase(bean.getAd_type())) {
                // Native loaders get the application context, and interstitials get the context
                // passed in.
                return new AdmobNativeAd(BaseApp.getAppContext2(), AdConstants.MAIN_PLACEMENT, this);
            } else if (AdConstants.INTERSTITIAL_TYPE.equalsIgnoreCase(bean.getAd_type())) {
                return new AdMobFullScreenAd(context, AdConstants.MAIN_PLACEMENT, this);
            }
        } else if (AdConstants.PANGLE_SOURCE.equalsIgnoreCase(bean.getType())
                && AdManager.getInstance().isPgnIdSet()) {
            if (AdConstants.INTERSTITIAL_TYPE.equalsIgnoreCase(bean.getAd_type())) {
                return new PgnInterstitialAd(context, AdConstants.MAIN_PLACEMENT, this);
            }
        } else if (AdConstants.TOPON_SOURCE.equalsIgnoreCase(bean.getType())) {
            if (AdConstants.INTERSTITIAL_TYPE.equalsIgnoreCase(bean.getAd_type())) {
                return new TopOnInterstitialAd(context, AdConstants.MAIN_PLACEMENT, this);
            }
        }
        return null;
    }

    @Override
    protected String getPlace() {
        return AdConstants.MAIN_PLACEMENT;
    }
}
