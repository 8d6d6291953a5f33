/*
 * Runs a Facebook Audience Network interstitial as one ad source task. showInto must run first: it
 * stores the source and builds the InterstitialAd and its FbAdListener, after which loadAd issues
 * the request and show displays the ad once loaded. The listener's callbacks report tracking and
 * Firebase events, post EventBus messages and call setSilenced, whose failure path marks the task
 * expired and asks loadCallback to try the next source. isDestroyed here means the place is
 * "splash", and it picks splash versus main event keys and reload behavior throughout.
 */
package com.melnovio.common.ad.fb;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkActivity;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.tordevio.core.FobApp;
import com.tordevio.core.activity.ActivityStack;
import com.tordevio.core.log.LogUtils;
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

public class FbInterstitialAd extends AdSourceTask {

    /**
     * Both are null until showInto runs; show and loadAd check interstitialAd, and show also
     * requires adListener.
     */
    InterstitialAd interstitialAd;
    FbAdListener adListener;
    /**
     * Set by setSilenced and returned by isExpired; true after the last load errored, false after
     * a successful load.
     */
    private boolean loadFailed;
    private AdOperator loadCallback;
    Context context;

    public FbInterstitialAd(Context context, String place, AdOperator loadCallback) {
        super(place);
        this.context = context;
        this.loadCallback = loadCallback;
    }

    @Override
    public boolean show(String location, @NonNull AdRequestInfo callInfo) {
        // An ad that is missing, not loaded or invalidated triggers loadAd and returns false, so
        // the caller sees no show and a later call can succeed.
        if (interstitialAd != null && interstitialAd.isAdLoaded()) {
            if (interstitialAd.isAdInvalidated()) {
                LogUtils.w("fb ad not invalidate");
                loadAd();
                return false;
            }
            if (adListener != null) {
                jumpToMain();
                // adInfo has to be set before interstitialAd.show(), because
                // onInterstitialDisplayed reads it and calls methods on it.
                adListener.adInfo = createAdStat(callInfo, location);
                AdReporter.reportAdEvent(this, location);
                interstitialAd.show();
                return true;
            } else {
                LogUtils.i("show ad but invalid listener");
                return false;
            }

        } else {
            LogUtils.w("fb ad not loaded ");
            loadAd();
            return false;
        }
    }

    @Override
    public void showInto(AdsInfo.AdListBean.AdSourceBean adSource, FrameLayout container) {
        super.setAdSource(adSource);
        // With the flag on, the listener tag is place kind plus unit id, e.g. a splash place and
        // unit 123 give Fb_Splash_123; otherwise the tag is the priority, e.g. "2". Building the
        // ad here does not load it.
        if (FeatureFlags.isVpnEnabled()) {
            interstitialAd = new InterstitialAd(FobApp.getAppContext(), adSource.getUnit_id());
            String fbMode = isDestroyed() ? "Fb_Splash_" : "Fb_Main_";
            adListener = new FbAdListener(fbMode + adSource.getUnit_id());
        } else {
            interstitialAd = new InterstitialAd(FobApp.getAppContext(), "" + adSource.getUnit_id());
            adListener = new FbAdListener("" + adSource.getPriority());
        }
    }

    @Override
    public void loadAd() {
        // Does nothing unless showInto created the ad and getAdSource2 returns a source; the
        // AdManager mark is made right after issuing the request, before any load result arrives.
        AdsInfo.AdListBean.AdSourceBean queue = getAdSource2();
        if (interstitialAd != null && queue != null) {
            LogUtils.i("load ad by type = " + getPlace());
            trackLoadStart();
            interstitialAd.loadAd(interstitialAd.buildLoadAdConfig().withAdListener(adListener).build());
            AdManager.getInstance().markSplashLoaded(getPlace(), queue.getUnit_id());
        }
    }

    @Override
    public void prepare(Context context) {
        // Keeps a context given to the constructor and only fills in a null one.
        if (this.context == null) {
            this.context = context;
        }
    }

    @Override
    public void setSilenced(boolean install) {
        // true marks the task expired and at once hands over to the next source through
        // loadCallback; false only clears the mark.
        loadFailed = install;
        if (install) {
            loadCallback.loadNext();
        }
    }

    @Override
    public boolean isDestroyed() {
        // True only for the place "splash", ignoring case; listener callbacks use it to choose
        // splash or main event keys.
        return "splash".equalsIgnoreCase(getPlace());
    }

    public static Class<?> getAudienceNetworkActivityClass() {
        return AudienceNetworkActivity.class;
    }

    public static boolean isAudienceNetworkActivity(Class<?> clazz) {
        Class<?> audienceNetworkActivityClass = getAudienceNetworkActivityClass();
        return audienceNetworkActivityClass.equals(clazz);
    }

    public static boolean isAudienceNetworkActivityTop() {
        ActivityStack stack = ActivityStack.getInstance();
        boolean result = stack.containsActivity(getAudienceNetworkActivityClass());
        return result;
    }

    @Override
    public void close() {
        // Finishes stack activities whose class is exactly AudienceNetworkActivity; subclasses do
        // not pass the equals check.
        ActivityStack.getInstance().finishMatching(new ActivityStack.ActivityFilter() {
            @Override
            public boolean matches(Activity activity) {
                return activity.getClass().equals(AudienceNetworkActivity.class);
            }
        });
    }

    @Override
    public void release() {

    }

    @Override
    public boolean isLoaded() {
        return interstitialAd != null && interstitialAd.isAdLoaded();
    }


    @Override
    public boolean isExpired() {
        return loadFailed;
    }

    @Override
    public boolean isCacheable() {
        return false;
    }

    class FbAdListener implements InterstitialAdListener {

        private AdParams adInfo;
        String placementId;

        public FbAdListener(String placementId) {
            this.placementId = placementId;
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            // With a null error the event still fires, with an empty message and code 0; the
            // failure then ends in setSilenced(true), moving on to the next source.
            String msg = "";
            int errCode = 0;
            if (adError != null) {
                LogUtils.i(placementId + " => onError code = " + adError.getErrorCode() + " | msg = " + adError.getErrorMessage());
                msg = adError.getErrorMessage() + "";
                errCode = adError.getErrorCode();
            }
            Bundle bundle = new Bundle();
            if (isDestroyed()) {
                bundle.putString("splashAd", placementId);
                bundle.putString("splashAd_error", msg);
            } else {
                bundle.putString("mainAd", placementId);
                bundle.putString("mainAd_error", msg);
            }
            trackLoadFail(msg, errCode);
            FirebaseTracker.getInstance().logEvent("Ads_failures", bundle);
            setSilenced(true);
        }

        @Override
        public void onInterstitialDisplayed(Ad ad) {
            LogUtils.i(placementId + " => onInterstitialDisplayed ");
            Bundle bundle = new Bundle();
            if (isDestroyed()) {
                bundle.putString("splashAd", placementId);
            } else {
                bundle.putString("mainAd", placementId);
            }
            FirebaseTracker.getInstance().logEvent("", bundle);
            AdParams params = getAdInfo();
            params.setCurrentScene("");
            AdReporter.reportShowSuccess(FbInterstitialAd.this, params.getCurrentScene(), params.getUnitId());
            EventBus.getDefault().post(new AdModels.AdHolder(adSource, params, isDestroyed()));
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            LogUtils.i(placementId + " => onInterstitialDismissed ");
            // The dismissal event is posted for splash and main alike, but only main places reload
            // afterwards, and only when AdManager allows loading.
            EventBus.getDefault().post(new AdModels.SplashAdSource(adSource, isDestroyed(), listener, getAdInfo()));
            if (!isDestroyed()) {
                if (AdManager.getInstance().shouldLoadAds()) {
                    loadAd(); // 重新加载下一个AD
                }
            }
        }

        @Override
        public void onAdLoaded(Ad ad) {
            LogUtils.i(placementId + " => onAdLoaded isSplash => " + isDestroyed());
            trackLoadSuccess();
            // Clears the expired mark so isExpired reports false for this loaded ad.
            setSilenced(false);
        }

        @Override
        public void onAdClicked(Ad ad) {
            LogUtils.i(placementId + " => onAdClicked ");
            Bundle bundle = new Bundle();
            if (isDestroyed()) {
                bundle.putString("splashAd", placementId);
            } else {
                bundle.putString("mainAd", placementId);
            }
            // Click events carry the user id as a string alongside the place tag.
            bundle.putString("userId", String.valueOf(SessionManager.getInstance().getUserId()));
            bundle.putString("", AppSettings.getInstance().getIpInfo().getIp());
            FirebaseTracker.getInstance().logEvent("Ads_click", bundle);
            EventBus.getDefault().post(new AdModels.AdWrapperHolder(adSource, isDestroyed(), FbInterstitialAd.this));
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            LogUtils.i(placementId + " => onLoggingImpression ");
        }

        public AdParams getAdInfo() {
            return adInfo;
        }

    }
}
