/*
 * Loads, shows and reports an AdMob rewarded ad for one placement. loadAd starts a request;
 * RewardLoadCallback then stores the ad, attaches a RewardFullScreenCallback and sets server-side
 * verification data. show attaches the statistics record to that callback and hands the ad a
 * RewardEarnedListener, which opens the pending reward screen when the user earns it. The ad is
 * kept in rewardedAd until it is dismissed or fails to show, and isLoaded, isCacheable and
 * isExpired read the shared flags that these callbacks set.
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
import com.melnovio.common.ad.AdModels;
import com.melnovio.common.ad.AdOperator;
import com.melnovio.common.ad.AdParams;
import com.melnovio.common.ad.AdReporter;
import com.melnovio.common.ad.AdRequestInfo;
import com.melnovio.common.ad.AdSourceTask;
import com.melnovio.common.ad.entity.AdsInfo;
import com.melnovio.common.app.AppSettings;
import com.melnovio.common.connect.ConnectManager;
import com.melnovio.common.firebase.FirebaseTracker;

import org.greenrobot.eventbus.EventBus;

import account.SessionManager;

public class AdmobRewardedAd extends AdSourceTask {
    private         RewardFullScreenCallback fullScreenCallback   ;
    private         Context                context;
    private         RewardedAd             rewardedAd;
    private         String                 customData;
    /**
     * loading is true from the start of a load request until either load callback runs, and it
     * blocks a second concurrent request in loadAd.
     */
    private         boolean                loading;
    /**
     * Set only through setSilenced, and read back by isExpired; here it becomes true only after a
     * no-fill load failure.
     */
    private         boolean                loadFailed;
    private         AdOperator             listener4;
    /**
     * True between onAdShowedFullScreenContent and dismissal, and returned by isCacheable.
     */
    private         boolean                shown;

    public AdmobRewardedAd(Context context, String place, AdOperator listener4) {
        super(place);
        this.shown = false;
        this.context = context;
        this.listener4 = listener4;
    }

    /**
     * Dereferences rewardedAd, so this is only valid while an ad is held.
     */
    private String getAdapterClassName() {
        return rewardedAd.getResponseInfo().getMediationAdapterClassName();
    }

    class RewardLoadCallback extends RewardedAdLoadCallback {
        String tag;

        public RewardLoadCallback(String tag) {
            this.tag = tag;
        }

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            LogUtils.i(tag + " onAdFailedToLoad error => " + loadAdError);
            loading = false;
            trackLoadFail(loadAdError.getMessage(), loadAdError.getCode());
            // Only a no-fill error marks this source silenced, which asks the operator to load the
            // next source; any other error leaves loadFailed unchanged.
            if (loadAdError.getCode() == AdRequest.ERROR_CODE_NO_FILL) {
                AdmobRewardedAd.this.setSilenced(true);
            }
            AdReporter.reportLoadFail(AdmobRewardedAd.this,
                    AdmobUtils.getPlatformName(),
                    AdmobUtils.toErrorCode(loadAdError),
                    loadAdError.getMessage(),
                    AdmobUtils.buildErrorParams(loadAdError)
            );
            // Failure is also broadcast on the event bus with the error message, for subscribers
            // outside this class.
            AdModels.AdSourceNamed named = new AdModels.AdSourceNamed(adSource, isDestroyed(), loadAdError.getMessage());
            EventBus.getDefault().post(named);
        }

        @Override
        public void onAdLoaded(@NonNull RewardedAd ad) {
            // A new callback is built for each loaded ad, so the adData that show attaches belongs
            // to this ad only.
            fullScreenCallback = new RewardFullScreenCallback("Admob_rewarded_" + getAdSource2().getUnit_id());
            rewardedAd = ad;
            rewardedAd.setFullScreenContentCallback(fullScreenCallback);
            loading = false;
            // The string joins the user id, the current time in milliseconds and a random number
            // from 100 to 999, since Math.random()*900 gives 0 to 899. For example, user 42 with a
            // random value of 0.5 gives "42", then the millis, then "550".
            customData = "" + SessionManager.getInstance().getUserId() + System.currentTimeMillis() + ((int) (Math.random() * 900.0) + 100);
            LogUtils.i("mCustomData", customData);
            // This same customData is later passed to RewardEarnedListener, so the verification
            // data and the reward session carry one value.
            ServerSideVerificationOptions serverSideVerificationOptions = new ServerSideVerificationOptions.Builder()
                    .setCustomData(customData)
                    .setUserId("" + SessionManager.getInstance().getUserId())
                    .build();
            rewardedAd.setServerSideVerificationOptions(serverSideVerificationOptions);
            LogUtils.i(tag + " onAdLoaded ");
            AdReporter.reportLoadSuccess(AdmobRewardedAd.this, AdmobUtils.getRewardedAdapter(ad));
            trackLoadSuccess();
            // A successful load clears the silenced state without calling loadNext.
            AdmobRewardedAd.this.setSilenced(false);
            AdManager.getInstance().markSplashLoaded(getPlace(), adSource.getUnit_id());
        }
    }

    /**
     * Static, so it captures its values when show creates it: the adData and customData of that
     * show call.
     */
    static class RewardEarnedListener implements OnUserEarnedRewardListener {
        private final Context                  context;
        private final AdsInfo.AdListBean.AdSourceBean adSource;
        private final AdParams                 adData;
        private final String                   customData;
        private final String tag;

        public RewardEarnedListener(Context context, AdsInfo.AdListBean.AdSourceBean adSource, AdParams adData, String customData) {
            this.tag = "Admob_rewarded_" + adSource.getUnit_id();
            this.context = context;
            this.adSource = adSource;
            this.adData = adData;
            this.customData = customData;
        }

        @Override
        public void onUserEarnedReward(@NonNull RewardItem rewardItem) {//用户赚取的奖励
            // The reward is routed through RewardResultActivity with a session made of the show's
            // statistics and customData, and then reported.
            RewardResultActivity.startPendingReward(context, new AdModels.AdSession(adData, customData, 0));
            AdReporter.reportAdLoad(adSource, adData, customData);
        }
    }

    class RewardFullScreenCallback extends FullScreenContentCallback {
        public final String tag;
        public AdParams adData;

        public RewardFullScreenCallback(String tag) {
            super();
            this.tag = tag;
        }

        @Override
        public void onAdClicked() {//链接被点击时调用
            LogUtils.i(tag + " onAdClicked ");
            Bundle params = new Bundle();
            params.putString("AdmobAd", tag);
            params.putString("userId", String.valueOf(SessionManager.getInstance().getUserId()));
            params.putString("ip", AppSettings.getInstance().getIpInfo().getIp());
            FirebaseTracker.getInstance().logEvent("Ads_click", params);
            AdModels.AdWrapperHolder holder = new AdModels.AdWrapperHolder(adSource, isDestroyed(), AdmobRewardedAd.this);
            EventBus.getDefault().post(holder);
        }

        @Override
        public void onAdDismissedFullScreenContent() {//关闭全屏
            LogUtils.i(tag + "  onAdClosed");
            try {
                // The service binder may be absent, in which case only the local state is reset; a
                // RemoteException from the binder is logged and ignored.
                if (ConnectManager.getInstance().getServiceBinder() != null) {
                    ConnectManager.getInstance().getServiceBinder().setStarted(false);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Clearing rewardedAd makes isLoaded false. No new load starts here, so loadAd must be
            // called again before the next show.
            shown = false;
            rewardedAd = null;
        }

        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {//全屏显示的时候是失败调用
            LogUtils.i(tag + " onAdFailedToShowFullScreenContent" + adError.getMessage());
            // A failed show clears rewardedAd, so isLoaded is false and loadAd may fetch again.
            AdReporter.reportShowFail(AdmobRewardedAd.this, AdmobUtils.getPlatformName(), getAdData().getUnitId(),
                    String.valueOf(adError.getCode()), adError.getMessage());
            rewardedAd = null;
        }

        @Override
        public void onAdShowedFullScreenContent() {
            LogUtils.i(tag + " onAdOpened ");
            // getAdData returns the record that show attached before calling rewardedAd.show.
            shown = true;
            AdParams adParams = getAdData();
            adParams.setCurrentScene(AdmobUtils.getRewardedAdapter(rewardedAd));
            AdModels.AdHolder holder = new AdModels.AdHolder(adSource, adParams, isDestroyed());
            EventBus.getDefault().post(holder);
            FirebaseTracker.getInstance().logEvent("Ads_show_call_success");
            AdReporter.reportShowSuccess(AdmobRewardedAd.this, adParams.getCurrentScene(), adParams.getUnitId());
        }

        private AdParams getAdData() {
            return adData;
        }
    }

    @Override
    public boolean show(String place, @NonNull AdRequestInfo requestInfo) {
        LogUtils.i("show admob ad");
        // isLoaded is the only readiness check; unlike the app-open source, there is no age or
        // activity check.
        boolean canShow = isLoaded();
        if (canShow) {
            if (context == null) {
                LogUtils.i("show ad but no context");
                return false;
            }
            if (fullScreenCallback == null) {
                LogUtils.i("show ad but invalid listener");
                return false;
            }
            // The callbacks read adData, so it must be set before the ad is shown.
            fullScreenCallback.adData = createAdStat(requestInfo, place);
            AdReporter.reportAdEvent(this, place);
            // The cast requires that the context given to the constructor or to prepare be an
            // Activity; otherwise it throws ClassCastException.
            rewardedAd.show((Activity) context,
                    new RewardEarnedListener(context, adSource, fullScreenCallback.adData, customData));

            FirebaseTracker.getInstance().logEvent("Ads_show_call");
            return true;
        } else {
            LogUtils.w("show ad but not any load....");
        }
        return false;
    }

    @Override
    public boolean isDestroyed() {
        // Reports true only for the "splash" placement, compared without case.
        return "splash".equalsIgnoreCase(getPlace());
    }

    @Override
    public void release() {

    }

    @Override
    public void close() {

    }

    @Override
    public void prepare(Context context) {
        // An existing context is never replaced.
        if (this.context == null) {
            this.context = context;
        }
    }

    @Override
    public void setSilenced(boolean silenced) {
        // Passing true always calls loadNext on the operator, so each silencing moves the chain to
        // the next source.
        this.loadFailed = silenced;
        if (loadFailed) {
            listener4.loadNext();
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
        return loadFailed;
    }

    @Override
    public void loadAd() {
        AdsInfo.AdListBean.AdSourceBean sourceBean = getAdSource2();
        // A load needs a configured ad source and no held ad. The loading check below also stops a
        // second request while one is in flight.
        if ((rewardedAd == null) && sourceBean != null) {
            if (!loading && !isLoaded()) {
                AdReporter.reportLoad(this);
                LogUtils.i("loadAd =>  " + getPlace() + " | " + sourceBean);
                loading = true;
                // With the flag on, the configured unit id is requested with a 2500 ms HTTP
                // timeout. Otherwise the fixed unit id below is used with a default request.
                if (FeatureFlags.isVpnEnabled()) {
                    AdRequest adRequest = new AdRequest.Builder().setHttpTimeoutMillis(2500).build();
                    RewardedAd.load(context, getAdSource2().getUnit_id(), adRequest,
                            new RewardLoadCallback("Admob_rewarded_" + getAdSource2().getUnit_id()));
                } else {
                    String unitId = "ca-app-pub-3940256099942544/5224354917";
                    RewardedAd.load(context, unitId, new AdRequest.Builder().build(),
                            new RewardLoadCallback("Admob_rewarded_" + unitId));
                }
                // loading was set before the request, so a callback arriving later resets it.
                trackLoadStart();
            } else {
                LogUtils.i("loadAd but ad is loading/loaded");
            }
        } else {
            LogUtils.i("loadAd but mAd = " + rewardedAd + " | sourceBean = " + sourceBean);
        }
    }

    @Override
    public void showInto(AdsInfo.AdListBean.AdSourceBean adSource, FrameLayout containerView) {
        // Only records the source; a rewarded ad has no view to place in containerView.
        super.setAdSource(adSource);
    }

    @Override
    public boolean isCacheable() {
        // Caching is allowed only while the ad is on screen.
        return shown;
    }
}
