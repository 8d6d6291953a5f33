/*
 * Wraps Firebase Analytics and Crashlytics behind one lazily created singleton. getInstance()
 * builds it once, and the constructor fetches FirebaseAnalytics using the application context from
 * FobApp. The event methods log the name through LogUtils before forwarding it. The Crashlytics
 * methods attach a user id, a device uuid key and caught exceptions to crash reports.
 */
package com.melnovio.common.firebase;

import android.app.Application;
import android.os.Bundle;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.DeviceIdUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melnovio.common.analytics.AnalyticsTracker;
import com.melnovio.common.analytics.BaseReferrerTracker;
import com.melnovio.common.analytics.DeviceIdBinder;

public class FirebaseTracker extends DeviceIdBinder {
    /**
     * volatile, together with the second null check inside the lock, ensures concurrent first
     * calls create only one instance.
     */
    private static volatile FirebaseTracker instance = null;
    /**
     * Static but assigned in the constructor, so it stays null until getInstance() has run once;
     * both logEvent methods depend on it.
     */
    private static FirebaseAnalytics firebaseAnalytics;

    protected FirebaseTracker() {
        firebaseAnalytics = FirebaseAnalytics.getInstance(FobApp.getAppContext());
    }

    public static FirebaseTracker getInstance() {
        if (instance == null) {
            synchronized (FirebaseTracker.class) {
                if (instance == null) {
                    instance = new FirebaseTracker();
                }
            }
        }
        return instance;
    }

    public void logEvent(String eventName, Bundle bundle) {
        LogUtils.d("logEvent => " + eventName);
        firebaseAnalytics.logEvent(eventName, bundle);
    }

    public void trackScreen(String name) {

    }

    /**
     * Any Throwable from Crashlytics is caught and printed, so recording an exception never throws
     * to the caller.
     */
    public void recordException(Throwable throwable) {
        try {
            FirebaseCrashlytics.getInstance().recordException(throwable);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }


    public void logEvent(String eventName) {
        LogUtils.d("logEvent => " + eventName);
        // A null bundle logs the event with no parameters.
        firebaseAnalytics.logEvent(eventName, null);
    }

    public static AnalyticsTracker getAnalyticsTracker() {
        return BaseReferrerTracker.getInstance().getTracker();
    }

    public void setUserId(String userId) {
        FirebaseCrashlytics.getInstance().setUserId(userId);
    }

    public void setUuidKey(Application application) {
        // Attaches the id from DeviceIdUtils to later crash reports under the custom key uuid.
        FirebaseCrashlytics.getInstance().setCustomKey("uuid", DeviceIdUtils.getOrCreateDeviceId(application));
    }
}
