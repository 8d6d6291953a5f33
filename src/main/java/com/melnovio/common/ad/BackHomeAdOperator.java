/*
 * Operator for the back-home placement. `createAd` turns one configured source into a loader by
 * checking the source type and then the ad type, with both checks ignoring case. It returns null
 * when no loader fits. Every loader it builds is tied to the back-home placement, with this
 * operator as the third argument.
 */
package com.melnovio.common.ad;

import android.content.Context;

import com.tordevio.core.log.LogUtils;
import com.melnovio.common.ad.admob.AdMobFullScreenAd;
import com.melnovio.common.ad.entity.AdsInfo;
import com.melnovio.common.ad.fb.FbInterstitialAd;
import com.melnovio.common.ad.pgn.PgnInterstitialAd;
import com.melnovio.common.ad.topon.TopOnInterstitialAd;

public class BackHomeAdOperator extends AdOperator {

    @Override
    protected boolean isActiveLoad() {
        // Returns true, overriding the base class.
        return true;
    }

    @Override
    protected AdLoader2 createAd(Context context, AdsInfo.AdListBean.AdSourceBean bean) {
        LogUtils.i("[AdOperator] ~" + getPlace() + " new ad type is " + bean.getType());
        // Facebook sources get an interstitial whatever their ad type.
        if (AdConstants.FACEBOOK_SOURCE.equalsIgnoreCase(bean.getType())) {
            return new FbInterstitialAd(context, AdConstants.BACK_HOME_PLACEMENT, this);
        } else if (AdConstants.PANGLE_SOURCE.equalsIgnoreCase(bean.getType())
                && AdManager.getInstance().isPgnIdSet()) {
            if (AdConstants.INTERSTITIAL_TYPE.equalsIgnoreCase(bean.getAd_type())) {
                return new PgnInterstitialAd(context, AdConstants.BACK_HOME_PLACEMENT, this);
            }
        } else if (AdConstants.TOPON_SOURCE.equalsIgnoreCase(bean.getType())) {
            if (AdConstants.INTERSTITIAL_TYPE.equalsIgnoreCase(bean.getAd_type())) {
                return new TopOnInterstitialAd(context, AdConstants.BACK_HOME_PLACEMENT, this);
            }
        } else {
            // Any other source falls back to an AdMob interstitial
            if (AdConstants.INTERSTITIAL_TYPE.equalsIgnoreCase(bean.getAd_type())) {
                return new AdMobFullScreenAd(context, AdConstants.BACK_HOME_PLACEMENT, this);
            }
        }
        return null;
    }

    @Override
    protected String getPlace() {
        return AdConstants.BACK_HOME_PLACEMENT;
    }
}
