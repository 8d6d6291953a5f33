/*
 * Base for providers driven by the install referrer. It writes the referrer URL, timestamps and
 * UTM fields through PrefsUtils global values and reads them back into volatile fields through
 * SafePreferences. It also counts extraction attempts, so later launches can skip the work. One
 * process-wide AnalyticsProvider lives in a static field. init or getInstance creates it from
 * BaseApp.createAnalyticsTracker, and falls back to InstallReferrerTracker when that returns null.
 * Subclasses call saveReferrerDetails and saveUtmParams after reading a referrer, then call
 * loadStoredValues to refresh the getters. Here the event, attach, refresh and referrer callbacks
 * do nothing, getStatus reports STATE_DISABLED, and getTracker returns this object.
 */
package com.melnovio.common.analytics;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tordevio.core.util.PrefsUtils;
import com.melnovio.common.BaseApp;
import com.melnovio.common.firebase.FirebaseTracker;
import com.melnovio.common.utils.SafePreferences;

import java.util.Map;

public abstract class BaseReferrerTracker implements AnalyticsProvider, AnalyticsTracker {
    /**
     * Volatile so that the double-checked lock in getInstance publishes a fully built provider to
     * other threads.
     */
    private static volatile AnalyticsProvider instance;

    private static final String REFERRER_URL_KEY = "key_referrer_url";
    private static final String REFERRER_CLICK_TIME_KEY = "key_referrer_click_time";
    private static final String REFERRER_INSTALL_TIME_KEY = "key_referrer_install_time";
    private static final String REFERRER_EXTRACT_COUNT_KEY = "key_referrer_extract_count";
    private static final String REFERRER_EXTRACT_KEY = "key_referrer_extract";
    private static final String REFERRER_EXTRACT_LAST_KEY = "key_referrer_extract_last";
    private static final String UTM_CAMPAIGN_KEY = "key_utm_campaign";
    private static final String UTM_SOURCE_KEY = "key_utm_source";

    private static final String GCLID_KEY = "key_gclid";

    private volatile String referrerUrl;
    private volatile String utmCampaign;
    private volatile String utmSource;
    private volatile Long installTime;
    private volatile String gclid;

    protected BaseReferrerTracker() {
        loadStoredValues();
    }

    /**
     * Runs from the constructor and again whenever a subclass asks. Missing values default to
     * empty strings and 0L, so the getters return non-null values after this runs.
     */
    protected void loadStoredValues() {
        utmCampaign = SafePreferences.getObject(UTM_CAMPAIGN_KEY, "");
        utmSource = SafePreferences.getObject(UTM_SOURCE_KEY, "");
        referrerUrl = SafePreferences.getObject(REFERRER_URL_KEY, "");
        installTime = SafePreferences.getObject(REFERRER_INSTALL_TIME_KEY, 0L);
        gclid = "";
    }

    protected void saveUtmParams(String source, String campaign, String gclid) {
        PrefsUtils.putGlobalValue(UTM_SOURCE_KEY, source);
        PrefsUtils.putGlobalValue(UTM_CAMPAIGN_KEY, campaign);
        PrefsUtils.putGlobalValue(GCLID_KEY, gclid);
    }

    /**
     * Storing the details also counts as an extraction attempt. A non-empty url additionally marks
     * extraction as done.
     */
    protected void saveReferrerDetails(String url, long clickTime, long installTime) {
        PrefsUtils.putGlobalValue(REFERRER_URL_KEY, url);
        PrefsUtils.putGlobalValue(REFERRER_CLICK_TIME_KEY, clickTime);
        PrefsUtils.putGlobalValue(REFERRER_INSTALL_TIME_KEY, installTime);
        recordExtraction(url);
    }

    protected void recordDefaultExtraction() {
        recordExtraction("");
    }

    /**
     * Done when the stored flag is true, or else after more than five counted attempts. For
     * example, a count of 6 returns true and a count of 5 returns false, so six attempts with
     * empty sources are enough.
     */
    public static boolean isExtractionDone() {
        if (SafePreferences.getObject(REFERRER_EXTRACT_KEY, Boolean.FALSE)) {
            return true;
        }

        int count = SafePreferences.getObject(REFERRER_EXTRACT_COUNT_KEY, 0);
        return count > 5;
    }

    private void recordExtraction(String source) {
        try {
            int extract_count = PrefsUtils.getGlobalValue(REFERRER_EXTRACT_COUNT_KEY,
                    0);
            // At Integer.MAX_VALUE the count restarts from 0, so the pre-increment stores 1
            // instead of overflowing to a negative value.
            extract_count = extract_count == Integer.MAX_VALUE ? 0 : extract_count;
            PrefsUtils.putGlobalValue(REFERRER_EXTRACT_COUNT_KEY, ++extract_count);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            long extract_last = PrefsUtils.getGlobalValue(REFERRER_EXTRACT_LAST_KEY, 0L);
            // Only the time of the first attempt is kept; later calls leave the stored value
            // alone.
            if (extract_last <= 0) {
                PrefsUtils.putGlobalValue(REFERRER_EXTRACT_LAST_KEY, System.currentTimeMillis());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Only a non-empty source sets the done flag and goes to FirebaseTracker.trackScreen.
        // recordDefaultExtraction passes an empty string, so it only counts the attempt.
        if (!TextUtils.isEmpty(source)) {
            PrefsUtils.putGlobalValue(REFERRER_EXTRACT_KEY, Boolean.TRUE);
            FirebaseTracker.getInstance().trackScreen(source);
        }
    }

    /**
     * Replaces any provider already created lazily by getInstance. initialize then runs outside
     * the lock with an empty Bundle.
     */
    public static void init(BaseApp app) {
        synchronized (BaseReferrerTracker.class) {
            instance = orDefault(app.createAnalyticsTracker());
        }
        getInstance().initialize(app, new Bundle());
    }

    /**
     * The lazy path builds the provider but never calls initialize on it; only init does that.
     */
    public static AnalyticsProvider getInstance() {
        if (instance == null) {
            synchronized (BaseReferrerTracker.class) {
                if (instance == null) {
                    // The object returned by BaseApp.getAppContext2 must be a BaseApp, or this
                    // cast throws ClassCastException.
                    instance = orDefault(((BaseApp) BaseApp.getAppContext2()).createAnalyticsTracker());
                }
            }
        }
        return instance;
    }

    @NonNull
    private static AnalyticsProvider orDefault(@Nullable AnalyticsProvider factory) {
        return factory != null ? factory : new InstallReferrerTracker();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        // no-op
    }

    @Override
    public void refresh() {
        // no-op
    }

    @Override
    public void onReferrerParsed(Map<String, String> extras) {
        // no-op
    }

    public static String currentUtmCampaign() {
        return getInstance().getUtmCampaign();
    }

    public static String currentUtmSource() {
        return getInstance().getUtmSource();
    }

    @Override
    public String getUtmCampaign() {
        return utmCampaign;
    }

    @Override
    public String getUtmSource() {
        return utmSource;
    }

    @Override
    public String getReferrerUrl() {
        return referrerUrl;
    }

    @Override
    public Long getInstallTime() {
        return installTime;
    }

    @Override
    public String getGclid() {
        return gclid;
    }

    @NonNull
    @Override
    public AnalyticsTracker getTracker() {
        return this;
    }

    @Override
    public int getStatus() {
        return STATE_DISABLED;
    }

    @Override
    public String getAttributionCampaign() {
        return null;
    }

    @Override
    public String getAttributionSource() {
        return null;
    }

    @Override
    public void logEvent(String event) {
        // no-op
    }

    @Override
    public void logEventWithValue(String event, long value) {
        // no-op
    }

    @Override
    public void setUserProperty(String key, String value, String context) {
        // no-op
    }
}
