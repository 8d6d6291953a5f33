// Stand-in for the Google Mobile Ads SDK NativeAd (see MobileAds): a filled test ad has a headline, a
// body, a call to action and media content, and no icon.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.MediaContent;

public class NativeAd {
    private final String adUnitId;
    private MediaContent mediaContent = new MediaContent();

    public NativeAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getHeadline() {
        return mediaContent == null ? null : "Test Ad";
    }

    public String getBody() {
        return mediaContent == null ? null : "Test ad for unit " + adUnitId;
    }

    public String getCallToAction() {
        return mediaContent == null ? null : "Open";
    }

    public Image getIcon() {
        return null;
    }

    public MediaContent getMediaContent() {
        return mediaContent;
    }

    public void destroy() {
        mediaContent = null;
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
