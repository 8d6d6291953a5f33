/*
 * Wraps one AdMob rewarded ad for a placement: loadAd sends the request, LoadCallback stores the
 * loaded ad and attaches FullScreenListener and server-side verification data, and show displays
 * the ad on the held context as an Activity. The fields loading, rewardedAd, shown, paused and
 * customData are shared by the outer class and its inner callbacks, which update them as loading
 * and display progress. The source expects adSource3 to be set through showInto before loading,
 * since the load path and onAdLoaded read it for log tags. A dismissed or failed display clears
 * rewardedAd so the next loadAd can start a new request.
 */
package com.melnovio.common.ad.admob;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.tordevio.core.log.LogUtils;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;
import com.melnovio.common.FeatureFlags;
import com.melnovio.common.activity.RewardResultActivity;
import com.melnovio.common.ad.AdManager;
import com.melnovio.common.ad.AdOperator;
import com.melnovio.common.ad.AdParams;
import com.melnovio.common.ad.AdReporter;
import com.melnovio.common.ad.AdRequestInfo;
import com.melnovio.common.ad.AdSourceTask;
import com.melnovio.common.ad.entity.AdsInfo;
import com.melnovio.common.ad.AdModels;
import com.melnovio.common.app.AppSettings;
import com.melnovio.common.connect.ConnectManager;
import com.melnovio.common.firebase.FirebaseTracker;
import com.melnovio.common.utils.AppUtils;
import account.SessionManager;

import org.greenrobot.eventbus.EventBus;

/**
 * Admob rewarded source: loads one ad at a time, shows it through show and drops it on
 * dismissal so the next loadAd can fetch a fresh one.
 */
public class AdmobRewardedAd2 extends AdSourceTask {

    /**
     * True from the moment a load request is sent until either load callback runs; loadAd uses it
     * to refuse a second request while one is in flight.
     */
    private boolean loading;
    /**
     * Set through setSilenced and reported as isExpired; a no-fill load error sets it and a
     * successful load clears it.
     */
    private boolean paused;
    /**
     * True while the ad is on screen, from onAdShowedFullScreenContent until dismissal; returned
     * by isCacheable.
     */
    private boolean shown = false;
    private Context context;

    /**
     * Verification token built for each loaded ad in onAdLoaded; it is also handed to
     * RewardCallback so the reward session carries the same value.
     */
    private String customData;
    /**
     * Non-null means a loaded ad is waiting to be shown; it is the only state isLoaded checks.
     */
    private RewardedAd rewardedAd;
    /**
     * Replaced on each successful load; show writes the display's AdParams into it before showing.
     */
    private AdmobRewardedAd2.FullScreenListener fullScreenCallback;

    private AdOperator listener5;
    /**
     * Source last passed to showInto; its unit id names the log tags.
     */
    private AdsInfo.AdListBean.AdSourceBean adSource3;

    public AdmobRewardedAd2(Context context, String place, AdOperator operator) {
        super(place);
        this.context = context;
        this.listener5 = operator;
    }

    @Override
    public void prepare(Context context) {
        // Keeps the constructor's context if one was given; prepare only fills a missing one.
        if (this.context == null) {
            this.context = context;
        }
    }

    @Override
    public void close() {

    }


    @Override
    public void release() {

    }
    @Override
    public boolean show(String place, @NonNull AdRequestInfo requestInfo) {

        LogUtils.i("show admob ad");

        if (isLoaded()) {

            // The context is cast to Activity for display, so it must be an Activity context.
            if (context == null) {
                LogUtils.i("show ad but no context");
                return false;
            }

            AdParams adParams = createAdStat(requestInfo, place);
            // Must happen before rewardedAd.show, because the show and show-failure callbacks read
            // these params from the listener.
            if (fullScreenCallback != null) {
                fullScreenCallback.adInfo = adParams;
            }

            AdReporter.reportAdEvent(this, place);

            //正式展示
            rewardedAd.show((Activity) context, new RewardCallback(context, getAdSource2(), adParams, customData));

            FirebaseTracker.getInstance().logEvent("Ads_show_call");
            return true;
        } else {
            LogUtils.w("show ad but not any load....");
            return false;
        }
    }

    @Override
    public boolean isLoaded() {
        return rewardedAd != null;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public boolean isExpired() {
        return paused;
    }

    @Override
    public boolean isCacheable() {
        return shown;
    }

    @Override
    public void showInto(AdsInfo.AdListBean.AdSourceBean adSource, FrameLayout rootContainer) {
        super.setAdSource(adSource);
        adSource3 = adSource;
    }

    @Override
    public void loadAd() {

        AdsInfo.AdListBean.AdSourceBean bean = getAdSource2();

        // Requires no held ad and a configured source; otherwise it only logs.
        if (rewardedAd == null && bean != null) {
            if (loading || isLoaded()) {
                LogUtils.i("loadAd but ad is loading/loaded");
                return;
            }
            AdReporter.reportLoad(this);
            LogUtils.i("loadAd =>  " + getPlace() + " | " + bean);
            loading = true;
            // With the flag on, the configured unit id is requested with a 2.5 s HTTP timeout;
            // otherwise a fixed unit id is requested with default settings.
            if (FeatureFlags.isVpnEnabled()) {
                AdRequest adRequest = new AdRequest.Builder().setHttpTimeoutMillis(2500).build();
                RewardedAd.load(context, bean.getUnit_id(), adRequest, new LoadCallback("Admob_rewarded_" + adSource3.getUnit_id()));
            } else {
                RewardedAd.load(context, "ca-app-pub-3940256099942544/5224354917", new AdRequest.Builder().build(), new LoadCallback("Admob_rewarded_" + "ca-app-pub-3940256099942544/5224354917"));
            }

            trackLoadStart();
        } else {
            LogUtils.i("loadAd but mAd = " + rewardedAd + " | sourceBean = " + bean);
        }
    }


    @Override
    public void setSilenced(boolean s) {
        // Silencing also asks the operator to load its next source; unsilencing only clears the
        // flag.
        this.paused = s;
        if (s) listener5.loadNext();
    }

    @Override
    public boolean isDestroyed() {
        // True only for the splash placement, compared ignoring case; the value travels in the
        // posted ad events.
        return "splash".equalsIgnoreCase(getPlace());
    }

    /**
     * Static, so it keeps no reference to the outer source; it captures context, source, params
     * and customData at show time.
     */
    private static class RewardCallback implements OnUserEarnedRewardListener {

        private final Context context;
        private final AdsInfo.AdListBean.AdSourceBean adSource;
        private final AdParams adInfo;
        private final String customData;
        private final String adTag;

        public RewardCallback(Context context, AdsInfo.AdListBean.AdSourceBean adSource, AdParams adInfo, String customData) {
            adTag = "Admob_rewarded_" + adSource.getUnit_id();
            this.context = context;
            this.adSource = adSource;
            this.customData = customData;
            this.adInfo = adInfo;
        }

        @Override
        public void onUserEarnedReward(@NonNull RewardItem reward) {
            // Each earned reward starts a pending reward session with count 1 and then reports it.
            RewardResultActivity.startPendingReward(context, new AdModels.AdSession(adInfo, customData, 1));
            AdReporter.reportAdLoad(adSource, adInfo, customData);
        }
    }

    class FullScreenListener extends FullScreenContentCallback {

        public final String adTag;
        public AdParams adInfo;

        public FullScreenListener(String tag) {
            this.adTag = tag;
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            LogUtils.i(adTag + "  onAdClosed");
            // Tells the bound service that the display has ended; a RemoteException is only
            // printed, so the reset below still runs.
            try {
                if (ConnectManager.getInstance().getServiceBinder() != null) {
                    ConnectManager.getInstance().getServiceBinder().setStarted(false);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Clearing rewardedAd makes isLoaded false, which is what lets the next loadAd request
            // a new ad.
            shown = false;
            rewardedAd = null;
        }

        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
            LogUtils.i(adTag + " onAdFailedToShowFullScreenContent" + adError.getMessage());
            AdReporter.reportShowFail(AdmobRewardedAd2.this, AdmobUtils.getPlatformName(), getAdInfo().getUnitId(), String.valueOf(adError.getCode()), adError.getMessage());
            // Only the ad is dropped so a reload can happen; shown is left unchanged.
            rewardedAd = null;

        }

        @Override
        public void onAdShowedFullScreenContent() {
            LogUtils.i(adTag + " onAdOpened ");

            shown = true;


            // adInfo was set by show just before display, and rewardedAd is still held here, so
            // its mediation adapter name can be read as the scene.
            AdParams adParams = getAdInfo();
            adParams.setCurrentScene(AdmobUtils.getRewardedAdapter(rewardedAd));
            EventBus.getDefault().post(new AdModels.AdHolder(adSource, adParams, isDestroyed()));

            FirebaseTracker.getInstance().logEvent("Ads_show_call_success");

            AdReporter.reportShowSuccess(AdmobRewardedAd2.this, adParams.getCurrentScene(), adParams.getUnitId());
        }

        @Override
        public void onAdClicked() {
            LogUtils.i(adTag + " onAdClicked ");

            // The click event carries the ad tag, the session user id and the stored IP.
            Bundle params = new Bundle();
            params.putString("mainAd", adTag);
            params.putString("userId", String.valueOf(SessionManager.getInstance().getUserId()));
            params.putString("ip", AppSettings.getInstance().getIpInfo().getIp());
            FirebaseTracker.getInstance().logEvent("Ads_click", params);

            EventBus.getDefault().post(new AdModels.AdWrapperHolder(adSource, isDestroyed(), AdmobRewardedAd2.this));
        }

        private AdParams getAdInfo() {
            return adInfo;
        }

    }

    class LoadCallback extends RewardedAdLoadCallback {
        String adTag;

        public LoadCallback(String adTag) {
            this.adTag = adTag;
        }

        @Override
        public void onAdLoaded(@NonNull RewardedAd ad) {
            // A fresh listener for each ad, so adInfo from an earlier display does not carry over.
            fullScreenCallback = new AdmobRewardedAd2.FullScreenListener("Admob_rewarded_" + adSource3.getUnit_id());
            rewardedAd = ad;
            rewardedAd.setFullScreenContentCallback(fullScreenCallback);
            loading = false;

            // Time zone id, an underscore, then user id, epoch millis and a random 100..999 joined
            // without separators; (int)(Math.random()*900) is 0..899, plus 100. For time zone
            // Europe/Paris, user 42, millis 1000 and random 537 this gives Europe/Paris_421000537.
            customData = AppUtils.getTimeZoneId() + "_" + SessionManager.getInstance().getUserId() + System.currentTimeMillis() + ((int) (Math.random() * 900) + 100);
            LogUtils.i("mCustomData", customData);
            //在这里要提前绑定奖励相关的内容
            ServerSideVerificationOptions options = new ServerSideVerificationOptions.Builder()
                    .setCustomData(customData)
                    .setUserId(SessionManager.getInstance().getUserId() + "")
                    .build();
            // Set on the ad before it is shown, so the verification data carries this customData
            // and user id.
            rewardedAd.setServerSideVerificationOptions(options);

            LogUtils.i(adTag + " onAdLoaded ");
            AdReporter.reportLoadSuccess(AdmobRewardedAd2.this, AdmobUtils.getRewardedAdapter(ad));

            //加载成功
            trackLoadSuccess();
            // Clears any earlier no-fill silencing without triggering loadNext.
            setSilenced(false);

            // Passes this placement and its configured unit id to AdManager after every successful
            // load.
            AdManager.getInstance().markSplashLoaded(getPlace(),getAdSource2().getUnit_id());
        }

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError adError) {
            LogUtils.i(adTag + " onAdFailedToLoad error => " + adError);
            // loading is cleared first so a later loadAd can retry; rewardedAd stays null.
            loading = false;

            //加载失败
            trackLoadFail(adError.getMessage(), adError.getCode());
            // Only a no-fill result silences this source and moves the operator on to its next
            // one; other errors leave paused as it was.
            if (adError.getCode() == AdRequest.ERROR_CODE_NO_FILL) {
                setSilenced(true);
            }

            AdReporter.reportLoadFail(AdmobRewardedAd2.this, AdmobUtils.getPlatformName(), AdmobUtils.toErrorCode(adError), adError.getMessage(), AdmobUtils.buildErrorParams(adError));
            EventBus.getDefault().post(new AdModels.AdSourceNamed(adSource, isDestroyed(), adError.getMessage()));
        }
    }
}
