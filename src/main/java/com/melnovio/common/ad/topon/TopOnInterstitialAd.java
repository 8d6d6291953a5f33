/*
 * Loads and shows a TopOn interstitial through the ATInterstitial SDK on top of BaseAdLoader's
 * load flow. doLoad creates the SDK object and its listener once, on first need, and skips the
 * request when a load is already running or an ad is ready. Three flags hold the state and the
 * listener callbacks update them. A finished load clears loading and showing, while a failed load
 * clears loading and silences the source. The show callback sets showing, and the close callback
 * clears it and silences the source, so the next source takes over. show needs a ready ad and a
 * context, and refuses while showing is set.
 */
package com.melnovio.common.ad.topon;

import account.SessionManager;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdStatusInfo;
import com.anythink.core.api.AdError;
import com.anythink.interstitial.api.ATInterstitial;
import com.anythink.interstitial.api.ATInterstitialListener;
import com.tordevio.core.activity.ActivityStack;
import com.tordevio.core.log.LogUtils;
import com.melnovio.common.ad.AdManager;
import com.melnovio.common.ad.AdModels;
import com.melnovio.common.ad.AdOperator;
import com.melnovio.common.ad.AdParams;
import com.melnovio.common.ad.AdReporter;
import com.melnovio.common.ad.AdRequestInfo;
import com.melnovio.common.ad.BaseAdLoader;
import com.melnovio.common.ad.entity.AdsInfo;
import com.melnovio.common.app.AppSettings;
import com.melnovio.common.firebase.FirebaseTracker;

import org.greenrobot.eventbus.EventBus;

public class TopOnInterstitialAd extends BaseAdLoader {

    private Context context;
    /**
     * Created once in doLoad and then reused, so it keeps the unit id of the first source it was
     * built for.
     */
    private ATInterstitial interstitialAd;
    /**
     * Created in the same block as interstitialAd and attached to it on every doLoad.
     */
    private TopOnInterstitialListener listener7;
    private boolean bad;
    /**
     * Set in doLoad and cleared by the loaded and failed callbacks, by onLoadException and by the
     * ready check. When the SDK reports a load still running, it stays true until that load's
     * callback arrives.
     */
    private boolean loading;
    /**
     * True from the show callback until close or the next finished load; it blocks a second show
     * and is returned by isCacheable.
     */
    private boolean showing;

    public TopOnInterstitialAd(Context context, String place, AdOperator callback) {
        super(callback, place);
        this.context = context;
    }

    @Override
    public void prepare(Context context) {
        if (this.context == null)
            this.context = context;
    }

    // ======================= load =================================//


    @Override
    protected void doLoad() throws Throwable {
        AdsInfo.AdListBean.AdSourceBean sourceBean = getAdSource2();
        if (interstitialAd != null && sourceBean == null) {
            LogUtils.i("loadAd but mAd = " + interstitialAd + " | sourceBean = " +
                    sourceBean);
            return;
        }
        // Stops overlapping requests while an earlier load has not yet called back.
        if (loading) {
            LogUtils.i("loadAd but ad is loading");
            return;
        }
        if (isLoaded()) {
            loading = false;
            LogUtils.i("loadAd but ad is loaded");
            return;
        }
        String place = getPlace();
        LogUtils.i("loadAd =>  " + place + " | " + sourceBean);
        loading = true;

        // Records the unit under "splash" or "main", depending on the placement, before the
        // request goes out.
        AdManager.getInstance()
                .markSplashLoaded(
                        isDestroyed() ? "splash" :
                                "main",
                        sourceBean.getUnit_id());

        // Locking on this instance keeps two concurrent doLoad calls from each creating an
        // ATInterstitial.
        synchronized (TopOnInterstitialAd.this) {

            if (interstitialAd == null) {
                interstitialAd = new ATInterstitial(context, sourceBean.getUnit_id());
                listener7 = new TopOnInterstitialListener("TopOn_"
                        + place
                        + "_" + sourceBean.getUnit_id());
            }
        }

        interstitialAd.setAdListener(listener7);


        // The SDK may already hold a ready ad, for example one cached for this unit, so no new
        // request is made.
        if (interstitialAd.isAdReady() ) {
            loading = false;
            return;
        }

        ATAdStatusInfo atAdStatusInfo = interstitialAd.checkAdStatus();
        if (atAdStatusInfo != null && atAdStatusInfo.isLoading()){
            LogUtils.i("loadAd but ad is loading");
            return;
        }

        // Called before the request starts; the real result arrives later in
        // TopOnInterstitialListener.
        onLoadSuccess();
        interstitialAd.load();
    }


    @Override
    protected void loadAdInternal() throws Throwable {

    }

    @Override
    protected void onLoadException(Throwable e) {
        // Resets loading so that a later doLoad is not blocked by the guard.
        super.onLoadException(e);
        loading = false;
        reportException("topon", e);
    }

    @Override
    public String toString() {
        return "TopOnInterstitial{" +
                "mContext=" + context +
                ", unitPlace='" + getPlace() + '\'' +
                ", mAdSourceBean=" + getAdSource2() +
                ", mIsBad=" + bad +
                '}';
    }

    @Override
    public boolean isDestroyed() {
        // Any letter case of "splash" counts as the splash placement.
        return "splash".equalsIgnoreCase(getPlace());
    }

    @Override
    public void setSilenced(boolean silenced) {
        bad = silenced;
        // Silencing starts loadNextAd so the next source is tried; clearing only resets the flag.
        if (silenced) {
            loadNextAd();
        }

    }

    private void markBad() {
        setSilenced(true);
    }

    // ======================= show =================================//

    @Override
    public void showInto(AdsInfo.AdListBean.AdSourceBean source, FrameLayout into) {
        super.setAdSource(source);
    }

    @Override
    public void release() {
    }

    @Override
    public boolean isLoaded() {
        // Reads the field once, so the null check and isAdReady use the same object.
        ATInterstitial ad = interstitialAd;
        return ad != null && ad.isAdReady();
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
    public AdsInfo.AdListBean.AdSourceBean getAdSource() {
        return getAdSource2();
    }

    @Override
    public boolean isCacheable() {
        return showing;
    }


    @Override
    public boolean show(String place, @NonNull AdRequestInfo info) {

        boolean showed = false;
        LogUtils.i("show admob ad");

        String unitPlace = place;

        // Unlike a failed show in some loaders, this one starts no new load; it only returns
        // false.
        if (isLoaded()) {

            if (context == null) {
                LogUtils.i("show ad but no context");
                return showed;
            }

            if (showing) {
                LogUtils.i("show ad but is showing");
                return showed;
            }

            jumpToMain();
            // Must be set before show, because onInterstitialAdShow and onInterstitialAdVideoError
            // both read this record.
            listener7.adRecord = createAdStat(info, unitPlace);

            AdReporter.reportAdEvent(this, place);
            // The context is cast to Activity, so it must be one.
            interstitialAd.show((Activity) context);
            FirebaseTracker.getInstance()
                    .logEvent("Ads_show_call");
            showed = true;
        }else
            LogUtils.w("show ad but not any load....");

        return showed;
    }

    @Override
    public void close() {

        ActivityStack.getInstance()
                .finishMatching(new ActivityStack.ActivityFilter() {
            @Override
            public boolean matches(Activity activity) {
                return AdManager.getInstance().isAdActivity(activity);
            }
        });

    }


    private class TopOnInterstitialListener implements ATInterstitialListener {

        private final String tag;

        public TopOnInterstitialListener(String tag) {
            this.tag = tag;
        }

        public AdParams adRecord;

        private AdParams getAdRecord() {
            return adRecord;
        }

        @Override
        public void onInterstitialAdVideoStart(ATAdInfo atAdInfo) {

        }

        @Override
        public void onInterstitialAdVideoEnd(ATAdInfo atAdInfo) {

        }

        @Override
        public void onInterstitialAdShow(ATAdInfo adInfo) {
            LogUtils.i(tag+" onAdOpened ");
            // Set here rather than in show, so showing reflects what the SDK reports.
            showing = true;
            AdParams adRecord = getAdRecord();
            // The scene becomes the name of the network that served the ad, and reportSwitch
            // reports that name.
            adRecord.setCurrentScene(TopOnUtils.getNetworkName(adInfo));
            EventBus.getDefault()
                    .post(new AdModels.AdHolder(adSource, adRecord, isDestroyed()));
            FirebaseTracker.getInstance().logEvent("Ads_show_call_success");

            reportSwitch(adRecord.getCurrentScene(), adRecord.getUnitId());

        }

        @Override
        public void onInterstitialAdVideoError(AdError error) {
            LogUtils.e("onInterstitialAdVideoError:"+error.getFullErrorInfo());
            AdParams adRecord = getAdRecord();
            // Reports a show failure only; the loading, showing and bad flags are left as they
            // are.
            AdReporter.reportShowFail(TopOnInterstitialAd.this, TopOnUtils.parseNetworkName(error), adRecord.getUnitId(),
                    String.valueOf(error.getCode()), error.getDesc());
        }

        @Override
        public void onInterstitialAdLoaded() {
            showing = false;
            loading = false;

            LogUtils.i(tag+" onAdLoaded ");

            // Passes the name of the network that filled the ad; setSilenced(false) then clears
            // bad without loading the next source.
            onLoadStart(TopOnUtils.getInterstitialNetworkName(interstitialAd));
            setSilenced(false);
            recordUnitState();
        }

        @Override
        public void onInterstitialAdLoadFail(AdError error) {
            LogUtils.e("onInterstitialAdLoadFail:"+error.getFullErrorInfo());

            LogUtils.i(tag+" onAdFailedToLoad error => " + error);

            loading = false;

            String networkName = TopOnUtils.parseNetworkName(error);

            // The error is reported with its network name, a mapped code and a detail map, then
            // posted as an event before the source is silenced.
            reportEvent(networkName, TopOnUtils.mapErrorCode(error), error.getDesc(), TopOnUtils.buildErrorMap(error));
            EventBus.getDefault()
                    .post(new AdModels.AdSourceNamed(adSource, isDestroyed(), error.getDesc()));

            // Silencing triggers loadNextAd, so a failed load hands over to the next source.
            setSilenced(true);
        }

        @Override
        public void onInterstitialAdClicked(ATAdInfo adInfo) {
            LogUtils.i(tag+" onAdClicked ");
            Bundle bundle = new Bundle();
            bundle.putString("mainAd",tag);
            // The click event carries the tag, the session's user id and the IP from AppSettings;
            // a second event is named after the ad source id.
            bundle.putString("userId", String.valueOf(SessionManager.getInstance().getUserId()));
            bundle.putString("ip", AppSettings.getInstance().getIpInfo().getIp());
            FirebaseTracker.getInstance().logEvent("Ads_click",bundle);
            FirebaseTracker.getInstance().logEvent("Ads_click-"+adInfo.getAdsourceId());
            EventBus.getDefault()
              .post(new AdModels.AdWrapperHolder(adSource, isDestroyed(),
                TopOnInterstitialAd.this));
        }

        @Override
        public void onInterstitialAdClose(ATAdInfo atAdInfo) {
            LogUtils.i(tag+"  onAdClosed");


            showing = false;
            // A shown ad is not reused: markBad silences this source, which starts loadNextAd.
            markBad();
            if (AdManager.getInstance().shouldLoadAds())
                isDestroyed();

            // The record from show travels with the close event through getAdRecord.
            EventBus.getDefault()
              .post(new AdModels.SplashAdSource(adSource, isDestroyed(), listener, getAdRecord()));

        }
    }

    @Override
    protected String getLoadEventName() {
        return getLoadKey();
    }

    @Override
    protected String getUnitPrefix() {
        return getFailKey();
    }

    @Override
    protected String getFailEventName() {
        return getSuccessKey();
    }
}
