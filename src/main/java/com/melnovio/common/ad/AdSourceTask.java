/*
 * Base for a single ad loader. It holds the loader's place, its configured source, and the request
 * info and stats params from createAdStat. It also provides shared helpers for Firebase load
 * events, for opening the custom ad screen and for returning to the main screen. Its run method is
 * the delayed timeout check that AdOperator.startTimeoutCheck posts on the main thread. Event
 * names pick the splash or main prefix from isDestroyed().
 */
package com.melnovio.common.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tordevio.core.activity.ActivityStack;
import com.tordevio.core.log.LogUtils;
import com.melnovio.common.BaseApp;
import com.melnovio.common.R;
import com.melnovio.common.activity.CustomAdActivity;
import com.melnovio.common.ad.entity.AdsInfo;
import com.melnovio.common.firebase.FirebaseTracker;
import com.melnovio.common.utils.AppUtils;

public abstract class AdSourceTask implements AdLoader2 {
    private final String place;

    protected AdsInfo.AdListBean.AdSourceBean adSource;
    private AdParams adStat;
    protected AdRequestInfo listener;

    public AdSourceTask(String place) {
        this.place = place;
    }

    /**
     * Keeps both the request info and the new params on this loader, replacing any earlier ones,
     * and returns the params.
     */
    protected AdParams createAdStat(AdRequestInfo listener, String reason) {
        AdParams params = new AdParams(getPlace(), reason, listener);
        this.listener = listener;
        return adStat = params;
    }

    protected void trackLoadStart() {
        if (isDestroyed()) {
            FirebaseTracker.getInstance().logEvent("Ads_splash_load");
        } else {
            FirebaseTracker.getInstance().logEvent("Ads_main_load");
        }
    }

    /**
     * The event name uses only the numeric argument; for example, the timeout in run with
     * isDestroyed() false logs Ads_main_load_fail_2.
     */
    protected void trackLoadFail(String errCode, int errMsg) {
        if (isDestroyed()) {
            String eventName = "Ads_splash_load" + "_fail_" + errMsg;
            FirebaseTracker.getInstance().logEvent(eventName);
        } else {
            String eventName = "Ads_main_load" + "_fail_" + errMsg;
            FirebaseTracker.getInstance().logEvent(eventName);
        }
    }

    protected void trackLoadSuccess() {
        if (isDestroyed()) {
            FirebaseTracker.getInstance().logEvent("Ads_splash_load_success");
        } else {
            FirebaseTracker.getInstance().logEvent("Ads_main_load_success");
        }
    }

    /**
     * The extra key is spelled palce, so the receiving screen must read that exact key. The top of
     * the activity stack is cast to Activity, so it must be one.
     */
    protected void openAdActivity(String place) {
        Intent intent = new Intent(BaseApp.getAppContext2(), CustomAdActivity.class);
        intent.putExtra("palce", place);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ((Activity) ActivityStack.getInstance().getCurrentContext()).startActivity(intent);

        // 随机调整广告的动画
        double random = Math.random();
        // random becomes a whole number from 0 to 9. Odd values pick the top animation, for
        // example 0.73 becomes 7, and even values pick the left one.
        random = (int) (random * 10);
        if (random % 2 == 1) {
            ((Activity) ActivityStack.getInstance().getCurrentContext()).overridePendingTransition(R.anim.top_in, R.anim.top_out);
        } else {
            ((Activity) ActivityStack.getInstance().getCurrentContext()).overridePendingTransition(R.anim.left_in, R.anim.left_out);
        }
    }

    @Override
    public void run() {
        // A loader that is still not loaded when the check fires is silenced and a timeout failure
        // is logged; a loaded one is un-silenced.
        if (!isLoaded()) {
            setSilenced(true);
            trackLoadFail("timeout", 2);
            LogUtils.i("mAd load fail source ==> " + adSource);

        } else {
            LogUtils.i("mAd load success source ==> " + adSource);

            //加载成功
            setSilenced(false);
        }

    }

    protected void jumpToMain() {

        LogUtils.i("jumpToMain ... ");

        // The main screen is started only when it is not already in the activity stack, using
        // whatever context is on top.
        if (!ActivityStack.getInstance().containsActivity(BaseApp.mainActivityClass)) {
            Context currentContext = ActivityStack.getInstance().getCurrentContext();
            LogUtils.i("jumpToMain not exist MainActivity top Context => " + currentContext);

            AppUtils.startMainWithAdJump(currentContext, true);
        } else {
            LogUtils.i("jumpToMain exist MainActivity ignore");

        }

    }

    protected AdsInfo.AdListBean.AdSourceBean getAdSource2() {
        return adSource;
    }

    public String getPlace() {
        return place;
    }

    public AdParams getAdStat() {
        return adStat;
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    public void setAdSource(AdsInfo.AdListBean.AdSourceBean source) {
        this.adSource = source;
    }

    @Override
    public AdsInfo.AdListBean.AdSourceBean getAdSource() {
        return adSource;
    }
}
