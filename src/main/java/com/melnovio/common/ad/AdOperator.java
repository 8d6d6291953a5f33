/*
 * Keeps, for one ad placement, an ordered list of ad loaders built from configured ad sources, and
 * drives their loading and showing. Subclasses supply the placement name and a factory that turns
 * each source into a loader. setAdSources, register, registerContext and attach store their inputs
 * and call checkLoad, which rebuilds the list once sources exist and reuses loaders cached by unit
 * id. loadNext starts one loader at a time, and loaders call it back through
 * BaseAdLoader.loadNextAd to continue the chain. show uses the first loaded or loading loader, and
 * a main-thread handler runs each loader later as a timeout check.
 */
package com.melnovio.common.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.ListUtils;
import com.melnovio.common.ad.admob.AdMobFullScreenAd;
import com.melnovio.common.ad.admob.AdmobNativeAd;
import com.melnovio.common.ad.entity.AdsInfo;
import account.SessionManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 动作排序:
 * register  => load
 * or         /
 * setAdSources
 */
public abstract class AdOperator {
    /**
     * Main-thread handler used only to schedule and cancel the delayed per-loader timeout checks;
     * each loader is posted as a Runnable.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Loaders for the current sources, in source-list order; that order is the loading and showing
     * priority, and checkLoad rebuilds the list.
     */
    protected List<AdLoader2> loaders = new ArrayList<>();
    private Context context;
    private List<AdsInfo.AdListBean.AdSourceBean> adSources;
    private FrameLayout container;

    /**
     * Cache keyed by unit id. It outlives loaders.clear(), so checkLoad reuses the same loader
     * objects. Only release removes entries.
     */
    private Map<String, AdLoader2> loadersByUnitId = new ConcurrentHashMap<>();

    /**
     * Returns null for a source this placement cannot handle, and checkLoad then skips that
     * source.
     */
    protected abstract AdLoader2 createAd(Context context, AdsInfo.AdListBean.AdSourceBean sourceBean);

    protected abstract String getPlace();

    public boolean show(Context context, String trigger, @NonNull AdRequestInfo requestInfo) {
        return showAd(context, trigger, requestInfo);
    }

    /**
     * 当没有context 时可选此方法，尽量直接拿到context对象，传入show方法
     *
     * @param place       广告位
     * @param requestInfo 请求的参数
     */
    @Deprecated
    public boolean showWithoutContext(String place, @NonNull AdRequestInfo requestInfo) {
        return showAd(null, place, requestInfo);
    }

    /**
     * Uses the first loader that is loaded or still loading. Its pending timeout check is
     * cancelled first so that run() cannot silence it while it is on screen. The result is
     * whatever enableLoading or disableLoading on the request state returns, and a failed show
     * falls through to disableLoading.
     */
    private boolean showAd(@Nullable Context context, String trigger, @NonNull AdRequestInfo requestInfo) {
        LogUtils.i("call show Ad");
        if (ListUtils.isNotEmpty(loaders)) {
            collectLoadStats(requestInfo.getState());
            AdLoader2 hasAd = getLoadedAd();
            LogUtils.i("hasLoadAd is = " + hasAd);

            if (hasAd != null) {
                handler.removeCallbacks(hasAd);
                if (context != null) {
                    hasAd.prepare(context);
                }
                if (hasAd.show(trigger, requestInfo)) {
                    return requestInfo.getState().enableLoading();
                }
            }
        }
        return requestInfo.getState().disableLoading();
    }

    /**
     * Passes a snapshot copy of loaders to the state, with the count of loaded loaders as
     * setTimeout and the count of null entries as setMaxRetry; for example, [loaded, not loaded,
     * loaded] gives 2 and 0.
     */
    private void collectLoadStats(AdLoadOptions state) {
        if (loaders == null || loaders.isEmpty()) {
            return;
        }
        List<AdLoader2> usingLoaders = new ArrayList<>(loaders);

        long now = System.currentTimeMillis();
        int timeout = 0;

        int maxRetry = 0;
        if (!usingLoaders.isEmpty()) {
            for (AdLoader2 loader : usingLoaders) {
                if (loader == null) {
                    maxRetry++;
                } else if (loader.isLoaded()) {
                    timeout++;
                }
            }
        }
        state.setItems(usingLoaders);
        state.setTimeout(timeout)
                .setMaxRetry(maxRetry);
    }

    /**
     * Un-silences every loader, undoing what a timed-out run() set, so the next round of loadNext
     * can try each of them again.
     */
    private void clearBadLoaders() {
        LogUtils.i("clearBadAds ");
        for (AdLoader2 loader : loaders) {
            loader.setSilenced(false);
        }
    }

    /**
     * @return 是否允许加载
     */
    private boolean isPlaceAllowed() {
        // Only connect_result and home_banner are gated, and they load only once AdManager reports
        // their ad expired. For example, home_banner with an unexpired banner gives needExpired
        // true and both expired flags false, so the result is false. Every other place is allowed.
        boolean expiredResult = getPlace().equals("connect_result") && AdManager.getInstance().isResultAdExpired();
        boolean expiredHome = getPlace().equals("home_banner") && AdManager.getInstance().isHomeBannerExpired();

        boolean needExpired = getPlace().equals("connect_result") || getPlace().equals("home_banner");
        return !needExpired || expiredResult || expiredHome;
    }

    /**
     * Returns the first loader in list order that is loaded or loading, or null when there is
     * none.
     */
    public AdLoader2 getLoadedAd() {
        for (AdLoader2 loader : loaders) {
            if (loader.isLoaded() || loader.isLoading()) {
                return loader;
            }
        }
        return null;
    }

    /**
     * Looks up the loader by unit id in the cache and reposts it to run after 4000 ms; removing it
     * first keeps at most one pending check per loader. An unknown unit id is ignored.
     */
    public void startTimeoutCheck(String value) {
        LogUtils.i("startTimeoutCheck adSource => " + value + " | place = " + getPlace());
        AdLoader2 loader = loadersByUnitId.get(value);
        if (loader != null) {
            handler.removeCallbacks(loader);
            handler.postDelayed(loader, 1000 * 4L);
        }
    }

    public void register(Context context, FrameLayout container) {
        LogUtils.i("register ==> " + context);
        this.context = context;
        this.container = container;
        checkLoad();
    }

    /**
     * Closes AdmobNativeAd loaders only when this operator's place is splash or main; loaders of
     * other types stay open.
     */
    public void closeAdmobAds() {
        for (AdLoader2 loader : loaders) {
            if (loader instanceof AdmobNativeAd && (getPlace().equals("splash") || getPlace().equals("main"))) {
                loader.close();
            }
        }

    }

    public void setAdSources(List<AdsInfo.AdListBean.AdSourceBean> list) {
        LogUtils.i("setAdSources ==> " + list);
        this.adSources = list;
        checkLoad();

    }


    public void setAdSourcesWithContext(List<AdsInfo.AdListBean.AdSourceBean> list, Context mMainActivity) {
        LogUtils.i("setAdSources ==> " + list);
        this.context = mMainActivity;
        this.adSources = list;
        checkLoad();
    }

    public void closeHomeBannerAds() {
        for (AdLoader2 loader : loaders) {
            if (loader instanceof AdmobNativeAd && getPlace().equals("home_banner")) {
                loader.close();
            }
        }

    }

    public boolean isAnyLoading() {
        for (AdLoader2 loader : loaders) {
            if (AdTypeFilter.isNative(loader.getAdSource()) && loader.isLoading()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks only the first loaded-or-loading loader, so the result is false when that loader is
     * native, even if a later interstitial is loaded.
     */
    public boolean hasLoadedAd() {
        boolean loadedAdReady = ListUtils.isNotEmpty(loaders);
        if (loadedAdReady) {
            AdLoader2 hasAdLoaded = getLoadedAd();
            if (hasAdLoaded == null) {
                return false;
            }
            return AdTypeFilter.isInterstitial(hasAdLoaded.getAdSource());
        }
        return false;
    }

    /**
     * Requires sources and, for active-load places, a context. A loader that is already loaded or
     * loading leaves the current list untouched. Otherwise the list is rebuilt in source order:
     * without a context only interstitial and reward-video sources are kept, and a cached loader
     * for the unit id is reused. A new loader is bound to the container with showInto before it is
     * cached, and the container may still be null at that point.
     */
    public void checkLoad() {
        LogUtils.i("check ad init context = " + context + " | source = " + adSources + " | isActiveLoad = " + isActiveLoad());

        //没有广告源，或需要主动加载但没有上下文时就不执行
        boolean haveSources = !ListUtils.isEmpty(adSources);
        if (!haveSources) {
            return;
        }
        if (isActiveLoad() && context == null) {
            return;
        }

        //如果列表不为空，并且hasAd，则不加载广告
        if (ListUtils.isNotEmpty(loaders) && getLoadedAd() != null) {
            LogUtils.i("check load but has " + getPlaceForLog() + "loadAd and return");
            return;
        }
        loaders.clear();

        int adIndex = 0;
        int size = adSources.size();
        while (adIndex < size) {
            AdsInfo.AdListBean.AdSourceBean sourceBean = adSources.get(adIndex);
            if (context == null && !AdTypeFilter.isInterstitial(sourceBean) && !AdTypeFilter.isRewardVideo(sourceBean)) {
                LogUtils.i("非插屏广告需要context");
            } else {
                AdLoader2 adLoader2 = loadersByUnitId.get(sourceBean.getUnit_id());
                if (adLoader2 == null) {
                    adLoader2 = createAd(context, sourceBean);
                    if (adLoader2 == null) {
                        adIndex++;
                        continue;
                    }
                    adLoader2.showInto(sourceBean, container);
                    loadersByUnitId.put(sourceBean.getUnit_id(), adLoader2);
                }
                loaders.add(adLoader2);
            }
            adIndex++;
        }

        // reward_ads_main builds its loaders but never starts loading here.
        if (getPlace().equals("reward_ads_main")) {
            return;
        }
        loadNext();
        LogUtils.i("checkLoad load is " + getPlaceForLog());
    }

    /**
     * Uses the same first-match rule as hasLoadedAd, but is true only for a native loader.
     */
    public boolean isLoadedAdReady() {
        boolean loadedAdReady = ListUtils.isNotEmpty(loaders);
        if (loadedAdReady) {
            AdLoader2 hasAdLoaded = getLoadedAd();
            return hasAdLoaded != null && AdTypeFilter.isNative(hasAdLoaded.getAdSource());
        }
        return false;
    }

    /**
     * Full-screen AdMob loaders stay in both loaders and the cache. All other loaders are released
     * and dropped from both, so a later checkLoad creates fresh ones.
     */
    public void release() {
        if (ListUtils.isNotEmpty(loaders)) {
            Iterator<AdLoader2> iterator = loaders.iterator();
            while (iterator.hasNext()) {
                AdLoader2 loader = iterator.next();
                //针对，如果是插屏广告，不解注册
                if (loader instanceof AdMobFullScreenAd) {
                    continue;
                }

                LogUtils.i("unRegister ad is = > splash = " + loader.isDestroyed() + " | source = > " + loader.getAdSource());
                // release runs before removal. A loader with a null source would throw at the cache
                // removal.
                loader.release();
                iterator.remove();
                loadersByUnitId.remove(loader.getAdSource().getUnit_id());
            }
        }
    }

    public boolean isLoadingFor(AdLoader2.AdSourceMatcher filter) {
        for (AdLoader2 loader : loaders) {
            if (loader.getAdSource() != null && filter.matches(loader.getAdSource()) && loader.isLoading()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Subclasses return true when their loaders need a context; checkLoad then waits until one is
     * supplied.
     */
    protected boolean isActiveLoad() {
        return false;
    }

    /**
     * Starts at most one loader per call. Loading is refused when there are no loaders or the user
     * session has expired. It is also refused when AdManager disallows ads, the place gate fails,
     * or the click limit is reached (except for reward_ads_main). For reward_ads_main, it is
     * refused when the user's video-ad maximum is reached.
     */
    public void loadNext() {
        LogUtils.e("BaseAdOperator => mAd:" + ListUtils.isNotEmpty(loaders) + " canConnectLoad:" + AdManager.getInstance().shouldLoadAds() + " isNativeCanLoad:" + isPlaceAllowed() + " isOverClickTimes" + AdManager.getInstance().isOverClickLimit());

        if (!ListUtils.isNotEmpty(loaders)
                || SessionManager.getInstance().isUserExpiredNow()
                || !AdManager.getInstance().shouldLoadAds()
                || !isPlaceAllowed()
                || (!getPlace().equals("reward_ads_main") && AdManager.getInstance().isOverClickLimit())
                || (getPlace().equals("reward_ads_main") && SessionManager.getInstance().getUserInfoOrEmpty().is_video_ads_max)
        ) {
            LogUtils.i("loadAd but can't!!!");
            return;
        }

        boolean result = false;
        boolean isLast = false;

        // AdManager remembers, per place, the unit id recorded by BaseAdLoader.recordUnitState;
        // that loader is retried first if it is neither expired nor loaded.
        String lastRequestUnitId = AdManager.getInstance().getSplashLoaded(getPlace());
        if (!TextUtils.isEmpty(lastRequestUnitId)) {
            // 寻找刚才没加载的广告
            for (AdLoader2 loader : loaders) {
                if (loader.isExpired()) {
                    continue;
                }
                if (loader.isLoaded()) {
                    continue;
                }
                if (lastRequestUnitId.equals(loader.getAdSource().getUnit_id())) {
                    result = true;
                    LogUtils.i("load last unit id => " + loader.getAdSource());
                    loader.loadAd();
                    // isLast compares this loader's priority with that of the final loader; for
                    // example, priorities [1, 2, 3] with this loader at 3 give true.
                    isLast = loader.getAdSource() != null && loader.getAdSource().getPriority() == loaders.get(loaders.size() - 1).getAdSource().getPriority();
                    break;
                }
            }

        }
        //没有找到，或者没设置都要找一家没加载过的
        if (!result) {
            // find order by sort sequence
            for (AdLoader2 loader : loaders) {
                // Otherwise the first loader in list order that is neither expired nor loaded is
                // started; a loader that is still loading counts as neither.
                if (loader.isExpired() || loader.isLoaded()) {
                    continue;
                }

                result = true;
                loader.loadAd();
                isLast = loader.getAdSource() != null && loader.getAdSource().getPriority() == loaders.get(loaders.size() - 1).getAdSource().getPriority();
                break;
            }
        }
        //触发加载，但是没找到可以加载的广告
        if (!result || isLast) {
            LogUtils.i("loadAd but no ad loads");
            //再重置下没加载成功的广告位
            clearBadLoaders();
            AdManager.getInstance().markSplashLoaded(getPlace(), "");
        }
    }

    public void closeConnectResultAds() {
        for (AdLoader2 loader : loaders) {
            if (loader instanceof AdmobNativeAd && getPlace().equals("connect_result")) {
                loader.close();
            }
        }

    }

    public boolean hasSources() {
        return ListUtils.isNotEmpty(adSources);
    }

    /**
     * Unlike isLoadingFor, it does not skip loaders with a null source, and it checks isCacheable
     * instead of isLoading.
     */
    public boolean hasReadyAd(AdLoader2.AdSourceMatcher filter) {
        for (AdLoader2 loader : loaders) {
            if (filter.matches(loader.getAdSource()) && loader.isCacheable()) {
                return true;
            }
        }
        return false;
    }

    public void registerContext(Context ctx) {
        LogUtils.i("register ==> " + ctx);
        this.context = ctx;
        checkLoad();
    }

    /**
     * Fills only a context or container that is still null, and calls checkLoad only if at least
     * one was filled; register and registerContext overwrite instead.
     */
    public void attach(Context activity, FrameLayout container) {
        int allReady = 0;
        if (this.context == null && activity != null) {
            this.context = activity;
            allReady++;
        }
        if (this.container == null && container != null) {
            this.container = container;
            allReady++;
        }
        if (allReady > 0) {
            checkLoad();
        }
    }

    private String getPlaceForLog() {
        return getPlace();
    }
}
