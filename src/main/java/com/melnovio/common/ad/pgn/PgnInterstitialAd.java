/*
 * Wraps one PAG interstitial ad for a single placement, from loading it through showing it to
 * handling its dismissal. showInto stores the ad source and builds a load listener and an
 * interaction listener, both tagged with the unit id. loadAd sends the request, and onAdLoaded
 * keeps the returned ad and attaches the interaction listener to it. show then puts the request's
 * AdParams record on that listener and displays the ad. On dismissal the ad reference is cleared
 * and, except for the splash placement, a new load starts. showInto must run before loadAd,
 * because without a load listener loadAd does nothing.
 */
package com.melnovio.common.ad.pgn;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdInteractionListener;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdLoadListener;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialRequest;
import com.tordevio.core.activity.ActivityStack;
import com.tordevio.core.log.LogUtils;
import com.melnovio.common.ad.AdManager;
import com.melnovio.common.ad.AdModels;
import com.melnovio.common.ad.AdOperator;
import com.melnovio.common.ad.AdParams;
import com.melnovio.common.ad.AdReporter;
import com.melnovio.common.ad.AdRequestInfo;
import com.melnovio.common.ad.AdSourceTask;
import com.melnovio.common.ad.entity.AdsInfo;
import com.melnovio.common.firebase.FirebaseTracker;

import org.greenrobot.eventbus.EventBus;

public class PgnInterstitialAd extends AdSourceTask {

    private Context context;
    /**
     * Non-null from onAdLoaded until onAdDismissed; isLoaded depends only on this reference.
     */
    private PAGInterstitialAd ad;
    private PgnLoadListener loadListener;
    private PgnInteractionListener interactionListener;

    private AdOperator callback;

    /**
     * Set through setSilenced and reported by isExpired.
     */
    private boolean bad;

    /**
     * The context may be null here; prepare can fill it in later.
     */
    public PgnInterstitialAd(Context context, String place, AdOperator callback) {
        super(place);
        this.callback = callback;
        this.context = context;
    }

    @Override
    public boolean show(String place, @NonNull AdRequestInfo requestInfo) {
        if (context == null) {
            LogUtils.i("show ad but no context");
            return false;
        }
        // The context is cast to Activity, so it must be one. If there is no ad or the activity is
        // finishing, control falls through to loadAd, so a failed show also starts a new load.
        if (isLoaded() && !((Activity) context).isFinishing()) {
            LogUtils.i("show ad");
            jumpToMain();
            // Must be set before ad.show, because onAdShowed reads this record and calls
            // setCurrentScene on it.
            interactionListener.adRecord = createAdStat(requestInfo, place);
            AdReporter.reportAdEvent(this, place);
            ad.show((Activity) this.context);

            return true;
        }
        LogUtils.w("TikAd", "show ad but not any load....");
        loadAd();
        return false;
    }


    @Override
    public boolean isDestroyed() {
        // The "splash" placement counts as destroyed, which stops the reload in onAdDismissed and
        // is passed along in the posted events.
        return "splash".equals(getPlace());
    }

    @Override
    public boolean isCacheable() {
        return false;
    }

    private static String getAdPosition() {
        return "pgn_video_ad";
    }

    @Override
    public void prepare(Context context) {
        // Fills the context only when none is set; an existing one is never replaced.
        if (this.context == null)
            this.context = context;
    }

    @Override
    public void showInto(AdsInfo.AdListBean.AdSourceBean source, FrameLayout into) {
        super.setAdSource(source);

        // With a null source no listeners are created, so a later loadAd returns early unless
        // earlier ones exist.
        if (source != null) {
            loadListener = new PgnLoadListener("Pgn_FullScreen_" + source.getUnit_id());
            interactionListener = new PgnInteractionListener("Pgn_FullScreen_" + source.getUnit_id());
        }
    }

    @Override
    public boolean isLoaded() {
        LogUtils.i("TikAd", "isLoaded => " + (ad != null));
        return ad != null;
    }

    @Override
    public void loadAd() {
        AdsInfo.AdListBean.AdSourceBean sourceBean = getAdSource2();

        // Returns without reporting or tracking anything when showInto has not supplied a listener
        // and a source.
        if (loadListener == null || sourceBean == null)
            return;
        AdReporter.reportLoad(this);
        trackLoadStart();
        PAGInterstitialRequest pagInterstitialRequest = new PAGInterstitialRequest();
        // Asynchronous; the result arrives in PgnLoadListener.onAdLoaded or onError.
        PAGInterstitialAd.loadAd(sourceBean.getUnit_id(), pagInterstitialRequest, loadListener);


    }

    @Override
    public void setSilenced(boolean silenced) {
        this.bad = silenced;
        // Only silencing passes control to the next source through callback.loadNext; clearing
        // just resets the flag.
        if (silenced) {
            callback.loadNext();
        }
    }

    @Override
    public boolean isExpired() {
        return bad;
    }

    class PgnInteractionListener implements PAGInterstitialAdInteractionListener {
        private final String tag;

        public PgnInteractionListener(String tag) {
            this.tag = tag;
        }

        public AdParams adRecord;

        private AdParams getAdRecord() {
            return adRecord;
        }

        @Override
        public void onAdShowed() {
            LogUtils.i("TikAd", tag + "  onADShow");
            AdParams adRecord = getAdRecord();
            adRecord.setCurrentScene(getAdPosition());
            EventBus.getDefault()
                    .post(new AdModels.AdHolder(adSource, adRecord, isDestroyed()));
            FirebaseTracker.getInstance().logEvent("Ads_show_call_success");

            AdReporter.reportShowSuccess(PgnInterstitialAd.this, adRecord.getCurrentScene(),
                    adRecord.getUnitId());
        }

        @Override
        public void onAdClicked() {
            LogUtils.i("TikAd", tag + "  onADClicked  ");

            EventBus.getDefault()
                    .post(new AdModels.AdWrapperHolder(adSource, isDestroyed(),
                            PgnInterstitialAd.this));
            // 广告被点击
        }

        @Override
        public void onAdDismissed() {
            // Reloads only for non-splash placements and only when AdManager allows ads. Clearing
            // ad makes isLoaded false until the next onAdLoaded.
            if (!isDestroyed() && AdManager.getInstance().shouldLoadAds())
                loadAd();
            ad = null;
            LogUtils.i("TikAd", tag + "  onADDismiss");

            EventBus.getDefault()
                    .post(new AdModels.SplashAdSource(adSource, isDestroyed(), listener, getAdRecord()));

        }
    }

    class PgnLoadListener implements PAGInterstitialAdLoadListener {

        String tag;

        public PgnLoadListener(String tag) {
            this.tag = tag;
        }

        @Override
        public void onAdLoaded(PAGInterstitialAd pagInterstitialAd) {
            // A null ad counts as a failure: the source is silenced, and that moves on to the next
            // one.
            if (pagInterstitialAd == null) {
                setSilenced(true);
                return;
            }
            // Clears the flag without calling loadNext, then registers the interaction listener so
            // show callbacks reach it.
            setSilenced(false);
            ad = pagInterstitialAd;
            ad.setAdInteractionListener(interactionListener);
            AdReporter.reportLoadSuccess(PgnInterstitialAd.this, getAdPosition());

        }

        @Override
        public void onError(int code, String message) {
            LogUtils.i("TikAd", tag + "  onNoAD => " + message + " | code = > " + code);
            // Only code 20001 silences this source and moves on to the next one. Other errors
            // leave it eligible, so the next show tries loading again.
            if (code == 20001) {
                setSilenced(true);
            }
            trackLoadFail(message, code);
            AdReporter.reportLoadFail(PgnInterstitialAd.this, "pgn", String.valueOf(code), message,
                    null);
        }
    }

    @Override
    public void close() {
        // Closes the ad by finishing every activity on the stack that AdManager recognises as an
        // ad activity.
        ActivityStack
                .getInstance()
                .finishMatching(new ActivityStack.ActivityFilter() {
            @Override
            public boolean matches(Activity activity) {
                return AdManager.getInstance().isAdActivity(activity);
            }
        });
    }

    @Override
    public void release() {

    }
}
