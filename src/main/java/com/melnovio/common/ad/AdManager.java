/*
 * Acts as the central singleton that starts the third-party ad SDKs, loads the per-placement
 * ad-source config and decides whether an ad may be shown, and by which operator. initAdSdk starts
 * the SDKs and calls loadAds. loadAds passes its result through onAdsLoaded to dispatchAds, which
 * hands sorted source lists to the seven placement operators the constructor creates. Most show
 * paths run the same gates (preload flag, click limit, show frequency) before asking an operator
 * to show, then fall back to other operators that already hold a loaded ad. Click history and
 * last-show times persist in global preferences, while per-scene show times live in memory in
 * showTimesMap, filled by the EventBus subscriber onEvent. The constructor registers the instance
 * on EventBus, so clicks and shows are counted only after getInstance has run once.
 */
package com.melnovio.common.ad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;

import com.bytedance.sdk.openadsdk.api.init.PAGConfig;
import com.bytedance.sdk.openadsdk.api.init.PAGSdk;
import com.facebook.ads.AudienceNetworkAds;
import com.tordevio.core.FobApp;
import com.tordevio.core.activity.ActivityStack;
import com.tordevio.core.log.LogUtils;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.gson.reflect.TypeToken;
import com.melnovio.common.BaseApp;
import com.melnovio.common.R;
import com.melnovio.common.ad.admob.AdmobUtils;
import com.melnovio.common.ad.entity.AdsInfo;
import com.melnovio.common.ad.entity.RewardResultRsp;
import com.melnovio.common.ad.fb.FbInterstitialAd;
import com.melnovio.common.ad.topon.TopOnUtils;
import com.melnovio.common.api.ApiService;
import com.melnovio.common.app.AppSettings;
import com.melnovio.common.connect.ConnectManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import rxhttp.wrapper.cahce.CacheMode;

import account.ResetEvent;
import account.SessionManager;
import error.ErrorInfo;
import app.executor.ExecutorUtils;

public class AdManager {
    /**
     * Scene tag stamped on the splash, main and back-home requests; isShowTooFrequent applies the
     * boot_ads_freq throttle only when a request's scene equals this value.
     */
    public static final String DEFAULT_SCENE_ID = String.valueOf(-920845);

    /**
     * Must be volatile for the double-checked locking in getInstance to be correct under the Java
     * memory model, so no thread sees a partly constructed instance.
     */
    private static volatile AdManager instance = null;

    private MainAdOperator mainAd;
    private SplashAdOperator splashAd;
    private BackHomeAdOperator backHomeAd;
    private ConnectAdOperator connectResultAd;
    private HomeBannerOperator homeBannerAd;
    private RewardMainOperator rewardAd;
    private TodayGiftOperator todayGiftAd;

    public RewardResultRsp rewardResult;
    public RewardResultRsp rewardResultOther;
    public final AtomicReference<String> lastFailReason = new AtomicReference<>(null);
    public final AtomicReference<AdModels.AdPlacement> pendingAd = new AtomicReference<>(null);
    public int rewardCounter = 0;
    public boolean rewardRequested = false;
    public boolean paused = false;

    /**
     * The unsynchronized first check avoids locking once the instance exists. The second check
     * inside the lock stops two threads that both saw null from each building an instance, which
     * would register two EventBus subscribers and initialize Mobile Ads twice.
     */
    public static AdManager getInstance() {
        if (instance == null) {
            synchronized (AdManager.class) {
                if (instance == null) {
                    instance = new AdManager();
                }
            }
        }
        return instance;
    }

    /**
     * A Mobile Ads init failure is only logged, so the operators are still created. Registering on
     * EventBus here is what lets onClickAd and onEvent receive events.
     */
    private AdManager() {
        try {
            MobileAds.initialize(BaseApp.getAppContext2(),
                    status -> onAdmobInitComplete(status));
        } catch (Exception e) {
            LogUtils.e("Admob init fail ==> " + e);
        }

        EventBus.getDefault().register(this);
        mainAd = new MainAdOperator();
        splashAd = new SplashAdOperator();
        backHomeAd = new BackHomeAdOperator();
        connectResultAd = new ConnectAdOperator();
        homeBannerAd = new HomeBannerOperator();
        rewardAd = new RewardMainOperator();
        todayGiftAd = new TodayGiftOperator();
    }

    /**
     * Routes each config entry to its operator by case-insensitive ad_place name, and skips
     * unknown names. A placement with an empty source list leaves that operator's earlier sources
     * in place. Each list is sorted in place by AdSourceBean's natural ordering before hand-off.
     * Callers check that getAd_list() is non-empty first, since iterating a null list would throw.
     */
    private void dispatchAds(AdsInfo adsdata) {
        for (AdsInfo.AdListBean adList : adsdata.getAd_list()) {
            if ("splash".equalsIgnoreCase(adList.getAd_place())) {
                List<AdsInfo.AdListBean.AdSourceBean> adSources = adList.getAd_source();
                if (com.tordevio.core.util.ListUtils.isNotEmpty(adSources)) {
                    Collections.sort(adSources);
                    splashAd.setAdSources(adSources);
                }
            } else if ("main".equalsIgnoreCase(adList.getAd_place())) {
                List<AdsInfo.AdListBean.AdSourceBean> adSources = adList.getAd_source();
                if (com.tordevio.core.util.ListUtils.isNotEmpty(adSources)) {
                    Collections.sort(adSources);
                    mainAd.setAdSources(adSources);
                }
            } else if ("back_home".equalsIgnoreCase(adList.getAd_place())) {
                List<AdsInfo.AdListBean.AdSourceBean> adSources = adList.getAd_source();
                if (com.tordevio.core.util.ListUtils.isNotEmpty(adSources)) {
                    Collections.sort(adSources);
                    backHomeAd.setAdSources(adSources);
                }
            } else if ("connect_result".equalsIgnoreCase(adList.getAd_place())) {
                List<AdsInfo.AdListBean.AdSourceBean> adSources = adList.getAd_source();
                if (com.tordevio.core.util.ListUtils.isNotEmpty(adSources)) {
                    Collections.sort(adSources);
                    connectResultAd.setAdSources(adSources);
                }
            } else if ("home_banner".equalsIgnoreCase(adList.getAd_place())) {
                List<AdsInfo.AdListBean.AdSourceBean> adSources = adList.getAd_source();
                if (com.tordevio.core.util.ListUtils.isNotEmpty(adSources)) {
                    Collections.sort(adSources);
                    homeBannerAd.setAdSources(adSources);
                }
            } else if ("reward_ads_main".equalsIgnoreCase(adList.getAd_place())) {
                List<AdsInfo.AdListBean.AdSourceBean> adSources = adList.getAd_source();
                if (com.tordevio.core.util.ListUtils.isNotEmpty(adSources)) {
                    Collections.sort(adSources);
                    rewardAd.setAdSources(adSources);
                    // Only the reward placement has side effects: it marks reward ads active for
                    // isRewardShowing and posts a ResetEvent on the default EventBus.
                    setRewardAdActive(true);
                    EventBus.getDefault().post(new ResetEvent());
                }
            } else if ("today_gift".equalsIgnoreCase(adList.getAd_place())) {
                List<AdsInfo.AdListBean.AdSourceBean> adSources = adList.getAd_source();
                if (com.tordevio.core.util.ListUtils.isNotEmpty(adSources)) {
                    Collections.sort(adSources);
                    todayGiftAd.setAdSources(adSources);
                }
            }
        }
    }

    /**
     * Parses the string returned by BaseApp.getChannelName() as AdsInfo JSON. Any failure is
     * printed and replaced by an empty AdsInfo, so callers get an empty ad list rather than an
     * exception.
     */
    private AdsInfo readLocalAds()  {
        try {
            String json = BaseApp.getChannelName();
            LogUtils.i("default adJson => " + json);
            return com.tordevio.core.util.JsonUtils.fromJsonString(json, AdsInfo.class);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return new AdsInfo();
    }

    private final String LOCAL_CONFIG_KEY = "key_locally_config";
    /**
     * Package-private switch toggled by disableAds and enableAds and combined with the user's
     * expiry state in isAdsEnabled.
     */
    boolean adEnabled = true;
    /**
     * Filled by fetchAdvertisingId about five seconds after initAdSdk and null until then;
     * onClickAd sends it with click-limit reports.
     */
    private String adId;
    private boolean skipAd = false;
    /**
     * Defaults to true, which makes shouldLoadAds return true without consulting the connection
     * state.
     */
    private boolean configLoaded = true;
    /**
     * Stays empty until initAdSdk receives a non-empty Pangle id; isPgnIdSet reports on it.
     */
    private String pgnAppId = "";

    /**
     * Picks the first config source. The preference defaults to true and is written back as false
     * at once, so only the first run ever tries the local config first; later runs start from an
     * empty AdsInfo. An empty list from that step falls through to ApiService with
     * READ_CACHE_FAILED_REQUEST_NETWORK, which reads the cache first and uses the network if there
     * is no cache. Any stream error becomes readLocalAds(), and the result reaches onAdsLoaded on
     * the main thread.
     */
    @SuppressLint("CheckResult")
    private void loadAds() {
        boolean useLocal = false;
        try {
            // If reading the flag throws, useLocal stays false and the cache and network path is
            // used.
            useLocal = (boolean) com.tordevio.core.util.PrefsUtils.getGlobalValue(LOCAL_CONFIG_KEY, true);
            com.tordevio.core.util.PrefsUtils.putGlobalValue(LOCAL_CONFIG_KEY, false);
        } catch (Throwable error) {
            error.printStackTrace();
        }
        Observable.just(useLocal)
                .map(ok -> ok ? readLocalAds() : new AdsInfo())
                .flatMap(adsInfo -> (adsInfo.getAd_list() == null || adsInfo.getAd_list().isEmpty())
                        ? ApiService.getInstance().getAds(CacheMode.READ_CACHE_FAILED_REQUEST_NETWORK)
                        : Observable.just(adsInfo))
                .onErrorReturn(throwable -> {
                    LogUtils.w("read ad no cache  => " + throwable);
                    return readLocalAds();
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> onAdsLoaded(response), new ActionConsumer(this));
    }

    /**
     * Millisecond windows: 24 hours (24*60*60*1000) for click and native-show history, and five
     * minutes for the splash expiry.
     */
    private final static long ONE_DAY_MILLIS = 86400000L;
    private final static long ONE_MINUTE_MILLIS = 60000L;
    private final static long FIVE_MINUTES_MILLIS = ONE_MINUTE_MILLIS * 5L;

    /**
     * Preference keys that hold the server time of the last successful show per placement. The
     * expiry checks subtract them from the current server time, and a missing value reads as 0.
     */
    private final static String SPLASH_SHOW_TIME_KEY = "SPLASH_AD_SHOW_TIME";
    private final static String HOME_REWARD_SHOW_TIME_KEY = "HOME_REWARD_AD_SHOW_TIME";
    private final static String TODAY_GIFT_REWARD_SHOW_TIME_KEY = "today_gift_REWARD_AD_SHOW_TIME";

    private NativeAdView nativeAdView;
    private final static String RESULT_SHOW_TIME_KEY = "RESULT_AD_SHOW_TIME";
    /**
     * Unlike the keys around it, this stores a yyyy.MM.dd date string rather than a timestamp.
     */
    private final static String TODAY_GIFT_HAD_SHOW_KEY = "TODAY_GIFT_HAD_SHOW";
    private final static String HOME_BANNER_SHOW_TIME_KEY = "HOME_BANNER_AD_SHOW_TIME";
    /**
     * Holds the result of the latest main-ad attempt that got past the gates in
     * showMainAdInternal. It is reset only at that point, so after a successful show it stays true
     * until the next attempt gets that far, and showConnectAd refuses while it is true.
     */
    public boolean showPending;

    public boolean showConnectAd(boolean reportFailure) {
        if (isMainAdShowing()) {
            return false;
        }
        return showMainAdNow(reportFailure);
    }

    /**
     * Same as showConnectAd but without the showPending guard, so it tries a show even while a
     * previous main show is still recorded.
     */
    public boolean showMainAdDirect(boolean reportFailure) {
        return showMainAdNow(reportFailure);
    }

    // true once more than ten seconds have passed since markBackgroundTime()
    public boolean isBackgroundOverTenSeconds() {
        // lastBackgroundTime starts at 0, so before markBackgroundTime has ever run the difference
        // is the whole epoch time and this returns true.
        boolean over = System.currentTimeMillis() - lastBackgroundTime > 10 * 1000L;
        LogUtils.i("isBackOverTenSeconds ==> " + over);
        return over;
    }

    private long lastBackgroundTime;

    public void markBackgroundTime() {
        lastBackgroundTime = System.currentTimeMillis();
    }

    /**
     * Passes ActivityStack.finishMatching a filter that selects the activities isAdActivity
     * recognizes as AdMob, Audience Network or TopOn screens.
     */
    public void registerActivityAdListener() {
        ActivityStack.getInstance().finishMatching(new ActivityStack.ActivityFilter() {
            @Override
            public boolean matches(Activity activity) {
                return isAdActivity(activity);
            }
        });
    }

    public boolean isSkipAd() {
        return skipAd;
    }

    public void setSkipAd(boolean skipAd) {
        this.skipAd = skipAd;
    }

    public void setConfigLoaded(boolean configLoaded) {
        this.configLoaded = configLoaded;
    }

    /**
     * Reads the list kept by recordNativeAdShow, oldest first. It blocks only when the list is
     * full (30 entries) and its oldest entry is at most a day before time. With 30 shows and the
     * first 23 hours ago it returns false; with the first 25 hours ago it returns true. Fewer than
     * 30 entries, or no stored list, allows the show.
     */
    public boolean canShowNativeAd(long time) {
        final String key = "native_ad_show_times";
        String jsonString = (String) com.tordevio.core.util.PrefsUtils.getGlobalValue(key, "");
        if (!jsonString.isEmpty()) {
            List<Long> times = com.tordevio.core.util.JsonUtils.fromJsonType(jsonString, new TypeToken<List<Long>>() {
            }.getType());
            if (times.size() >= 30) {
                long first = times.get(0);
                if (time - first <= ONE_DAY_MILLIS) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * True when more than five minutes of server time have passed since the last successful splash
     * show; with no stored time, the default of 0 makes it true.
     */
    public boolean isSplashExpired() {
        long showTime = (long) com.tordevio.core.util.PrefsUtils.getGlobalValue(SPLASH_SHOW_TIME_KEY, 0L);
        long intervalTime = com.tordevio.core.util.ServerTimeUtils.currentTimeMillis() - showTime;
        return intervalTime > FIVE_MINUTES_MILLIS;
    }

    public boolean isMainAdReady(){
        return mainAd != null && mainAd.hasLoadedAd();
    }

    /**
     * Builds an empty-id request tagged with DEFAULT_SCENE_ID, so the boot_ads_freq throttle
     * applies, and turns on both start and failure reporting.
     */
    public boolean showSplash(Activity context) {
        AdRequest2 adRequest = AdRequest2.createWithId("");
        adRequest.setSceneTag(DEFAULT_SCENE_ID);
        return showSplashAdInternal(context, adRequest, true, true);
    }

    public boolean showSplashWithFlags(Activity activity, boolean recordStart, boolean recordFailure) {
        AdRequest2 adRequest = AdRequest2.createWithId("");
        adRequest.setSceneTag(DEFAULT_SCENE_ID);
        return showSplashAdInternal(activity, adRequest, recordStart, recordFailure);
    }
    /**
     * recordFailure does double duty: it also reaches showSplashAdPlace as fallbackToMain. Turning
     * off failure reports therefore also turns off showing a loaded main ad in place of the
     * splash.
     */
    private boolean showSplashAdInternal(Activity context, AdRequest2 adRequest, boolean recordStart, boolean recordFailure) {
        if (splashAd == null) {
            LogUtils.w("showSplash but mSplash is null");
            return false;
        }
        if (recordStart) {
            reportAdRequest("splash");
        }
        boolean ok = showSplashAdPlace(context, "splash", adRequest, recordFailure);
        if (recordFailure) {
            reportAdFailure("splash", adRequest, ok);
        }
        return ok;
    }

    /**
     * Sends the placement name to the tracker's reportShowFail. The show methods call it before an
     * attempt, subject to their recordStart flag where they have one.
     */
    private void reportAdRequest(String placement) {
        com.melnovio.common.report.ReportManager.getInstance().getEventTracker().reportShowFail(placement);
    }

    /**
     * Reports only failed attempts, attaching the request's state object as the gate checks left
     * it.
     */
    private void reportAdFailure(String placement, AdRequest2 adRequest, boolean ok) {
        if (!ok) {
            com.melnovio.common.report.ReportManager.getInstance().getEventTracker().reportShowFailWithAd(placement, adRequest.getState());
        }
    }

    /**
     * Lists of elapsedRealtime show times per key, guarded by synchronizing on the map itself.
     * onEvent fills them under source names, and isShowTooFrequent reads them under scene names.
     * They are held in memory only, and clearShowRecords empties them.
     */
    private final Map<String, List<Long>> showTimesMap = new HashMap<>();

    public void clearShowRecords() {
        showTimesMap.clear();
    }

    /**
     * Throttles only requests whose scene equals sceneId, and only when boot_ads_freq is positive.
     * It compares the newest recorded time for that scene with elapsedRealtime, which is monotonic
     * and ignores wall-clock changes. Example: with boot_ads_freq 30 and a last show 12 seconds
     * ago, 12000 < 30000, so it returns true and puts "30" into waitTime; at 31 seconds it returns
     * false.
     */
    private boolean isShowTooFrequent(AdRequest2 adRequest, String sceneId, AtomicReference<String> waitTime) {
        if (adRequest == null) {
            return false;
        }
        if (!TextUtils.isEmpty(sceneId) && sceneId.equals(adRequest.getScene())) {
            int often = AppSettings.getInstance().getAppInfo().boot_ads_freq;
            if (often <= 0) return false;
            synchronized (showTimesMap) {
                final List<Long> times = showTimesMap.get(adRequest.getScene());
                if (times != null && !times.isEmpty()) {
                    final long now = SystemClock.elapsedRealtime();
                    final Long last = times.get(times.size() - 1);
                    if (last != null && (now - last) < TimeUnit.SECONDS.toMillis(often)) {
                        waitTime.set(String.valueOf(often));
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * enablePreload is set before any gate, so a blocked request still carries it. A click-limit
     * block also enables the listener, while a frequency block instead tags the wait in seconds
     * and asks for auto-show. Only a successful splash show records SPLASH_SHOW_TIME_KEY; a
     * fallback main show does not, so isSplashExpired ignores it.
     */
    private boolean showSplashAdPlace(Activity context, String placement, AdRequest2 adRequest, boolean fallbackToMain) {
        adRequest.getState().enablePreload();
        if (isOverClickLimit()) {
            LogUtils.w("showSplash but overClickTimes!!!");
            adRequest.getState().enableListener();
            return false;
        }
        AtomicReference<String> waitTime = new AtomicReference<>();
        if (isShowTooFrequent(adRequest, DEFAULT_SCENE_ID, waitTime)) {
            adRequest.getState().setTag(waitTime.get()).setAutoShow(true);
            return false;
        }
        boolean show = splashAd.show(context, placement, adRequest);
        if (show) {
            com.tordevio.core.util.PrefsUtils.putGlobalValue(SPLASH_SHOW_TIME_KEY, com.tordevio.core.util.ServerTimeUtils.currentTimeMillis());
        } else if (fallbackToMain) {
            if (mainAd != null && mainAd.hasLoadedAd()) {
                show = mainAd.show(context, placement, adRequest);
            }
        }
        return show;
    }

    private boolean showMainAdNow(boolean recordFailure) {
        AdRequest2 adRequest = AdRequest2.createEmpty();
        adRequest.setSceneTag(DEFAULT_SCENE_ID);
        return showMainAd(adRequest, recordFailure);
    }

    /**
     * Renders the connect-result native ad into adContainer before asking the operator to show.
     * Unlike the splash path there is no frequency gate and no fallback operator. A success
     * updates RESULT_SHOW_TIME_KEY, which isResultAdExpired reads.
     */
    private boolean showResultAd(FrameLayout adContainer, String placement, AdRequest2 adRequest) {
        adRequest.getState().enablePreload();
        if (isOverClickLimit()) {
            LogUtils.w("showResultHome but overClickTimes!!!");
            adRequest.getState().enableListener();
            return false;
        }
        connectResultAd.renderNative(adContainer);
        boolean show = connectResultAd.showWithoutContext(placement, adRequest);
        if (show) {
            com.tordevio.core.util.PrefsUtils.putGlobalValue(RESULT_SHOW_TIME_KEY, com.tordevio.core.util.ServerTimeUtils.currentTimeMillis());
        }
        return show;
    }

    private boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isDestroyed() && !activity.isFinishing();
    }

    /**
     * Keeps a sliding window of at most 30 timestamps for canShowNativeAd: when 30 are stored, the
     * oldest is dropped before appending. With no stored string, a one-element list is written.
     */
    public void recordNativeAdShow(long time) {
        final String key = "native_ad_show_times";
        String jsonString = (String) com.tordevio.core.util.PrefsUtils.getGlobalValue(key, "");
        if (!jsonString.isEmpty()) {
            List<Long> times = com.tordevio.core.util.JsonUtils.fromJsonType(jsonString, new TypeToken<List<Long>>() {
            }.getType());
            if (!com.tordevio.core.util.ListUtils.isEmpty(times)) {
                if (times.size() >= 30) {
                    times.remove(0);
                }
                times.add(time);
                com.tordevio.core.util.PrefsUtils.putGlobalValue(key, com.tordevio.core.util.JsonUtils.toJson(times));
            }
        } else {
            List<Long> times = new ArrayList<>();
            times.add(time);
            com.tordevio.core.util.PrefsUtils.putGlobalValue(key, com.tordevio.core.util.JsonUtils.toJson(times));
        }
    }

    /**
     * Starts loading a main ad only when nothing is already available or in flight. It returns
     * false if the main or splash operator holds a loaded ad, if the main operator is loading for
     * SECOND_MATCHER, or if the click limit is reached; otherwise it calls loadMainAd and returns
     * true. The getInstance() calls resolve to this same singleton.
     */
    public boolean canPreloadAd() {
        if (getInstance().hasLoadedAd() || getInstance().isMainAdVisible()) {
            return false;
        }
        if (getInstance().isOverClickLimit()) {
            return false;
        }
        getInstance().loadMainAd();
        return true;
    }

    public void initBackHomeAd(Context activity) {
        if (backHomeAd != null) {
            backHomeAd.registerContext(activity);
        }
    }

    /**
     * This and the neighbouring view methods only register a context and container with the
     * matching operator, doing nothing for a null operator.
     */
    public void showHomeBannerView(Context context, FrameLayout adContainer) {
        if (homeBannerAd != null) {
            homeBannerAd.register(context, adContainer);
        }
    }

    public void showRewardView(Context context, FrameLayout adContainer) {
        if (rewardAd != null) {
            rewardAd.register(context, adContainer);
        }
    }

    public void showConnectResultView(Context context, FrameLayout adContainer) {
        if (connectResultAd != null) {
            connectResultAd.register(context, adContainer);
        }
    }

    public void showSplashView(Context context, FrameLayout adContainer) {
        if (splashAd != null) {
            splashAd.register(context, adContainer);
        }
    }

    public void showTodayGiftView(Context context, FrameLayout adContainer) {
        if (todayGiftAd != null) {
            todayGiftAd.register(context, adContainer);
        }
    }

    public void showMainAdView(Context context, FrameLayout adContainer) {
        mainAd.register(context, adContainer);
    }

    /**
     * The load methods here each ask one operator to fetch its next source through loadNext;
     * resumeHomeBanner is the banner's load entry point.
     */
    public void loadConnectResultAd() {
        if (connectResultAd != null) {
            connectResultAd.loadNext();
        }
    }

    public void loadTodayGiftAd() {
        if (todayGiftAd != null) {
            todayGiftAd.loadNext();
        }
    }

    public void resumeHomeBanner() {
        if (homeBannerAd != null) {
            homeBannerAd.loadNext();
        }
    }

    public void loadRewardAd() {
        if (rewardAd != null) {
            rewardAd.loadNext();
        }
    }

    /**
     * Skips loading when a reward ad is already loaded or when the operator reports a load in
     * progress through hasLoadingAd, which avoids a second parallel load.
     */
    public void loadRewardAdIfIdle() {
        if (!isRewardAdReady() && !isRewardAdShowing()) {
            loadRewardAd();
        }
    }

    public void loadMainAd() {
        mainAd.loadNext();
    }

    /**
     * The release and destroy methods hand cleanup to each operator's release. None of them clears
     * the manager's operator fields, so the same operators can load again later.
     */
    public void releaseBackHomeAd() {
        if (backHomeAd != null) {
            backHomeAd.release();
        }
    }

    public void destroyHomeBannerAd() {
        if (homeBannerAd != null) {
            homeBannerAd.release();
        }
    }

    public void destroyRewardAd() {
        if (rewardAd != null) {
            rewardAd.release();
        }
    }

    public void destroyMainAd() {
        if (mainAd != null) {
            mainAd.release();
        }
    }

    public void releaseConnectResultAd() {
        if (connectResultAd != null) {
            connectResultAd.release();
        }
    }

    public void releaseSplashAd() {
        if (splashAd != null) {
            splashAd.release();
        }
    }

    public void destroyTodayGiftAd() {
        if (todayGiftAd != null) {
            todayGiftAd.release();
        }
    }

    /**
     * Always reports the request start and reports any failure together with the request state.
     */
    public boolean showBackHome(Lifecycle lifeCycle) {
        if (backHomeAd == null) {
            return false;
        }
        AdRequest2 adRequest = AdRequest2.createEmpty();
        adRequest.setSceneTag(DEFAULT_SCENE_ID);
        reportAdRequest("back_home");
        boolean ok = showBackHomeAd(lifeCycle, "back_home", adRequest);
        reportAdFailure("back_home", adRequest, ok);
        return ok;
    }

    /**
     * The lifecycle gate comes first: unless the screen is at least RESUMED and the user is an old
     * user, the request is only marked for auto-show. After the click-limit and frequency gates,
     * it tries the back-home operator, then a loaded main ad, then a loaded splash ad, each under
     * the back_home placement name.
     */
    private boolean showBackHomeAd(Lifecycle lifeCycle, String placement, AdRequest2 adRequest) {
        if (!(lifeCycle.getCurrentState().isAtLeast(Lifecycle.State.RESUMED) && AppSettings.getInstance().isOldUser())) {
            adRequest.getState().setAutoShow(true);
            return false;
        }
        adRequest.getState().enablePreload();
        if (isOverClickLimit()) {
            LogUtils.w("showBackHome but overClickTimes!!!");
            adRequest.getState().enableListener();
            return false;
        }
        AtomicReference<String> waitTime = new AtomicReference<>();
        if (isShowTooFrequent(adRequest, DEFAULT_SCENE_ID, waitTime)) {
            adRequest.getState().setTag(waitTime.get()).setAutoShow(true);
            return false;
        }
        boolean show = backHomeAd.showWithoutContext(placement, adRequest);
        if (!show) {
            // fall back to another placement that already has a loaded ad
            if (mainAd != null && mainAd.hasLoadedAd()) {
                show = mainAd.showWithoutContext(placement, adRequest);
                LogUtils.i("showBackHome but use mainAd isShow => " + show);
            }
            if (!show) {
                if (splashAd != null && splashAd.hasLoadedAd()) {
                    show = splashAd.showWithoutContext(placement, adRequest);
                    LogUtils.i("showBackHome but use splashAd isShow => " + show);
                }
            }
        }
        return show;
    }

    /**
     * A server-side exchange flag on the user info wins outright. Otherwise it compares today's
     * device-local date, as yyyy.MM.dd, with the date stored by markTodayGiftShown, so the answer
     * turns false again at local midnight. An empty stored value never matches.
     */
    public boolean isTodayGiftShownToday() {
        if (SessionManager.getInstance().getUserInfoOrEmpty().today_video_exchanged) {
            return true;
        }
        String chinaDate = (String) com.tordevio.core.util.PrefsUtils.getGlobalValue(TODAY_GIFT_HAD_SHOW_KEY, "");
        String curDate = com.tordevio.core.util.DateFormatUtils.formatTimestamp(System.currentTimeMillis(), "yyyy.MM.dd");
        LogUtils.e("curDate", curDate);
        return curDate.equals(chinaDate);
    }

    public void markTodayGiftShown() {
        com.tordevio.core.util.PrefsUtils.putGlobalValue(TODAY_GIFT_HAD_SHOW_KEY, com.tordevio.core.util.DateFormatUtils.formatTimestamp(System.currentTimeMillis(), "yyyy.MM.dd"));
    }

    /**
     * The request gets no scene tag, and showHomeBannerAd has no frequency gate; the request start
     * and any failure are both reported.
     */
    public boolean showHomeBanner() {
        if (homeBannerAd == null) {
            return false;
        }
        AdRequest2 adRequest = AdRequest2.createEmpty();
        reportAdRequest("home_banner");
        final boolean ok = showHomeBannerAd("home_banner", adRequest);
        reportAdFailure("home_banner", adRequest, ok);
        return ok;
    }

    /**
     * Reads and writes share the HAS_LOAD_PLASH_ prefix. Values live only in memory, and a missing
     * key returns null.
     */
    public String getSplashLoaded(String key) {
        return splashLoadedMap.get("HAS_LOAD_PLASH_" + key);
    }

    private Map<String, String> splashLoadedMap = new HashMap<>();

    public void markSplashLoaded(String key, String value) {
        splashLoadedMap.put("HAS_LOAD_PLASH_" + key, value);
    }

    /**
     * Always reports the start and any failure, and passes the container through so the native ad
     * is rendered into it before the show.
     */
    public boolean showConnectResult(FrameLayout adContainer) {
        if (connectResultAd == null) {
            return false;
        }
        AdRequest2 adRequest = AdRequest2.createEmpty();
        reportAdRequest("connect_result");
        final boolean ok = showResultAd(adContainer, "connect_result", adRequest);
        reportAdFailure("connect_result", adRequest, ok);
        return ok;
    }

    public void closeConnectResultAd() {
        if (connectResultAd != null) {
            connectResultAd.closeConnectResultAds();
        }
    }

    public void disableAds() {
        adEnabled = false;
    }

    /**
     * Requires an old user and a RESUMED lifecycle; otherwise it only marks the request for
     * auto-show. There is no click-limit or frequency gate and no fallback operator. A success
     * stores HOME_REWARD_SHOW_TIME_KEY.
     */
    private boolean showRewardAd(Lifecycle lifeCycle, String placement, AdRequest2 adRequest2) {
        if (!(AppSettings.getInstance().isOldUser() && lifeCycle.getCurrentState().isAtLeast(Lifecycle.State.RESUMED))) {
            adRequest2.getState().setAutoShow(true);
            return false;
        }
        adRequest2.getState().enablePreload();
        boolean show = rewardAd.showWithoutContext(placement, adRequest2);
        if (show) {
            com.tordevio.core.util.PrefsUtils.putGlobalValue(HOME_REWARD_SHOW_TIME_KEY, com.tordevio.core.util.ServerTimeUtils.currentTimeMillis());
        }
        return show;
    }

    public NativeAdView getNativeAdView() {
        return nativeAdView;
    }

    public void setNativeAdView(NativeAdView mNativeAdView) {
        this.nativeAdView = mNativeAdView;
    }

    /**
     * onlyForNative and isPreload are forwarded as recordStart and recordFailure, so here they
     * only control reporting.
     */
    public boolean showRewardAdNow(Lifecycle lifeCycle, boolean onlyForNative, boolean isPreload) {
        AdRequest2 adRequest = AdRequest2.createEmpty();
        return showRewardAdWithLifecycle(lifeCycle, adRequest, onlyForNative, isPreload);
    }

    /**
     * Mirrors showRewardAd for the today-gift operator, with the same old-user and RESUMED gate,
     * and stores TODAY_GIFT_REWARD_SHOW_TIME_KEY on success.
     */
    private boolean showTodayGiftAdInternal(Lifecycle lifeCycle, String placement, AdRequest2 adRequest2) {
        if (!(AppSettings.getInstance().isOldUser() && lifeCycle.getCurrentState().isAtLeast(Lifecycle.State.RESUMED))) {
            adRequest2.getState().setAutoShow(true);
            return false;
        }
        adRequest2.getState().enablePreload();
        boolean show = todayGiftAd.showWithoutContext(placement, adRequest2);
        if (show) {
            com.tordevio.core.util.PrefsUtils.putGlobalValue(TODAY_GIFT_REWARD_SHOW_TIME_KEY, com.tordevio.core.util.ServerTimeUtils.currentTimeMillis());
        }
        return show;
    }

    public boolean showTodayGiftAd(Lifecycle lifeCycle, AdRequest2 adRequest, boolean recordStart, boolean recordFailure) {
        LogUtils.i("showAd");
        if (todayGiftAd == null) {
            return false;
        }
        if (recordStart) {
            reportAdRequest("today_gift");
        }
        boolean ok = showTodayGiftAdInternal(lifeCycle, "today_gift", adRequest);
        if (recordFailure) {
            reportAdFailure("today_gift", adRequest, ok);
        }
        return ok;
    }

    public boolean isMainAdShowing() {
        return showPending;
    }

    /**
     * The request start is always reported; only failure reporting depends on the flag.
     */
    private boolean showMainAd(AdRequest2 adRequest, boolean recordFailure) {
        if (mainAd == null) {
            LogUtils.w("showMain but mMainAd is null");
            return false;
        }
        reportAdRequest("main");
        boolean ok = showMainAdInternal("main", adRequest);
        if (recordFailure) {
            reportAdFailure("main", adRequest, ok);
        }
        return ok;
    }

    /**
     * Runs the shared gates, then one more: if ConnectManager's vpnRunning flag is set, it is
     * reset to false and this attempt returns false, so the next attempt that passes the earlier
     * gates is skipped once. After that it tries the main operator, then a loaded splash ad, then
     * a loaded back-home ad.
     */
    private boolean showMainAdInternal(String placement, AdRequest2 adRequest) {
        adRequest.getState().enablePreload();
        if (isOverClickLimit()) {
            LogUtils.w("showMain but overClickTimes!!!");
            adRequest.getState().enableListener();
            return false;
        }
        AtomicReference<String> waitTime = new AtomicReference<>();
        if (isShowTooFrequent(adRequest, DEFAULT_SCENE_ID, waitTime)) {
            adRequest.getState().setTag(waitTime.get()).setAutoShow(true);
            return false;
        }
        if (ConnectManager.getInstance().vpnRunning) {
            ConnectManager.getInstance().vpnRunning = false;
            LogUtils.w("showMain but RewardSucceedConnected!!!");
            return false;
        }
        // Cleared only here, so an attempt stopped by an earlier gate leaves the previous value
        // for isMainAdShowing.
        showPending = false;
        if (mainAd != null) {
            showPending = mainAd.showWithoutContext(placement, adRequest);
            if (!showPending) {
                if (splashAd != null && splashAd.hasLoadedAd()) {
                    showPending = splashAd.showWithoutContext(placement, adRequest);
                }
                if (!showPending) {
                    if (backHomeAd != null && backHomeAd.hasLoadedAd()) {
                        showPending = backHomeAd.showWithoutContext(placement, adRequest);
                    }
                }
            }
        }
        return showPending;
    }

    /**
     * Overload without TopOn ids; TopOnUtils.init is still called, with null ids.
     */
    public void initAdSdk(boolean isVip, String pgnId, String fbId) {
        initAdSdk(isVip, pgnId, fbId, null, null);
    }

    /**
     * Always starts TopOn. Pangle starts only for a non-empty pgnId, and Audience Network only for
     * a non-empty fbId, although the id itself is not passed to it. It then loads config through
     * loadAds and, separately, fires a network request with an 8-second timeout that writes the
     * cache on success, which later cache-first reads can use. isVip is only logged.
     */
    public void initAdSdk(boolean isVip, String pgnId, String fbId, String toponId, String toponId2) {
        LogUtils.i("initAdData isVip => " + isVip + " | pgnId = " + pgnId + " | facebookId = " + fbId + " | toponAppId = " + toponId + " | toponAppKey = " + toponId2);
        final Context context = FobApp.getAppContext();
        TopOnUtils.init(context, toponId, toponId2);
        if (!TextUtils.isEmpty(pgnId)) {
            try {
                // Stored before init, so isPgnIdSet is true even if Pangle initialization throws.
                this.pgnAppId = pgnId;
                initPangleSdk(context, pgnId);
            } catch (Exception e) {
                LogUtils.w("init pgn error => " + e);
            }
        }
        if (!TextUtils.isEmpty(fbId)) {
            AudienceNetworkAds.initialize(context);
        }
        loadAds();
        ApiService.getInstance().getAds(CacheMode.NETWORK_SUCCESS_WRITE_CACHE)
                .timeout(8L, TimeUnit.SECONDS)
                .subscribe();
        // The advertising-ID lookup is deferred five seconds; adId stays null until it completes.
        ExecutorUtils.postDelayed(() -> fetchAdvertisingId(), 5000L);
    }

    /**
     * Any failure is logged and leaves adId unchanged, as does a null info.
     */
    private void fetchAdvertisingId() {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(FobApp.getAppContext());
            if (info != null) {
                adId = info.getId();
                LogUtils.i("getAdId => " + adId);
            }
        } catch (Exception e) {
            LogUtils.w("getAdId is error => " + e);
        }
    }

    public boolean isPgnIdSet() {
        return !TextUtils.isEmpty(pgnAppId);
    }

    /**
     * Configures Pangle with debug logging off, child-directed and GDPR consent set to 0, texture
     * view off and multi-process support on; success and failure are only logged.
     */
    private void initPangleSdk(Context context, String appId) {
        PAGSdk.init(context, new PAGConfig.Builder()
                        .debugLog(false)
                        .appId(appId)
                        .appIcon(R.drawable.ic_launcher)
                        .titleBarTheme(1)
                        .setChildDirected(0)
                        .setGDPRConsent(0)
                        .setPackageName(context.getPackageName())
                        .useTextureView(false).supportMultiProcess(true).build(),
                new PAGSdk.PAGInitCallback() {
                    @Override
                    public void success() {
                        LogUtils.e("Pgn init success");
                    }

                    @Override
                    public void fail(int code, String msg) {
                        LogUtils.e("Pgn init fail, code:" + code + ", reason:" + msg);
                    }
                });
    }

    private static void onAdmobInitComplete(InitializationStatus initializationStatus) {
        LogUtils.i("TikAd", "MobileAds init Complete");
    }

    public void initToponSdk() {
        TopOnUtils.updateCustomMap();
    }

    public void recycleHomeBanner() {
        if (homeBannerAd != null) {
            homeBannerAd.closeHomeBannerAds();
        }
    }

    /**
     * Reports rewardAdActive, which dispatchAds sets to true once the config carries reward
     * sources.
     */
    public boolean isRewardShowing() {
        return rewardAdActive;
    }

    public boolean rewardAdActive = false;

    public void setRewardAdActive(boolean active) {
        rewardAdActive = active;
    }

    /**
     * Uses the operator's attach rather than the register call that showSplashView uses.
     */
    public void showSplashAdView(Context context, FrameLayout frameLayout) {
        if (splashAd != null) {
            splashAd.attach(context, frameLayout);
        }
    }

    /**
     * banner_limit_time is in seconds: with 120, the banner counts as expired once more than
     * 120000 ms of server time have passed since HOME_BANNER_SHOW_TIME_KEY was stored.
     */
    public boolean isHomeBannerExpired() {
        long showTime = (long) com.tordevio.core.util.PrefsUtils.getGlobalValue(HOME_BANNER_SHOW_TIME_KEY, 0L);
        long intervalTime = com.tordevio.core.util.ServerTimeUtils.currentTimeMillis() - showTime;
        long expireTime = AppSettings.getInstance().getAppInfo().banner_limit_time * 1000L;
        return intervalTime > expireTime;
    }

    /**
     * Returns the stored click times minus any older than a day of server time, or null when
     * nothing is stored. Pruning touches only the returned list; only onClickAd writes a pruned
     * list back to the preference.
     */
    private List<Long> getClickTimes() {
        final String key = "ad_click_times";
        List<Long> times = null;
        String jsonString = (String) com.tordevio.core.util.PrefsUtils.getGlobalValue(key, "");
        if (!TextUtils.isEmpty(jsonString)) {
            times = com.tordevio.core.util.JsonUtils.fromJsonType(jsonString, new TypeToken<List<Long>>() {
            }.getType());
            if (times != null) {
                final long now = com.tordevio.core.util.ServerTimeUtils.currentTimeMillis();
                for (Iterator<Long> iterator = times.iterator(); iterator.hasNext(); ) {
                    Long time = iterator.next();
                    if ((now - time) > ONE_DAY_MILLIS) {
                        iterator.remove();
                    }
                }
            }
        }
        return times;
    }

    /**
     * True when the clicks of the last 24 hours reach ad_max_click, for example three clicks with
     * ad_max_click 3. Otherwise the result is whether AppSettings disallows ads, so this check
     * also acts as the global ad switch for each show path that calls it.
     */
    public boolean isOverClickLimit() {
        List<Long> times = getClickTimes();
        if (com.tordevio.core.util.ListUtils.isNotEmpty(times)) {
            if (times.size() >= (AppSettings.getInstance().getAppInfo().ad_max_click)) {
                return true;
            }
        }
        return !AppSettings.getInstance().isShowAd();
    }

    /**
     * True when AdMob, Audience Network or TopOn reports its ad activity on top; no loaded-ad
     * state is consulted.
     */
    public boolean isAnyAdLoaded() {
        return AdmobUtils.isAdActivityTop() || FbInterstitialAd.isAudienceNetworkActivityTop() || TopOnUtils.isAdActivityOnTop();
    }

    /**
     * Matches the activity's runtime class against each SDK's ad activities; null never counts.
     */
    public boolean isAdActivity(Activity activity) {
        if (activity == null) {
            return false;
        }
        final Class<? extends Activity> activityClass = activity.getClass();
        return AdmobUtils.isAdActivity(activityClass) || FbInterstitialAd.isAudienceNetworkActivity(activityClass) || TopOnUtils.isAdActivity(activityClass);
    }

    public void onAdIndexChanged(int index) {
    }

    public void setVip(boolean isVip) {
        LogUtils.i("setVip => " + isVip);
    }

    public void updateAdKeys(String first, String second) {
    }

    /**
     * Appends the click's server time to the pruned history. The report fires only when the count
     * equals ad_max_click exactly, so it is sent once, as the limit is reached: with ad_max_click
     * 5, the fifth click within 24 hours reports and the sixth does not. Reports go out only when
     * FeatureFlags.isVpnEnabled is true, and the click-count toast shows only when it is false.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClickAd(AdModels.AdWrapperHolder holder) {
        final List<Long> times = getClickTimes();
        List<Long> clickTimes = times == null ? new ArrayList<>() : times;
        clickTimes.add(com.tordevio.core.util.ServerTimeUtils.currentTimeMillis());
        final int size = clickTimes.size();
        if (clickTimes.size() == AppSettings.getInstance().getAppInfo().ad_max_click) {
            LogUtils.w("click over max times");
            if (com.melnovio.common.FeatureFlags.isVpnEnabled()) {
                com.melnovio.common.report.ReportManager.getInstance().getReportConfig().start()
                        .addClickTimes(size)
                        .addAdId(adId)
                        .build().send();
                ApiService.getInstance().reportAd(adId).subscribe();
            } else {
                LogUtils.i("达到最大次数，不过是非正式环境，不上报");
            }
        }
        if (!com.melnovio.common.FeatureFlags.isVpnEnabled()) {
            com.tordevio.core.util.ToastUtils.showToast("点击广告次数 " + size);
        }
        // Written last, so entries older than a day are dropped from storage each time a click is
        // recorded.
        com.tordevio.core.util.PrefsUtils.putGlobalValue("ad_click_times", com.tordevio.core.util.JsonUtils.toJson(clickTimes));
    }

    /**
     * Records a show time per source name for the frequency check. The cap check runs before the
     * add, so a list of 11 loses its oldest entry and goes back to 11, and each list holds at most
     * 11 times. Events without params or without a source name are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AdModels.AdHolder adHolder) {
        if (adHolder == null || adHolder.params == null) {
            return;
        }
        if (!TextUtils.isEmpty(adHolder.params.getSourceName())) {
            synchronized (showTimesMap) {
                List<Long> times = showTimesMap.get(adHolder.params.getSourceName());
                if (times == null) {
                    times = new ArrayList<>();
                } else if (times.size() > 10) {
                    times.remove(0);
                }
                times.add(SystemClock.elapsedRealtime());
                showTimesMap.put(adHolder.params.getSourceName(), times);
            }
        }
    }

    /**
     * Applies only the click-limit gate; a success stores HOME_BANNER_SHOW_TIME_KEY for
     * isHomeBannerExpired.
     */
    private boolean showHomeBannerAd(String placement, AdRequest2 adRequest2) {
        adRequest2.getState().enablePreload();
        if (isOverClickLimit()) {
            LogUtils.w("showHomeBanner but overClickTimes!!!");
            adRequest2.getState().enableListener();
            return false;
        }
        boolean show = homeBannerAd.showWithoutContext(placement, adRequest2);
        if (show) {
            com.tordevio.core.util.PrefsUtils.putGlobalValue(HOME_BANNER_SHOW_TIME_KEY, com.tordevio.core.util.ServerTimeUtils.currentTimeMillis());
        }
        return show;
    }

    public boolean isRewardAdReady() {
        return rewardAd.getLoadedAd() != null;
    }

    /**
     * Asks the operator for a ready ad using AdLoader2.FIRST_MATCHER, whereas isRewardAdReady only
     * checks that some ad is loaded.
     */
    public boolean isRewardAdCanShow() {
        return rewardAd.hasReadyAd(AdLoader2.FIRST_MATCHER);
    }

    public boolean isMainAdLoaded() {
        return mainAd != null && mainAd.isLoadedAdReady();
    }

    /**
     * Reports whether the banner operator has a load in progress, through isAnyLoading, rather
     * than a finished ad.
     */
    public boolean isHomeBannerReady(){
        return homeBannerAd != null && homeBannerAd.isAnyLoading();
    }

    public boolean showRewardAdWithLifecycle(Lifecycle lifeCycle, AdRequest2 adRequest, boolean recordStart, boolean recordFailure) {
        LogUtils.i("showAd");
        if (rewardAd == null) {
            return false;
        }
        if (recordStart) {
            reportAdRequest("reward_ads_main");
        }
        boolean ok = showRewardAd(lifeCycle, "reward_ads_main", adRequest);
        if (recordFailure) {
            reportAdFailure("reward_ads_main", adRequest, ok);
        }
        return ok;
    }

    /**
     * Returns false without any reporting unless the lifecycle is at least RESUMED. The caller
     * supplies the request, so the frequency gate applies only if its scene is DEFAULT_SCENE_ID.
     */
    public boolean showMainAdIfResumed(Lifecycle lifeCycle, AdRequest2 adRequest, boolean recordFailure) {
        if (!lifeCycle.getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            return false;
        }
        return showMainAd(adRequest, recordFailure);
    }

    public boolean isTodayGiftLoading() {
        return todayGiftAd.hasLoadingAd();
    }

    public boolean isTodayGiftReady() {
        return todayGiftAd.getLoadedAd() != null;
    }

    /**
     * Reports the reward operator's hasLoadingAd, the same signal loadRewardAdIfIdle uses to avoid
     * a duplicate load.
     */
    public boolean isRewardAdShowing() {
        return rewardAd.hasLoadingAd();
    }

    public RewardAdController getRewardAd() {
        return rewardAd;
    }

    /**
     * Only the main and splash placements have AdMob cleanup here; other names are ignored.
     */
    public void onAdPlaceClosed(String placement) {
        if (placement.equals("main")) {
            if (mainAd != null) {
                mainAd.closeAdmobAds();
            }
        }
        if (placement.equals("splash")) {
            if (splashAd != null) {
                splashAd.closeAdmobAds();
            }
        }
    }

    /**
     * With configLoaded true (the default), ads always load. Once it is set to false, loading is
     * allowed only while ConnectManager reports the VPN as not prepared.
     */
    public boolean shouldLoadAds() {
        if (configLoaded) {
            return true;
        }
        return !ConnectManager.getInstance().isVpnPrepared();
    }

    /**
     * Used by canPreloadAd: true when the main or splash operator holds a loaded ad.
     */
    boolean hasLoadedAd() {
        return mainAd.getLoadedAd() != null || splashAd.getLoadedAd() != null;
    }

    boolean isMainAdVisible() {
        return mainAd.isLoadingFor(AdLoader2.SECOND_MATCHER);
    }

    public void enableAds() {
        adEnabled = true;
    }

    /**
     * result_limit_time is in seconds: 300 means expired once more than 300000 ms have passed
     * since the last connect-result show, and a missing stored time of 0 makes it expired.
     */
    public boolean isResultAdExpired() {
        long showTime = (long) com.tordevio.core.util.PrefsUtils.getGlobalValue(RESULT_SHOW_TIME_KEY, 0L);
        long intervalTime = com.tordevio.core.util.ServerTimeUtils.currentTimeMillis() - showTime;
        long allowTime = AppSettings.getInstance().getAppInfo().result_limit_time * 1000L;
        return intervalTime > allowTime;
    }

    /**
     * Checks the activity that ActivityStack.getPreviousActivity returns, not the resumed one,
     * against the ad-SDK activities.
     */
    public boolean isCurrentActivityAdShowing() {
        Activity currentLastActivity = ActivityStack.getInstance().getPreviousActivity();
        if (AdManager.getInstance().isAdActivity(currentLastActivity)) {
            return true;
        }
        return false;
    }

    /**
     * Prefers the resumed activity. Otherwise it returns the first live entry in ActivityStack's
     * list order, skipping cleared references, or null when none is alive.
     */
    @Nullable
    public Activity getAliveActivity() {
        Activity activity = ActivityStack.getInstance().getResumedActivity();
        if (isActivityAlive(activity)) {
            return activity;
        }
        List<WeakReference<Activity>> activities = ActivityStack.getInstance().getActivities();
        if (activities != null && !activities.isEmpty()) {
            for (WeakReference<Activity> reference : activities) {
                activity = reference.get();
                if (isActivityAlive(activity)) {
                    return activity;
                }
            }
        }
        return null;
    }

    /**
     * Ads are off when the session reports the user as expired or when disableAds has been called.
     */
    public boolean isAdsEnabled() {
        return !SessionManager.getInstance().isUserExpiredNow() && adEnabled;
    }

    /**
     * Static entry point for the config-load error path. onAdsLoadFailed declares Exception, and
     * anything it throws is rethrown unchanged through sneakyThrow rather than wrapped.
     */
    public static void handleAdsFallback(AdManager manager, ErrorInfo error) {
        try {
            manager.onAdsLoadFailed(error);
        } catch (Throwable e) {
            throw AdManager.<RuntimeException>sneakyThrow(e);
        }
    }

    // rethrows checked exceptions without wrapping them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable escapes as it is. The
        // RuntimeException return type only lets callers write throw before the call; the method
        // never returns normally.
        throw (T) thrown;
    }

    /**
     * A null response or an empty ad list is logged and ignored, leaving the operators with their
     * previous sources.
     */
    private void onAdsLoaded(AdsInfo response) throws Exception {
        if (response == null || com.tordevio.core.util.ListUtils.isEmpty(response.getAd_list())) {
            LogUtils.w("ads info is null");
            return;
        }
        LogUtils.i("ads info success");
        dispatchAds(response);
    }

    /**
     * Falls back to readLocalAds. An empty result is ignored, and exceptions from parsing or
     * dispatch are caught and logged.
     */
    private void onAdsLoadFailed(ErrorInfo error) throws Exception {
        LogUtils.w("read ad no cache  => " + error);
        try {
            AdsInfo adsInfo = readLocalAds();
            if (adsInfo == null || com.tordevio.core.util.ListUtils.isEmpty(adsInfo.getAd_list())) {
                LogUtils.w("ads info is null");
                return;
            }
            LogUtils.i("parse ads info success");
            dispatchAds(adsInfo);
        } catch (Exception e) {
            LogUtils.w("parse ad config error =>" + e);
        }
    }

    public boolean isToponAdReady() {
       return TopOnUtils.isGdprAuthShowing();
    }

}
