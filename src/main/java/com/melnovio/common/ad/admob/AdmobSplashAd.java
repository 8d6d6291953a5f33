/*
 * Manages an AdMob app-open ad for the "splash" placement. loadAd requests the ad, and
 * SplashLoadCallback stores it together with its load time. canShow accepts it only while the
 * activity is alive and the ad is less than four hours old, and show attaches statistics to
 * SplashFullScreenCallback before displaying it. Dismissal or a failed show clears the ad, starts
 * a new load at once and posts a SplashAdSource event carrying that show's data. Any load failure
 * calls setSilenced(true), which moves the operator on to its next source.
 */
package com.melnovio.common.ad.admob;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.tordevio.core.FobApp;
import com.tordevio.core.activity.ActivityStack;
import com.tordevio.core.log.LogUtils;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.melnovio.common.FeatureFlags;
import com.melnovio.common.ad.AdManager;
import com.melnovio.common.ad.AdModels;
import com.melnovio.common.ad.AdOperator;
import com.melnovio.common.ad.AdParams;
import com.melnovio.common.ad.AdReporter;
import com.melnovio.common.ad.AdRequestInfo;
import com.melnovio.common.ad.AdSourceTask;
import com.melnovio.common.ad.entity.AdsInfo;
import com.melnovio.common.app.AppSettings;
import com.melnovio.common.firebase.FirebaseTracker;

import org.greenrobot.eventbus.EventBus;

import account.SessionManager;

import java.util.Date;

/**
 * App-open ad source: holds at most one AppOpenAd, shows it through show and starts a new
 * load as soon as the shown ad is dismissed.
 */
public class AdmobSplashAd extends AdSourceTask {
    /**
     * Unit id requested whenever FeatureFlags.isVpnEnabled() is false, instead of the configured
     * source's unit id.
     */
    private static final String testSplashUnitId = "ca-app-pub-3940256099942544/1033173712";
    private static final String splashUnitId = "ca-app-pub-0000000000000000/0000000000";
    private        boolean        shown;
    private        Activity       activity;
    private        AdOperator     listener3;
    private        AppOpenAd      appOpenAd;
    /**
     * Stays 0 until the first successful load, so isWithinHours is false before any ad has loaded.
     */
    private        long           loadTime;
    private        boolean        loading;
    private        SplashFullScreenCallback callback;
    private        boolean        loadFailed;
    /**
     * Set only by showInto, so getAdSource returns null until showInto has run.
     */
    private        AdsInfo.AdListBean.AdSourceBean adSource2;

    public AdmobSplashAd(Activity activity, AdOperator listener3) {
        super("splash");
        this.loadTime = 0;
        this.shown = false;
        this.loading = false;
        this.activity = activity;
        this.listener3 = listener3;
    }

    class SplashLoadCallback extends AppOpenAd.AppOpenAdLoadCallback {
        String tag;

        public SplashLoadCallback(String tag) {
            this.tag = tag;
        }

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            LogUtils.i("tag = " + tag + " onAppOpenAdFailedToLoad LoadAdError  = > " + loadAdError);
            // Unlike the rewarded source, every load failure silences this source and triggers
            // loadNext.
            AdmobSplashAd.this.setSilenced(true);
            AdmobSplashAd.this.loading = false;
            trackLoadFail(loadAdError.getMessage(), loadAdError.getCode());
        }

        @Override
        public void onAdLoaded(@NonNull AppOpenAd ad) {
            LogUtils.i("tag = " + tag + " onAppOpenAdLoaded");
            callback = new SplashFullScreenCallback();
            AdmobSplashAd.this.appOpenAd = ad;
            AdmobSplashAd.this.appOpenAd.setFullScreenContentCallback(callback);
            // The load time is stamped here and later checked by canShow's four-hour window.
            AdmobSplashAd.this.loadTime = new Date().getTime();
            AdmobSplashAd.this.setSilenced(false);
            AdmobSplashAd.this.loading = false;
            trackLoadSuccess();
        }
    }

    class SplashFullScreenCallback extends FullScreenContentCallback {
        public String tag;
        public AdParams adData;

        //当广告资源被点击的时候调用
        @Override
        public void onAdClicked() {//链接被点击时调用
            LogUtils.i("AdOpen_ onAdClicked ");
            Bundle params = new Bundle();
            params.putString("openAd", "AdOpen_");
            params.putString("userId", String.valueOf(SessionManager.getInstance().getUserId()));
            params.putString("ip", AppSettings.getInstance().getIpInfo().getIp());
            FirebaseTracker.getInstance().logEvent("Ads_click", params);
            AdModels.AdWrapperHolder holder = new AdModels.AdWrapperHolder(adSource, isDestroyed(), AdmobSplashAd.this);
            EventBus.getDefault().post(holder);
        }

        @Override
        public void onAdDismissedFullScreenContent() {//关闭全屏
            LogUtils.i("onAdDismissedFullScreenContent");
            // Clearing the ad before calling loadAd is what lets loadAd pass its canShow guard and
            // start a new request.
            AdmobSplashAd.this.appOpenAd = null;
            shown = false;
            loadAd();

            // adData here is the one show attached before show.
            AdModels.SplashAdSource source = new AdModels.SplashAdSource(adSource, isDestroyed(), listener, getAdData());
            EventBus.getDefault().post(source);
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {//全屏显示的时候是失败调用
            LogUtils.w("onAdFailedToShowFullScreenContent");
            // shown stays as it was, since onAdShowedFullScreenContent did not run for this ad.
            AdmobSplashAd.this.appOpenAd = null;
            loadAd();
            AdModels.SplashAdSource source = new AdModels.SplashAdSource(
                    adSource, isDestroyed(), listener, getAdData());
            EventBus.getDefault().post(source);

            // When adError is null, the report gets empty code and message strings and the event
            // bundle is left empty.
            String errorCode = "";
            String errorMsg = "";
            Bundle params = new Bundle();
            if (adError != null) {
                params.putString("splashAd_error", adError.getMessage());
                errorCode = String.valueOf(adError.getCode());
                errorMsg = adError.getMessage();
            }
            FirebaseTracker.getInstance().logEvent("Ads_failures", params);
            AdReporter.reportShowFail(AdmobSplashAd.this, AdmobUtils.getPlatformName(),
                    getAdData().getUnitId(), errorCode, errorMsg);
        }

        @Override
        public void onAdShowedFullScreenContent() {// 当广告资源全屏的时候调用
            LogUtils.i("onAdShowedFullScreenContent");
            Bundle params = new Bundle();
            // The logged label differs with the flag, matching which unit id loadAd requested.
            if (FeatureFlags.isVpnEnabled()) {
                params.putString("splashAd", "Admob_Splash" + adSource.getUnit_id());
            } else {
                params.putString("splashAd", "Admob_Splash_Test" + adSource.getUnit_id());
            }
            FirebaseTracker.getInstance().logEvent("Ads_show", params);

            AdParams adData = getAdData();
            adData.setCurrentScene(AdmobUtils.getAppOpenAdapter(appOpenAd));
            AdReporter.reportShowSuccess(AdmobSplashAd.this, adData.getCurrentScene(), adData.getUnitId());
            // While shown is true, show refuses and isCacheable returns true, until the ad
            // is dismissed.
            shown = true;
        }

        private AdParams getAdData() {
            return adData;
        }
    }

    @Override
    public boolean show(String place, @NonNull AdRequestInfo requestInfo) {
        // A shown ad, a dead activity, a missing ad or source, or an ad four hours old or older
        // all refuse here.
        if (shown || !canShow()) {
            LogUtils.w("Can not show ad. fetch ad");
            return false;
        }
        if (activity == null) {
            LogUtils.i("show ad but no context");
            return false;
        }
        if (callback == null) {
            LogUtils.i("show ad but invalid listener");
            return false;
        }

        LogUtils.i("Will show ad.");
        jumpToMain();
        // Must come before appOpenAd.show, because every callback reads adData through getAdData.
        callback.adData = createAdStat(requestInfo, place);
        AdReporter.reportAdEvent(this, place);
        appOpenAd.show(activity);
        return true;
    }

    @Override
    public void showInto(AdsInfo.AdListBean.AdSourceBean adSource, FrameLayout containerView) {
        super.setAdSource(adSource);
        this.adSource2 = adSource;
    }

    @Override
    public void loadAd() {
        // A usable ad or a request in flight makes this a no-op, which also keeps the reload after
        // dismissal from doubling up.
        if (canShow() || loading) {
            return;
        }
        trackLoadStart();
        // The placement is marked at load start here, while the rewarded source marks it only
        // after a successful load.
        AdManager.getInstance().markSplashLoaded(getPlace(), adSource.getUnit_id());
        LogUtils.i("load splash ad");
        AdRequest request = new AdRequest.Builder().setHttpTimeoutMillis(2500).build();
        // Loads with the application context in portrait orientation; the tag prefix records which
        // unit id was chosen.
        AppOpenAd.load(FobApp.getAppContext(), FeatureFlags.isVpnEnabled() ? adSource.getUnit_id() : testSplashUnitId, request,
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                new SplashLoadCallback((FeatureFlags.isVpnEnabled() ? "Admob_Splash_" : "Admob_Splash_Test_") + adSource.getUnit_id()));
        loading = true;
    }

    @Override
    public void release() {

    }

    @Override
    public void close() {

    }

    @Override
    public void prepare(Context context) {
        // Only an Activity is accepted, and only when none is held yet.
        if (activity == null && context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    @Override
    public void setSilenced(boolean silenced) {
        loadFailed = silenced;
        if (loadFailed) {
            listener3.loadNext();
        }
    }

    @Override
    public boolean isLoaded() {
        // Unlike canShow, this ignores the ad's age and whether the activity is alive.
        return appOpenAd != null && adSource != null;
    }

    public boolean canShow() {
        boolean hasOpenAvailable = appOpenAd != null && adSource != null && ActivityStack.getInstance().isActivityAlive(activity);
        return hasOpenAvailable && isWithinHours(4);
    }

    /**
     * Checks whether the ad was loaded less than "numHours" hours ago.
     */
    private boolean isWithinHours(long numHours) {
        // For example, an ad loaded five hours ago gives 18,000,000 ms, which is not below 4 ×
        // 3,600,000 = 14,400,000, so it fails the check.
        long dateDifference = (new Date()).getTime() - this.loadTime;
        long numMilliSecondsPerHour = 3600000;
        return (dateDifference < (numMilliSecondsPerHour * numHours));
    }

    @Override
    public boolean isDestroyed() {
        // Always true for this source, unlike the rewarded source, which checks its placement.
        return true;
    }

    @Override
    public boolean isExpired() {
        return loadFailed;
    }

    @Override
    public AdsInfo.AdListBean.AdSourceBean getAdSource() {
        // Overrides the base getter to return the source recorded in showInto.
        return adSource2;
    }

    @Override
    public boolean isCacheable() {
        return shown;
    }
}
