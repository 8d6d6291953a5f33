/*
 * Static helpers that route ad and upgrade actions: postAdEvent wraps the request extras in
 * AdParams and broadcasts an ad session on the default EventBus, while the other methods open the
 * reward, reward-result or VIP upgrade screens for a caller-supplied Activity.
 */
package com.calvofen.colorvpn.activity;

import android.app.Activity;

import com.calvofen.colorvpn.R;
import com.tordevio.core.util.ToastUtils;
import com.melnovio.common.activity.RewardResultActivity;
import com.melnovio.common.ad.AdManager;
import com.melnovio.common.ad.AdModels;
import com.melnovio.common.ad.AdParams;
import com.melnovio.common.ad.AdRequest2;

import account.SessionManager;

import org.greenrobot.eventbus.EventBus;

public class AdNavigator {
    public static void postAdEvent(AdRequest2 adRequest) {
        AdParams params = new AdParams(adRequest.getExtras());
        EventBus.getDefault().post(AdModels.AdSession.create(params));
    }

    @Deprecated
    public static void showRewardAdOrToast(Activity activity) {
        // The reward screen opens only when the user's video-ad limit flag is false and AdManager
        // reports a reward as showing; any other combination shows a retry-later toast instead.
        if (!SessionManager.getInstance().getUserInfoOrEmpty().is_video_ads_max && AdManager.getInstance().isRewardShowing()) {
            ColorVipRewardActivity.start(activity);
        } else {
            ToastUtils.showToast(R.string.please_try_again_later);
        }
    }

    public static void showInterRewardResult(Activity activity, String token) {
        RewardResultActivity.startReward(activity, token, 0);
    }

    public static void openUpgradeVip(Activity activity, int entrance) {
        UpgradeVipActivity.start(activity, entrance);
    }
}
