// Stand-in for the Google Mobile Ads SDK NativeAdView (see MobileAds): the frame layouts inflate, with
// the asset views the ad registers.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
    private View iconView, starRatingView, headlineView, priceView, bodyView, callToActionView, storeView;
    private MediaView mediaView;
    private NativeAd nativeAd;

    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NativeAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setIconView(View v) {
        iconView = v;
    }

    public void setStarRatingView(View v) {
        starRatingView = v;
    }

    public void setMediaView(MediaView v) {
        mediaView = v;
    }

    public void setHeadlineView(View v) {
        headlineView = v;
    }

    public void setPriceView(View v) {
        priceView = v;
    }

    public void setBodyView(View v) {
        bodyView = v;
    }

    public void setCallToActionView(View v) {
        callToActionView = v;
    }

    public void setStoreView(View v) {
        storeView = v;
    }

    /**
     * The SDK binds the ad to the registered asset views for clicks and impressions; this stub
     * only keeps the reference.
     */
    public void setNativeAd(NativeAd ad) {
        nativeAd = ad;
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }
}
