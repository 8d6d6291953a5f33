/*
 * Shared contract for reward-style placements: start a load, ask whether an ad is ready or
 * loading, and show one under a lifecycle.
 */
package com.melnovio.common.ad;

import androidx.lifecycle.Lifecycle;

public interface RewardAdController{
    void showAd();

    boolean isReady();

    boolean showWithLifecycle(Lifecycle lifecycle, AdRequest2 request, boolean fallback, boolean reward);

    boolean isLoading();
}
