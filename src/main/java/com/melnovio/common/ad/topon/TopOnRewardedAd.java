/*
 * Wraps one TopOn reward-video ad in the BaseAdLoader contract. doLoad creates the SDK ad and its
 * listener once, attaches per-request user data and starts a load; show plays the ready ad on the
 * stored context after stamping a new show key and stat record on the listener. The inner listener
 * turns SDK callbacks into shared state: the loading and showing flags that gate doLoad and show,
 * and the isBad flag that isExpired returns. Rewards, opens, closes, clicks and failures go out as
 * EventBus posts, Firebase events and base-class reports, so doLoad must run before show can
 * succeed.
 */
package com.melnovio.common.ad.topon;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdStatusInfo;
import com.anythink.core.api.AdError;
import com.anythink.rewardvideo.api.ATRewardVideoAd;
import com.anythink.rewardvideo.api.ATRewardVideoListener;
import com.tordevio.core.activity.ActivityStack;
import com.tordevio.core.log.LogUtils;
import com.melnovio.common.activity.RewardResultActivity;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import account.SessionManager;

public class TopOnRewardedAd extends BaseAdLoader {

    /**
     * Used both to build the SDK ad in doLoad and, cast to Activity, to show it.
     */
    private Context context;
    /**
     * True from playback start until close or the next loaded callback; show refuses while it is
     * set, and isCacheable returns it.
     */
    private boolean showing ;
    /**
     * Created together with ad in doLoad, so it is null until the first load; show writes the show
     * key and stat record into it before playing.
     */
    private TopOnRewardListener listener8;
    /**
     * Blocks overlapping loads; cleared by the loaded and failed callbacks, by a load exception,
     * or when the SDK already holds a ready ad.
     */
    private boolean loading;
    private ATRewardVideoAd ad;
    /**
     * Set through setSilenced: true after a load failure until the next successful load, and
     * returned by isExpired.
     */
    private boolean isBad;
    /**
     * Set only through showInto; returned by getAdSource and carried in each EventBus post and the
     * reward report.
     */
    private AdsInfo.AdListBean.AdSourceBean adSourceBean;

    public TopOnRewardedAd(Context context, String unitId, AdOperator adOperator) {
        super(adOperator, unitId);
        this.context = context;
    }

    /**
     * Returns true only when the SDK ad is ready, a context exists and nothing is playing; each
     * refusal just logs and returns false.
     */
    @Override
    public boolean show(String adPlace, @NonNull AdRequestInfo adAdRequestInfo) {
        LogUtils.i("show admob ad");
        if (isLoaded()) {
            if (context == null) {
                LogUtils.i("show ad but no context");
                return false;
            }
            if (showing) {
                LogUtils.i("show ad but is showing");
                return false;
            }
            jumpToMain();
            // A new random key per show lets the open callback report this show once even if the
            // SDK fires it again.
            listener8.lastShowKey = UUID.randomUUID().toString();
            // The reward, open and show-failure callbacks all read this record, so it has to be
            // set before ad.show starts playback.
            listener8.adRecord = createAdStat(adAdRequestInfo, adPlace);
            com.melnovio.common.ad.AdReporter.reportAdEvent(this, adPlace);
            // Requires the stored context to be an Activity, since the SDK show call takes one.
            ad.show((Activity) context);
            FirebaseTracker.getInstance().logEvent("Ads_rewarded_show_call");
            return true;
        } else {
            LogUtils.w("show ad but not any load....");
            return false;
        }
    }

    @Override
    public AdsInfo.AdListBean.AdSourceBean getAdSource() {
        return adSourceBean;
    }

    /**
     * Records the source on the base class and on this loader; nothing is added to the given
     * layout.
     */
    @Override
    public void showInto(AdsInfo.AdListBean.AdSourceBean adSourceBean, FrameLayout adBannerFrameLayout) {
        super.setAdSource(adSourceBean);
        this.adSourceBean = adSourceBean;

    }

    /**
     * Only fills the context when none is stored, so an existing context is never replaced.
     */
    @Override
    public void prepare(Context context) {
        if (this.context == null) {
            this.context = context;
        }
    }

    @Override
    protected void loadAdInternal() throws Throwable {

    }
    /**
     * Finishes every activity in the stack that AdManager identifies as an ad activity, closing a
     * playing ad from outside.
     */
    @Override
    public void close() {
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
    protected String getLoadEventName() {
        return "Ads_rewarded_load";
    }

    @Override
    protected String getUnitPrefix() {
        return "Ads_rewarded_load_fail";
    }

    @Override
    protected String getFailEventName() {
        return "Ads_rewarded_load_success";
    }
    @Override
    protected void doLoad() throws Throwable {
        AdsInfo.AdListBean.AdSourceBean sourceBean = getAdSource2();
        // An already created ad is left untouched when no source is currently available.
        if (ad != null && sourceBean == null) {
            LogUtils.i("loadAd but mAd = " + ad + " | sourceBean = " + sourceBean);
            return;
        }
        if (loading) {
            LogUtils.i("loadAd but ad is loading");
            return;
        }
        if (isLoaded()) {
            loading = false;
            LogUtils.i("loadAd but ad is loaded");
            return;
        }
        String adPlace = getPlace();
        onLoadSuccess();
        LogUtils.i("loadAd =>  " + adPlace + " | " + sourceBean);
        loading = true;
        // The key passed is "splash" when the place is splash, otherwise "reward_ads_main".
        AdManager.getInstance().markSplashLoaded(isDestroyed() ? "splash" : "reward_ads_main", sourceBean.getUnit_id());
        // The SDK ad and its listener are created once under the lock, so later loads reuse the
        // same ad and listener.
        synchronized (this) {
            if (ad == null) {
                ad = new ATRewardVideoAd(context, sourceBean.getUnit_id());
                listener8 = new TopOnRewardListener();
                ad.setAdListener(listener8);
            }
        }
        if (ad.isAdReady()) {
            loading = false;
            return;
        }
        ATAdStatusInfo atAdStatusInfo = ad.checkAdStatus();
        // Returns with loading still true, so further doLoad calls stop at the loading check until
        // a load callback clears it.
        if (atAdStatusInfo != null && atAdStatusInfo.isLoading()) {
            LogUtils.i("loadAd but ad is loading");
            return;
        }
        String uid = String.valueOf(SessionManager.getInstance().getUserId());
        // For uid 42, time 5000 ms and random 517 this gives
        // "425000517_p#{network_placement_id}_", the placeholder being literal text.
        String request = String.format("%s_p#%s_", generateId(uid), "{network_placement_id}");
        Map<String, Object> localExtra = new HashMap<>();
        localExtra.put("user_id", uid);
        localExtra.put("user_custom_data", request);
        ad.setLocalExtra(localExtra);
        // The unit name prefixes the listener's log lines and is sent as mainAd in click events.
        listener8.adUnitName = "TopOn_" + adPlace + "_" + adSourceBean.getUnit_id();
        ad.load();

    }

    /**
     * Appends current milliseconds and a random integer from 100 to 999 to the uid with no
     * separators; uid "7", time 5000 and random 0.5 give 100 + 450 = 550, so "75000550".
     */
    protected String generateId(String uid) {
        return uid + System.currentTimeMillis() + (int) (100 + Math.random() * 900);
    }
    /**
     * Receives SDK callbacks for the single ad built in doLoad and relays them into this loader's
     * flags and reporting.
     */
    private class TopOnRewardListener implements ATRewardVideoListener {
        public String adUnitName;
        public String lastShowKey;
        public AdParams adRecord;
        // Recent show keys, so each show is reported only once
        private final List<String> shownKeys = new ArrayList<String>();

        @Override
        public void onReward(ATAdInfo atAdInfo) {
            // The reward id comes from the show id, or else from the network placement id plus the
            // current time; show id "abc" gives "showId_abc". Joined to the custom data as
            // "<custom>_<id>", it opens the pending-reward screen with session type 1 for
            // alternate loaders and 0 otherwise.
            String userCustomData = atAdInfo.getRewardUserCustomData();
            String showId = atAdInfo.getShowId();
            String networkPlacementId;
            if (!TextUtils.isEmpty(showId)) {
                networkPlacementId = "showId_" + showId;
            } else {
                networkPlacementId = atAdInfo.getNetworkPlacementId();
                if (!TextUtils.isEmpty(networkPlacementId)) {
                    networkPlacementId = "netId_" + networkPlacementId + "_" + System.currentTimeMillis();
                }
            }
            boolean alternate = isAlternate();
            String data = userCustomData + "_" + networkPlacementId;
            RewardResultActivity.startPendingReward(context, new AdModels.AdSession(getAdRecord(), data, alternate ? 1 : 0));
            reportAdResult(adSourceBean, getAdRecord().getAdId(), data, getAdRecord());
        }

        private AdParams getAdRecord() {
            return adRecord;
        }

        @Override
        public void onRewardedVideoAdPlayStart(ATAdInfo atAdInfo) {
            LogUtils.i(adUnitName + " onAdOpened ");
            showing = true;
            // showing is set even for a repeated key; only the reporting below is skipped.
            if(shownKeys.contains(lastShowKey)) {
                return;
            }
            // When more than 10 keys are held the oldest is dropped before adding, so the list
            // peaks at 11.
            if(shownKeys.size() > 10) {
                shownKeys.remove(0);
            }
            shownKeys.add(lastShowKey);
            AdParams adRecord = getAdRecord();
            String networkName = TopOnUtils.getNetworkName(atAdInfo);
            // The record is tagged with the network that served this play before it is posted and
            // reported.
            adRecord.setCurrentScene(networkName);


            org.greenrobot.eventbus.EventBus.getDefault().post(new AdModels.AdHolder(adSourceBean, adRecord, isDestroyed()));
            FirebaseTracker.getInstance().logEvent("Ads_rewarded_show_call_success");
            reportSwitch(adRecord.getAdId(), adRecord.getUnitId());
        }

        @Override
        public void onRewardedVideoAdPlayEnd(ATAdInfo atAdInfo) {

        }

        @Override
        public void onRewardedVideoAdPlayFailed(AdError adError, ATAdInfo atAdInfo) {
            // The network comes from the error text and the unit from the record stamped by show.
            AdReporter.reportShowFail(TopOnRewardedAd.this, TopOnUtils.parseNetworkName(adError), getAdRecord().getUnitId(), String.valueOf(adError.getCode()), adError.getDesc());
        }

        @Override
        public void onRewardedVideoAdClosed(ATAdInfo atAdInfo) {
            LogUtils.i(adUnitName + "  onAdClosed");
            // Clearing the flag lets show run again after the ad is dismissed.
            showing = false;
            org.greenrobot.eventbus.EventBus.getDefault().post(new AdModels.SplashAdSource(adSourceBean, isDestroyed(), true, listener, getAdRecord()));
        }

        @Override
        public void onRewardedVideoAdPlayClicked(ATAdInfo atAdInfo) {
            LogUtils.i(adUnitName + " onAdClicked ");

            Bundle bundle = new Bundle();
            bundle.putString("mainAd", adUnitName);
            bundle.putString("userId", String.valueOf(SessionManager.getInstance().getUserId()));
            bundle.putString("ip", AppSettings.getInstance().getIpInfo().getIp());
            FirebaseTracker.getInstance().logEvent("Ads_click", bundle);
            // A second event is named after the ad source id, e.g. "Ads_click-123".
            FirebaseTracker.getInstance().logEvent("Ads_click" + "-" + atAdInfo.getAdsourceId());

            org.greenrobot.eventbus.EventBus.getDefault().post(new AdModels.AdWrapperHolder(adSourceBean, isDestroyed(), TopOnRewardedAd.this));
        }

        @Override
        public void onRewardedVideoAdLoaded() {
            // Clears both flags so doLoad() and show() are no longer blocked.
            // setSilenced(false) makes isExpired() false again.
            showing = false;
            loading = false;
            LogUtils.i(adUnitName + " onAdLoaded ");
            // Reports the network of the top ready ad, or "topon" if the status lookup throws.
            onLoadStart(TopOnUtils.getNetworkNameFromAd(ad));
            setSilenced(false);
            TopOnRewardedAd.this.recordUnitState();
        }
        @Override
        public void onRewardedVideoAdFailed(AdError adError) {
            LogUtils.e("onRewardedVideoAdFailed:" + adError.getFullErrorInfo());
            LogUtils.i(adUnitName + " onAdFailedToLoad error => " + adError);
            // Clearing loading lets a later doLoad retry; setSilenced(true) also asks for the next
            // ad. The error is reported with its network, mapped code and raw fields.
            loading = false;
            TopOnRewardedAd.this.setSilenced(true);
            TopOnRewardedAd.this.reportEvent(TopOnUtils.parseNetworkName(adError), TopOnUtils.mapErrorCode(adError), adError.getDesc(), TopOnUtils.buildErrorMap(adError));
            org.greenrobot.eventbus.EventBus.getDefault().post(new AdModels.AdSourceNamed(adSourceBean, isDestroyed(), adError.getDesc()));
        }
    }

    /**
     * Only true triggers loadNextAd; false just clears the flag.
     */
    @Override
    public void setSilenced(boolean isBad) {
        this.isBad = isBad;
        if (isBad) {
            loadNextAd();
        }
    }

    protected boolean isAlternate() {
        return false;
    }

    @Override
    public boolean isLoaded() {
        // Reading the field once means the null check and the ready check see the same object.
        ATRewardVideoAd ad = this.ad;
        return ad != null && ad.isAdReady();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    /**
     * Clears loading so a throwing load does not block later loads, and reports the exception
     * under "topon".
     */
    @Override
    protected void onLoadException(Throwable throwable) {
        super.onLoadException(throwable);
        loading = false;
        TopOnRewardedAd.this.reportException("topon", throwable);
    }

    @Override
    public boolean isExpired() {
        return isBad;
    }


    @Override
    public String toString() {
        return "TopOnRewarded{" +
            "mContext=" + context +
            ", unitPlace='" + getPlace() + '\'' +
            ", mAdSourceBean=" + adSourceBean +
            ", mIsBad=" + isBad +
            '}';
    }

    @Override
    public boolean isCacheable() {
        return showing;
    }


    /**
     * True only when the place equals "splash", ignoring case; it picks the markSplashLoaded key
     * and rides along in every EventBus post.
     */
    @Override
    public boolean isDestroyed() {
        return "splash".equalsIgnoreCase(getPlace());
    }
    
}
