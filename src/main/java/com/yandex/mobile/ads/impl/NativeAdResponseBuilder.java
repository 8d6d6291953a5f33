/*
 * Builds an AdResponse from one mediated native ad. The ad's assets and the image map pass through
 * the yn0 mapper into a list. That list is paired with mediatedAdInfo in an sn0 item, and the item
 * becomes a single-element list inside a bq0. The AdResponse builder then wraps that bq0 as the
 * response data.
 */
package com.yandex.mobile.ads.impl;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.monetization.ads.base.AdResponse;
import com.monetization.ads.mediation.nativeads.MediatedNativeAd;
import com.monetization.ads.mediation.nativeads.MediatedNativeAdAssets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

final class NativeAdResponseBuilder {

    @NonNull
    private final yn0 assetsMapper;

    /**
     * The mapper is built once from the context and used by every buildResponse call on this
     * instance.
     */
    NativeAdResponseBuilder(@NonNull Context context) {
        assetsMapper = new yn0(context);
    }

    /**
     * @noinspection rawtypes
     */
    @NonNull
    final AdResponse<bq0> buildResponse(
            @NonNull MediatedNativeAd mediatedNativeAd,
            @NonNull Map<String, Bitmap> images,
            @NonNull h61 mediatedAdInfo
    ) {

        final MediatedNativeAdAssets mediatedNativeAdAssets = mediatedNativeAd.getMediatedNativeAdAssets();
        final ArrayList assets = assetsMapper.a(mediatedNativeAdAssets, images);
        final sn0 item = new sn0(
                mediatedAdInfo,
                assets
        );
        final bq0 nativeAdData = new bq0();
        // Even a single item is stored as a list, so the response always carries exactly one
        // entry.
        nativeAdData.a(Collections.singletonList(item));

        return new AdResponse.b_2<bq0>()
                .a(nativeAdData).a();
    }
}
