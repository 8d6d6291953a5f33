/*
 * Supplies the home_banner placement to AdOperator: it builds an AdmobNativeAd only for sources
 * whose type is admob and whose ad type is native, with both compared case-insensitively.
 */
package com.melnovio.common.ad;

import android.content.Context;

import com.tordevio.core.log.LogUtils;
import com.melnovio.common.BaseApp;
import com.melnovio.common.ad.admob.AdmobNativeAd;
import com.melnovio.common.ad.entity.AdsInfo;

public class HomeBannerOperator extends AdOperator {
    @Override
    protected String getPlace() {
        return "home_banner";
    }

    @Override
    protected AdLoader2 createAd(Context context, AdsInfo.AdListBean.AdSourceBean sourceBean) {
        LogUtils.i("[AdOperator] ~" + getPlace() + " new ad type is " + sourceBean.getType());

        // Every other pair of types, including topon sources, yields null. The ad is built on
        // BaseApp's application context, not the passed one.
        if("admob".equalsIgnoreCase(sourceBean.getType())){
            if("native".equalsIgnoreCase(sourceBean.getAd_type())){
                return new AdmobNativeAd(BaseApp.getAppContext2(), "home_banner", this);
            }
        }


        return null;
    }
}
