/*
 * Contract for an attribution provider. It is initialized with the Application and a Bundle, and
 * it exposes stored referrer, UTM, gclid, install time and attribution values. It reports one of
 * the two STATE constants and returns an AnalyticsTracker for events.
 */
package com.melnovio.common.analytics;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.Map;

public interface AnalyticsProvider {

    void initialize(@NonNull Application app, @NonNull Bundle param);

    void refresh();

    void onReferrerParsed(Map<String, String> referrer);

    String getReferrerUrl();

    String getUtmCampaign();

    String getUtmSource();

    Long getInstallTime();

    String getGclid();

    String getAttributionCampaign();

    String getAttributionSource();

    /**
     * @see #STATE_DISABLED
     * @see #STATE_ENABLED
     */
    int getStatus();

    int STATE_DISABLED = 0;
    int STATE_ENABLED = 1;

    @NonNull
    AnalyticsTracker getTracker();

    void onAttach(@NonNull Context context);
}
