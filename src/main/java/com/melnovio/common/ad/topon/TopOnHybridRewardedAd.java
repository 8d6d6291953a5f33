/*
 * Reward-video loader that changes its parent in two ways: the custom-data id gains a time-zone
 * prefix, and isAlternate is fixed to true, so reward sessions are typed 1.
 */
package com.melnovio.common.ad.topon;

import android.content.Context;

import com.melnovio.common.ad.AdOperator;
import com.melnovio.common.utils.AppUtils;

public class TopOnHybridRewardedAd extends TopOnRewardedAd {
    @Override
    protected String generateId(String uid) {
        return AppUtils.getTimeZoneId() + "_" + uid + System.currentTimeMillis() + (int) (100 + Math.random() * 900);
    }

    public TopOnHybridRewardedAd(Context context, String unitId, AdOperator adOperator) {
        super(context, unitId, adOperator);
    }

    @Override
    protected final boolean isAlternate() {
        return true;
    }

}
