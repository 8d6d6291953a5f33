/*
 * Operator for the connect-result placement that builds only AdMob native loaders and can attach a
 * layout container to them. It does not override `isActiveLoad`, so it keeps the base class
 * behaviour.
 */
package com.melnovio.common.ad;

import android.content.Context;
import android.widget.FrameLayout;

import com.tordevio.core.log.LogUtils;
import com.melnovio.common.BaseApp;
import com.melnovio.common.ad.admob.AdmobNativeAd;
import com.melnovio.common.ad.entity.AdsInfo;

public class ConnectAdOperator extends AdOperator {

    @Override
    protected AdLoader2 createAd(Context context, AdsInfo.AdListBean.AdSourceBean bean) {
        LogUtils.i("[AdOperator] ~" + getPlace() + " new ad type is " + bean.getType());
        if (AdConstants.ADMOB_SOURCE.equalsIgnoreCase(bean.getType())) {
            if (AdConstants.NATIVE_TYPE.equalsIgnoreCase(bean.getAd_type())) {
                // Uses the application context from `BaseApp` rather than the context passed in.
                return new AdmobNativeAd(BaseApp.getAppContext2(), AdConstants.CONNECT_RESULT_PLACEMENT, this);
            }
        }
        return null;
    }

    @Override
    protected String getPlace() {
        return AdConstants.CONNECT_RESULT_PLACEMENT;
    }


    /**
     * Sets the container on every AdMob native loader currently in the inherited `loaders` list
     * and skips all other loaders.
     */
    public void renderNative(FrameLayout frameLayout) {
        for (AdLoader2 loader : loaders) {
            if (loader instanceof AdmobNativeAd) {
                ((AdmobNativeAd) loader).setAdContainer(frameLayout);
            }
        }
    }
}
