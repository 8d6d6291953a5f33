/*
 * Loads one native ad for a named placement through the Google Mobile Ads AdLoader, binds it into
 * an inflated NativeAdView, and then either hands the view to AdManager for an ad activity (place
 * "splash" or "main") or puts it into a container the caller supplies. The calls must come in
 * order: showInto sets the source and container and builds the loader, loadAd requests an ad, show
 * binds the NativeAd once it has arrived, and close or release ends it. The inner NativeAdListener
 * reports load, failure, click and open through logs, FirebaseTracker events and EventBus posts,
 * and a failed load makes the AdOperator move on with loadNext. The flags loading, displayed,
 * failed and opened are shared by the listener and the public methods, and they drive isLoading,
 * the guard in show, isExpired and isCacheable.
 */
package com.melnovio.common.ad.admob;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import account.SessionManager;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.DisplayUtils;
import com.tordevio.core.util.ServerTimeUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.melnovio.common.FeatureFlags;
import com.melnovio.common.R;
import com.melnovio.common.ad.AdModels;
import com.melnovio.common.ad.AdManager;
import com.melnovio.common.ad.AdOperator;
import com.melnovio.common.ad.AdReporter;
import com.melnovio.common.ad.AdRequestInfo;
import com.melnovio.common.ad.AdSourceTask;
import com.melnovio.common.ad.entity.AdsInfo;
import com.melnovio.common.app.AppSettings;
import com.melnovio.common.firebase.FirebaseTracker;
import com.melnovio.common.widget.RadiuImageView;

import org.greenrobot.eventbus.EventBus;

/**
 * The place given to the constructor goes to the superclass, and the code compares getPlace() with
 * "splash", "main", "connect_result" and "home_banner" to choose the layout, where the view goes
 * and whether it reloads.
 */
public class AdmobNativeAd extends AdSourceTask {

    /**
     * May be null after construction; prepare fills it only while it is still null, and show and
     * isLoaded return false until it is set.
     */
    private Context context;
    private FrameLayout adContainer;
    /**
     * Its loadNext is called on every setSilenced(true), including each failed load.
     */
    private AdOperator callback;
    /**
     * Set by the forNativeAd callback in buildAdLoader, not by onAdLoaded; close and release
     * destroy it and set it back to null.
     */
    private NativeAd nativeAd;
    private NativeAdListener adListener;
    /**
     * Both builder and loader are replaced on every showInto; loadAd dereferences adLoader, so
     * showInto must have run first.
     */
    private AdLoader.Builder adLoaderBuilder;
    private AdLoader adLoader;
    /**
     * True from a successful show until close, resume or the next onAdLoaded. While it is
     * set, show refuses to show the same ad twice.
     */
    private boolean displayed = false;
    /**
     * Reported by isExpired; set by a failed load and cleared by a successful one.
     */
    private boolean failed;
    /**
     * Set just before the request in loadAd and cleared by either onAdLoaded or onAdFailedToLoad,
     * so loadAd cannot start a second request while one is in flight.
     */
    private boolean loading = false;
    /**
     * Returned by getAdSource; showInto also stores the same bean in the inherited adSource that
     * the rest of the code reads.
     */
    private AdsInfo.AdListBean.AdSourceBean sourceBean;
    /**
     * True between onAdOpened and onAdClosed; isCacheable returns it unchanged.
     */
    private boolean opened = false;
    /**
     * Only assigned in the else branch of showInto, where the loader uses a fixed unit id, so the
     * configured id still appears in the onAdLoaded log.
     */
    private String realUnitId;

    /**
     * showInto creates one per source; adUnitId is only a label for logs and events,
     * "Admob_Native_" plus the unit id or "Admob_Native_Test_" plus the source priority.
     */
    class NativeAdListener extends AdListener {

        public String adUnitId;

        public NativeAdListener(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        @Override
        public void onAdClicked() {
            LogUtils.i(adUnitId + getPlace() + " onAdClicked ");
            Bundle bundle = new Bundle();
            bundle.putString("mainAd", adUnitId);
            bundle.putString("userId", String.valueOf(SessionManager.getInstance().getUserId()));
            bundle.putString("ip", AppSettings.getInstance().getIpInfo().getIp());
            FirebaseTracker.getInstance().logEvent("Ads_click", bundle);
            // The post carries whether the place is "splash", so subscribers can tell a click on
            // the splash ad from other places.
            EventBus.getDefault().post(new AdModels.AdWrapperHolder(adSource, isDestroyed(), AdmobNativeAd.this));
        }

        @Override
        public void onAdClosed() {
            LogUtils.i(adUnitId + getPlace() + "  onAdClosed");

            // Clearing it makes isCacheable return false once the ad's overlay is gone.
            opened = false;
        }

        @Override
        public void onAdFailedToLoad(LoadAdError error) {
            LogUtils.i(adUnitId + getPlace() + " onAdFailedToLoad error => " + error);

            // Cleared first so a later loadAd is not blocked by isLoading.
            loading = false;
            Bundle bundle = new Bundle();
            // bundle splashAd Ad load fail
            if (isDestroyed()) {
                bundle.putString("splashAd", adUnitId);
                bundle.putString("splashAd_error", error.getMessage());
            } else {
                bundle.putString("mainAd", adUnitId);
                bundle.putString("mainAd_error", error.getMessage());
            }
            FirebaseTracker.getInstance().logEvent("Ads_failures", bundle);

            trackLoadFail(error.getMessage(), error.getCode());
            // setSilenced(true) marks the task expired and calls callback.loadNext before the
            // AdSourceNamed event is posted.
            setSilenced(true);
            EventBus.getDefault().post(new AdModels.AdSourceNamed(adSource, isDestroyed(), getPlace()));
        }

        @Override
        public void onAdLoaded() {
            LogUtils.e("AdmobNative", getPlace() + ">>>>" + realUnitId);
            LogUtils.i(adUnitId + getPlace() + " onAdLoaded ");
            loading = false;
            // A fresh ad arrived, so the guard in show must let it be shown again.
            displayed = false;
            // setSilenced(false) only clears the failed flag; it does not call loadNext.
            setSilenced(false);
            trackLoadSuccess();

            EventBus.getDefault().post(new AdModels.AdSourceEntry(adSource, getPlace()));

            // Passes the configured unit id from adSource even when the loader used the fixed id
            // chosen in showInto.
            AdManager.getInstance().markSplashLoaded(getPlace(),adSource.getUnit_id());

        }

        @Override
        public void onAdOpened() {
            LogUtils.i(adUnitId + getPlace() + " onAdOpened ");
            opened = true;
            Bundle bundle = new Bundle();
            bundle.putString("mainAd", adUnitId);
            FirebaseTracker.getInstance().logEvent("Ads_show", bundle);

        }

        @Override
        public void onAdImpression() {
            LogUtils.i(adUnitId + getPlace() + " onAdImpression ");
        }
    }

    /**
     * The context may be null here and supplied later through prepare.
     */
    public AdmobNativeAd(Context context, String place, AdOperator callback) {
        super(place);

        this.context = context;
        this.callback = callback;
    }

    /**
     * Expects adLoaderBuilder to exist with the listener already attached, which showInto does.
     * Video starts muted and the AdChoices icon sits top right.
     */
    private void buildAdLoader() {
        // Only the most recent ad delivered here is kept. It is what show later binds.
        adLoaderBuilder.forNativeAd(nativeAd -> setNativeAd(nativeAd));

        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(true)
                .build();

        NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT).build();

        adLoaderBuilder.withNativeAdOptions(adOptions);

        adLoader = adLoaderBuilder.build();
    }

    private void setNativeAd(NativeAd nativeAd) {
        LogUtils.i(getPlace() + ">>>>nativeAd !!! ");
        this.nativeAd = nativeAd;
    }

    /**
     * Returns -1 when there is no ad_config, so every check below against 1, 2 or 3 takes its
     * other branch; for example nativeType() != 3 is then true and the close button is wired.
     */
    private int nativeType() {
        return adSource.getAd_config() == null ? -1 : adSource.getAd_config().getNative_type();
    }

    /**
     * Ignores clicks once the ad is gone. close only destroys the ad when it was displayed, but
     * the SplashAdSource event is posted whenever nativeAd was non-null.
     */
    private void onCloseClicked(View v) {
        if (nativeAd != null) {
            close();
            EventBus.getDefault().post(new AdModels.SplashAdSource(adSource, isDestroyed(), listener, getAdStat()));
        }
    }

    /**
     * Runs on every global layout of the media view and places the icon (type 2) or logo (other
     * types) 44 dp above the bottom of the media. For example, a 600 px media view with dpToPx(44)
     * giving 132 px yields topMargin 468. It reads getAd_config() without a null check because it
     * is only registered for nativeType() 1 or 2, which needs a config.
     */
    private void adjustIconTopMargin(NativeAdView adView) {
        if (adSource.getAd_config().getNative_type() == 2) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) adView.findViewById(R.id.iv_app_icon).getLayoutParams();
            int native_height = adView.findViewById(R.id.ad_media).getHeight() - DisplayUtils.dpToPx(44.0F);
            params.topMargin = native_height;
            adView.findViewById(R.id.iv_app_icon).setLayoutParams(params);
        } else {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) adView.findViewById(R.id.iv_logo).getLayoutParams();
            int native_height = adView.findViewById(R.id.ad_media).getHeight() - DisplayUtils.dpToPx(44.0F);

            params.topMargin = native_height;
            adView.findViewById(R.id.iv_logo).setLayoutParams(params);
        }
    }

    /**
     * Asset views are registered with the SDK only when the matching ad_config flag is set, but
     * their content is filled whatever the flags say. Type 1 layouts have mirror views (iv_logo,
     * tv_ad_title, btn_install) that get the same icon, headline and call to action.
     */
    @SuppressLint("CutPasteId")
    private void bindNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        // For the "splash" place the container is pushed down by the status bar height; this needs
        // the container's params to be FrameLayout.LayoutParams.
        if (isDestroyed() && adContainer != null) {
            FrameLayout.LayoutParams adContiainerLp = (FrameLayout.LayoutParams) adContainer.getLayoutParams();
            adContiainerLp.topMargin = DisplayUtils.getStatusBarHeightByContext(context);
            adContainer.setLayoutParams(adContiainerLp);
        }
        if (adSource.getAd_config() != null && adSource.getAd_config().isIs_logo_enable()) {
            adView.setIconView(adView.findViewById(R.id.iv_app_icon));
            if (adSource.getAd_config().getNative_type() == 1) {
                adView.setStarRatingView(adView.findViewById(R.id.iv_logo));
            }
        }
        adView.setMediaView(adView.findViewById(R.id.ad_media));
        if (adSource.getAd_config() != null && adSource.getAd_config().isIs_title_enable()) {
            adView.setHeadlineView(adView.findViewById(R.id.tv_ad_headline));
            if (adSource.getAd_config().getNative_type() == 1) {
                adView.setPriceView(adView.findViewById(R.id.tv_ad_title));
            }
        }
        if (adSource.getAd_config() != null && adSource.getAd_config().isIs_content_enable()) {
            adView.setBodyView(adView.findViewById(R.id.tv_body));
        }
        if (adSource.getAd_config() != null && adSource.getAd_config().isIs_callto_enable()) {
            adView.setCallToActionView(adView.findViewById(R.id.btn_callto));

            if (adSource.getAd_config().getNative_type() == 1) {
                adView.setStoreView(adView.findViewById(R.id.btn_install));
            }
        }

        if (nativeAd.getIcon() != null) {
            ((RadiuImageView) adView.findViewById(R.id.iv_app_icon)).setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.findViewById(R.id.iv_app_icon).setVisibility(View.VISIBLE);
            if (nativeType() == 1) {
                ((RadiuImageView) adView.findViewById(R.id.iv_logo)).setImageDrawable(nativeAd.getIcon().getDrawable());
            }
        } else {
            // INVISIBLE rather than GONE keeps the space, so a missing asset does not shift the
            // rest of the layout.
            adView.findViewById(R.id.iv_app_icon).setVisibility(View.INVISIBLE);
            if (nativeType() == 1) {
                adView.findViewById(R.id.iv_logo).setVisibility(View.INVISIBLE);
            }
        }

        if (!TextUtils.isEmpty(nativeAd.getHeadline())) {
            ((TextView) adView.findViewById(R.id.tv_ad_headline)).setText(nativeAd.getHeadline());
            adView.findViewById(R.id.tv_ad_headline).setVisibility(View.VISIBLE);
            if (nativeType() == 1) {
                ((TextView) adView.findViewById(R.id.tv_ad_title)).setText(nativeAd.getHeadline());
                adView.findViewById(R.id.tv_ad_title).setVisibility(View.VISIBLE);
            }
        } else {
            adView.findViewById(R.id.tv_ad_headline).setVisibility(View.INVISIBLE);
            if (nativeType() == 1) {
                adView.findViewById(R.id.tv_ad_title).setVisibility(View.INVISIBLE);
            }
        }

        if (nativeAd.getMediaContent() != null) {
            ((MediaView) adView.findViewById(R.id.ad_media)).setMediaContent(nativeAd.getMediaContent());
            adView.findViewById(R.id.ad_media).setVisibility(View.VISIBLE);
        } else {
            adView.findViewById(R.id.ad_media).setVisibility(View.INVISIBLE);
        }
        if (nativeAd.getBody() == null) {
            adView.findViewById(R.id.tv_body).setVisibility(View.INVISIBLE);
        } else {
            adView.findViewById(R.id.tv_body).setVisibility(View.VISIBLE);
            ((TextView) adView.findViewById(R.id.tv_body)).setText(nativeAd.getBody());
        }
        if (nativeAd.getCallToAction() == null) {
            adView.findViewById(R.id.btn_callto).setVisibility(View.INVISIBLE);
            if (nativeType() == 1) {
                adView.findViewById(R.id.btn_install).setVisibility(View.INVISIBLE);
            }
        } else {
            adView.findViewById(R.id.btn_callto).setVisibility(View.VISIBLE);
            ((Button) adView.findViewById(R.id.btn_callto)).setText(nativeAd.getCallToAction());
            if (nativeType() == 1) {
                ((Button) adView.findViewById(R.id.btn_install)).setText(nativeAd.getCallToAction());
            }
        }
        ((MediaView) adView.findViewById(R.id.ad_media)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                if (child instanceof ImageView && context != null) {
                    ImageView imageView = (ImageView) child;
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        if (nativeType() == 1 || nativeType() == 2) {
            adView.findViewById(R.id.ad_media).getViewTreeObserver().addOnGlobalLayoutListener(() -> adjustIconTopMargin(adView));
        }
        // Layouts for type 3 get no close listener.
        if (nativeType() != 3) {
            adView.findViewById(R.id.btn_close).setOnClickListener(v -> {
                onCloseClicked(v);
            });
        }

        // Called after all asset views are registered so the SDK tracks clicks and impressions on
        // them.
        adView.setNativeAd(nativeAd);

        if (nativeAd.getMediaContent() != null) {
            VideoController vc = nativeAd.getMediaContent().getVideoController();
            if (vc.hasVideoContent()) {
                vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                    @Override
                    public void onVideoEnd() {
                        super.onVideoEnd();
                    }
                });
            }
        }
    }

    /**
     * Does nothing unless the ad was shown. After destroying it, only the "splash", "main" and
     * "connect_result" places start a new load, and loadAd may still decline under its own checks.
     */
    @Override
    public void close() {
        if(nativeAd !=null && displayed){
            nativeAd.destroy();
            nativeAd = null;
            displayed = false;
            if(isDestroyed() || isMainPage() || "connect_result".equals(getPlace())){
                loadAd();
            }
        }
    }

    /**
     * Does nothing, not even clearing the container, unless both the ad and the container exist.
     * The ad itself is kept when it was never displayed, so a later show can still use it, and
     * also for place "splash", where show hands the view to AdManager.
     */
    @Override
    public void release() {
        if (nativeAd == null || adContainer == null) {
            return;
        }
        adContainer.removeAllViews();
        adContainer = null;
        if (!displayed) {
            return;
        }
        if (isDestroyed()) {
            return;
        }

        nativeAd.destroy();
        nativeAd = null;
        displayed = false;
    }

    /**
     * Compared case-insensitively, so "Main" also counts.
     */
    public boolean isMainPage() {
        return "main".equalsIgnoreCase(getPlace());
    }

    /**
     * Shows the ad: it inflates a layout, binds the ad, places the view and marks it displayed. It
     * returns false, with no side effects, when there is no ad, source or context, or when the ad
     * is already shown.
     */
    @SuppressLint("InflateParams")
    @Override
    public boolean show(String place, @NonNull AdRequestInfo requestInfo) {
        if (nativeAd == null || adSource == null || context == null || displayed) {
            return false;
        }

        NativeAdView nativeAdView;
        // The layout is picked by native_type, and type 3 also by place; for example, type 3 at
        // place "main", or a missing ad_config, falls through to native_ad_style_3.
        if (adSource.getAd_config() != null && adSource.getAd_config().getNative_type() == 0) {
            nativeAdView = (NativeAdView) LayoutInflater
                    .from(context)
                    .inflate(R.layout.native_ad_style_1, null);
        } else if (adSource.getAd_config() != null && adSource.getAd_config().getNative_type() == 1) {
            nativeAdView = (NativeAdView) LayoutInflater
                    .from(context)
                    .inflate(R.layout.native_ad_style_2, null);
        } else if (adSource.getAd_config() != null && adSource.getAd_config().getNative_type() == 3 && getPlace().equals("connect_result")) {
            nativeAdView = (NativeAdView) LayoutInflater
                    .from(context)
                    .inflate(R.layout.native_ad_connect_result, null);
        } else if (adSource.getAd_config() != null && adSource.getAd_config().getNative_type() == 3 && getPlace().equals("home_banner")) {
            nativeAdView = (NativeAdView) LayoutInflater
                    .from(context)
                    .inflate(R.layout.native_ad_home_banner, null);
        } else if (adSource.getAd_config() != null && adSource.getAd_config().getNative_type() == 4) {
            nativeAdView = (NativeAdView) LayoutInflater
                    .from(context)
                    .inflate(R.layout.native_ad_splash_home, null);
        } else {
            nativeAdView = (NativeAdView) LayoutInflater
                    .from(context)
                    .inflate(R.layout.native_ad_style_3, null);
        }

        bindNativeAdView(nativeAd, nativeAdView);

        // For "splash" and "main" the view is stored in AdManager and shown through an ad
        // activity. For other places it goes into adContainer if one is set; with no container it
        // is bound but attached nowhere, yet still counted and marked displayed below.
        if (isDestroyed() || isMainPage()) {
            AdManager.getInstance().setNativeAdView(nativeAdView);
            jumpToMain();
            if (nativeAdView != null) {
                openAdActivity(getPlace());
            }
        } else if (adContainer != null) {
            adContainer.removeAllViews();
            adContainer.addView(nativeAdView);

        }
        // The stat is created before AdReporter runs, which reads this task for the given place.
        createAdStat(requestInfo, place);
        AdReporter.reportAdEvent(this, place);

        //记录广告显示
        AdManager.getInstance().recordNativeAdShow(ServerTimeUtils.currentTimeMillis());

        displayed = true;

        return true;
    }

    /**
     * Prepares but does not load: it stores the source and container, picks the unit id and builds
     * the loader. When FeatureFlags.isVpnEnabled() is false the loader uses a fixed unit id and
     * realUnitId keeps the configured one.
     */
    @Override
    public void showInto(AdsInfo.AdListBean.AdSourceBean sourceBean, FrameLayout adContainer) {
        super.setAdSource(sourceBean);
        this.sourceBean = sourceBean;
        this.adContainer = adContainer;

        if (FeatureFlags.isVpnEnabled()) {
            adLoaderBuilder = new AdLoader.Builder(context, sourceBean.getUnit_id());
            adListener = new NativeAdListener("Admob_Native_" + sourceBean.getUnit_id());
        } else {

            realUnitId = sourceBean.getUnit_id();
            adLoaderBuilder = new AdLoader.Builder(context, "ca-app-pub-3940256099942544/2247696110");

            adListener = new NativeAdListener("Admob_Native_Test_" + sourceBean.getPriority());
        }


        // The listener must be attached before buildAdLoader calls build.
        adLoaderBuilder.withAdListener(adListener);

        buildAdLoader();
    }


    @Override
    public void loadAd() {
        // Skips the request with no source, with an ad already usable, with one in flight, or when
        // AdManager's gate for the current server time says no. isLoaded needs nativeAd, so after
        // close clears it a new load can start.
        if (adSource ==null || isLoaded() || isLoading() || !AdManager.getInstance().canShowNativeAd(ServerTimeUtils.currentTimeMillis())) {
            LogUtils.i("loadAd but mAd = " + nativeAd + " | sourceBean = " + adSource);
            return;
        }

        LogUtils.i("loadAd");
        trackLoadStart();
        loading = true;
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void prepare(Context context) {
        // Keeps the first context given, whether from the constructor or an earlier prepare.
        if (this.context == null) {
            this.context = context;
        }
    }

    /**
     * Every call with true triggers callback.loadNext again, so repeated failures each advance the
     * operator.
     */
    @Override
    public void setSilenced(boolean silenced) {
        this.failed = silenced;
        if (failed) {
            callback.loadNext();
        }
    }

    /**
     * True only when the place is "splash", ignoring case; the listener and show use it to tell
     * the splash placement apart.
     */
    @Override
    public boolean isDestroyed() {
        return "splash".equalsIgnoreCase(getPlace());
    }

    public void setAdContainer(FrameLayout adContainer) {
        this.adContainer = adContainer;
    }

    @Override
    public boolean isLoaded() {
        // A held ad still counts as not loaded while AdManager's time gate refuses native ads or
        // the click limit is reached.
        if (context == null || nativeAd == null || !AdManager.getInstance().canShowNativeAd(ServerTimeUtils.currentTimeMillis()) || AdManager.getInstance().isOverClickLimit()) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public boolean isExpired() {
        return failed;
    }

    /**
     * Lets callers reset the show guard directly, for example to allow the same ad to be shown
     * again.
     */
    public void setDisplayed(boolean displayed) {
        this.displayed = displayed;
    }

    @Override
    public AdsInfo.AdListBean.AdSourceBean getAdSource() {
        return sourceBean;
    }

    /**
     * Cacheable only while the ad is open, between onAdOpened and onAdClosed.
     */
    @Override
    public boolean isCacheable() {
        return opened;
    }
}
