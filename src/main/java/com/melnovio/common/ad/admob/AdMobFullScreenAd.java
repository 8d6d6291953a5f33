/*
 * Wraps one Google Mobile Ads interstitial as an ad source task. loadAd requests an ad, and
 * LoadCallback either stores it and attaches a fresh AdContentCallback or clears state and reports
 * the failure. show checks the shared state, attaches a stat to that callback and displays the ad.
 * The callback then tracks the open, click, dismissal and failure of that ad. The stored
 * interstitialAd, loading, showing and bad flags are shared by every path and decide whether load
 * or show proceed.
 */
package com.melnovio.common.ad.admob;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.tordevio.core.activity.ActivityStack;
import com.tordevio.core.log.LogUtils;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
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

public class AdMobFullScreenAd extends AdSourceTask {
    /**
     * Set by the constructor, or by prepare only when still null; show casts it to Activity.
     */
    private Context context;

    private AdContentCallback fullScreenCallback;
    /**
     * Non-null means an ad is ready; it is cleared on load failure, on a failed show, and as soon
     * as the ad opens, so loadAd can fetch a new one.
     */
    private InterstitialAd interstitialAd;
    private AdOperator listener2;
    /**
     * Set by setSilenced and returned by isExpired.
     */
    private boolean bad;
    private boolean loading;
    /**
     * True from onAdShowedFullScreenContent until dismissal; blocks show and is what isCacheable
     * returns.
     */
    private boolean showing;

    public AdMobFullScreenAd(Context context, String place, AdOperator adListener) {
        super(place);
        this.context = context;
        this.listener2 = adListener;
    }

    @Override
    public void prepare(Context context) {
        if (this.context == null) {
            this.context = context;
        }
    }

    @Override
    public void setSilenced(boolean bad) {
        this.bad = bad;
        // Only a true value moves to the next source; clearing the flag, as onAdLoaded does,
        // triggers nothing else.
        if (bad) {
            listener2.loadNext();
        }
    }

    @Override
    public String toString() {
        return "AdMobFullScreen{" +
                "mContext=" + context +
                ", mPlace='" + getPlace() + '\'' +
                ", mAdSourceBean=" + adSource +
                ", mIsBad=" + bad +
                '}';
    }

    @Override
    public boolean isDestroyed() {
        // True only when the place is "splash" in any letter case; loadAd and the callbacks use it
        // to pick keys and event flags.
        return "splash".equalsIgnoreCase(getPlace());
    }

    @Override
    public void close() {
        // Finishes every activity on the stack that AdManager treats as an ad activity.
        ActivityStack.getInstance().finishMatching(new ActivityStack.ActivityFilter() {
            @Override
            public boolean matches(Activity activity) {
                return AdManager.getInstance().isAdActivity(activity);
            }
        });
    }

    @Override
    public void release() {
    }

    @Override
    public void showInto(AdsInfo.AdListBean.AdSourceBean sourceBean, final FrameLayout container) {
        // Only records the source; nothing is added to the container, since show displays the
        // interstitial full screen.
        super.setAdSource(sourceBean);
    }

    @Override
    public boolean isLoaded() {
        return interstitialAd != null;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public boolean isExpired() {
        return bad;
    }

    @Override
    public boolean show(String place, @NonNull AdRequestInfo adRequestInfo) {
        LogUtils.i("show admob ad");
        // Each guard returns false before any report or show call is made.
        if (!isLoaded()) {
            LogUtils.w("show ad but not any load....");
            return false;
        }

        if (context == null) {
            LogUtils.i("show ad but no context");
            return false;
        }

        if (showing) {
            LogUtils.i("show ad but is showing");
            return false;
        }

        jumpToMain();
        AdParams stat = createAdStat(adRequestInfo, place);
        // The stat goes into the callback built when the ad loaded, so the open, click and fail
        // handlers report this request's place and unit.
        if (fullScreenCallback != null) {
            fullScreenCallback.adSource = stat;
        }

        AdReporter.reportAdEvent(this, place);
        // Context must be an Activity here, or the cast throws.
        interstitialAd.show((Activity) context);
        FirebaseTracker.getInstance().logEvent("Ads_show_call");
        return true;
    }

    @Override
    public boolean isCacheable() {
        return showing;
    }

    @Override
    public void loadAd() {
        AdsInfo.AdListBean.AdSourceBean sourceBean = getAdSource2();

        // 没有广告源配置时，不再加载新的
        if (sourceBean == null) {
            LogUtils.i("loadAd but mAd = " + interstitialAd + " | sourceBean = " + sourceBean);
            return;
        }

        // 判断是否已经在拉取中或已拉取，是就不再重新加载了
        if (loading || isLoaded()) {
            LogUtils.i("loadAd but ad is loading/loaded");
            return;
        }

        String adId = getPlace();
        AdReporter.reportLoad(this);

        LogUtils.i("loadAd =>  " + adId + " | " + sourceBean);

        final String tag = "Admob_Main_" + sourceBean.getUnit_id();
        // With the flag on, the configured unit id is requested with a 2500 ms HTTP timeout;
        // otherwise a fixed unit id is loaded with a default request.
        if (FeatureFlags.isVpnEnabled()) {
            AdRequest adRequest = new AdRequest.Builder()
                    .setHttpTimeoutMillis(2500)
                    .build();
            InterstitialAd.load(context, sourceBean.getUnit_id(), adRequest, new LoadCallback(tag));
        } else {
            InterstitialAd.load(context, "ca-app-pub-3940256099942544/1033173712", new AdRequest.Builder().build(),
                    new LoadCallback(tag));
        }

        // Set after the request starts; LoadCallback clears it on either outcome.
        loading = true;
        trackLoadStart();

        // For example, place "Splash" gives key "splash" and any other place gives "main".
        String key = isDestroyed() ? "splash" : "main";
        AdManager.getInstance().markSplashLoaded(key, sourceBean.getUnit_id());
    }

    class LoadCallback extends InterstitialAdLoadCallback {
        public String adKey;

        public LoadCallback(String adKey) {
            this.adKey = adKey;
        }

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError e) {
            interstitialAd = null;

            LogUtils.i(adKey + " onAdFailedToLoad error => " + e);

            loading = false;
            trackLoadFail(e.getMessage(), e.getCode());
            // For error code 3 the source is silenced, which makes isExpired true and asks
            // listener2 to load the next source.
            if (e.getCode() == 3) {
                setSilenced(true);
            }

            AdReporter.reportLoadFail(AdMobFullScreenAd.this,
                    AdmobUtils.getPlatformName(),
                    AdmobUtils.toErrorCode(e), e.getMessage(),
                    AdmobUtils.buildErrorParams(e));
            EventBus.getDefault().post(new AdModels.AdSourceNamed(adSource, isDestroyed(), e.getMessage()));
        }

        @Override
        public void onAdLoaded(@NonNull InterstitialAd ad) {
            // A new content callback per loaded ad keeps a previous ad's stat from being reused.
            fullScreenCallback = new AdContentCallback("Admob_Main_" + getAdSource2().getUnit_id());
            interstitialAd = ad;
            showing = false;
            loading = false;

            LogUtils.i(adKey + " onAdLoaded ");

            interstitialAd.setFullScreenContentCallback(fullScreenCallback);
            AdReporter.reportLoadSuccess(AdMobFullScreenAd.this, AdmobUtils.getInterstitialAdapter(ad));
            trackLoadSuccess();
            setSilenced(false);
            // Here the raw place is the key, not the "splash"/"main" key used by loadAd.
            AdManager.getInstance().markSplashLoaded(getPlace(), getAdSource2().getUnit_id());
        }
    }

    class AdContentCallback extends FullScreenContentCallback {
        public String adKey;
        /**
         * The stat attached by show; it is filled in before the ad is displayed.
         */
        private AdParams adSource;

        public AdContentCallback(String  adKey) {
            this.adKey = adKey;
        }

        @Override
        public void onAdClicked() {
            LogUtils.i(adKey + " onAdClicked ");
            Bundle bundle = new Bundle();
            bundle.putString("mainAd", adKey);
            bundle.putString("userId", String.valueOf(SessionManager.getInstance().getUserId()));
            bundle.putString("ip", AppSettings.getInstance().getIpInfo().getIp());
            FirebaseTracker.getInstance().logEvent("Ads_click", bundle);
            // The event name carries the scene set when the ad opened, e.g. scene "X" gives
            // "Ads_click-X".
            FirebaseTracker.getInstance().logEvent("Ads_click-" + getAdSource().getCurrentScene());
            EventBus.getDefault().post(new AdModels.AdWrapperHolder(AdMobFullScreenAd.this.adSource, isDestroyed(), AdMobFullScreenAd.this));
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            LogUtils.i(adKey + "  onAdClosed");
            // Clearing this lets show run again once another ad has loaded.
            showing = false;

            if (AdManager.getInstance().shouldLoadAds()) {
                isDestroyed();
            }

            EventBus.getDefault().post(new AdModels.SplashAdSource(AdMobFullScreenAd.this.adSource, isDestroyed(), listener, getAdSource()));
        }

        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull AdError e) {
            LogUtils.i(adKey + "The ad failed to show." + e.getMessage());
            AdReporter.reportShowFail(AdMobFullScreenAd.this, AdmobUtils.getPlatformName(), getAdSource().getUnitId(), String.valueOf(e.getCode()), e.getMessage());
            // Dropping the ad makes isLoaded false, so the next loadAd can request a replacement.
            interstitialAd = null;
        }

        @Override
        public void onAdImpression() {
            LogUtils.i(adKey + " onAdImpression ");
        }

        @Override
        public void onAdShowedFullScreenContent() {
            LogUtils.i(adKey + " onAdOpened ");
            showing = true;

            AdParams stat = getAdSource();
            // Stores the adapter name as the scene; click events and the show-success report read
            // it back.
            stat.setCurrentScene(AdmobUtils.getInterstitialAdapter(interstitialAd));
            EventBus.getDefault().post(new AdModels.AdHolder(AdMobFullScreenAd.this.adSource, stat, isDestroyed()));

            FirebaseTracker.getInstance().logEvent("Ads_show_call_success");
            AdReporter.reportShowSuccess(AdMobFullScreenAd.this, stat.getCurrentScene(), stat.getUnitId());

            // The ad is used once: it is cleared as soon as it opens, so isLoaded turns false
            // while showing stays true until dismissal.
            interstitialAd = null;
        }

        private AdParams getAdSource() {
            return adSource;
        }
    }
}
