/*
 * Runs the UMP consent flow through a lazily built singleton. requestConsent asks the SDK for a
 * consent info update and reports through a callback whether a form is required; when one is, it
 * sets one of two flags to mark the form as pending. Later, showFormIfRequired, showRequestedForm
 * or showPendingForm clears a pending flag and loads the form. Dismissing the form writes the GDPR
 * choice to TopOn and closes the ad listener. Stored consent is read from the default
 * SharedPreferences under the IAB TCF keys, and the show methods return false until a
 * requestConsent update has set a flag.
 */
package com.melnovio.common.ad;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.melnovio.common.ad.topon.TopOnUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public class ConsentManager {

    /**
     * Set to true when the update started without a stored TCF string finds that a form is
     * required.
     */
    private  final AtomicBoolean requestInFlight = new AtomicBoolean(false);
    /**
     * Plays the same role for the update that requestConsent starts when a TCF string is already
     * stored.
     */
    private  final AtomicBoolean formInFlight = new AtomicBoolean(false);
    /**
     * Cached on first use by getPreferences; volatile so that the double-checked lock sees a fully
     * built object.
     */
    private volatile SharedPreferences preferences;
    private static volatile ConsentManager instance;

    private ConsentManager() {
    }

    /**
     * Double-checked locking: once the instance exists, the unsynchronized read skips the lock,
     * and the second check inside the lock stops two threads that both saw null from building two
     * managers.
     */
    public static ConsentManager getInstance() {
        if (instance == null) {
            synchronized (ConsentManager.class) {
                if (instance == null) {
                    instance = new ConsentManager();
                }
            }
        }
        return instance;
    }

    @NonNull
    private String getConsentString(Context context, String key) {
        // When no preferences are available the result falls back to an empty string, so callers
        // read that as no stored consent.
        SharedPreferences sp = getPreferences(context);
        if (sp == null) return "";
        return sp.getString(key, "");
    }

    /**
     * Lets the wrapped callback run at most once. requestConsent may answer right away and again
     * when the asynchronous update finishes, and only the first result gets through.
     */
    private static final class ConsentCallbackWrapper implements ConsentCallback {
        private final ConsentCallback delegate;
        private final AtomicBoolean called = new AtomicBoolean(false);

        private ConsentCallbackWrapper(ConsentCallback delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onResult(boolean shown) {
            // compareAndSet flips the flag on the first call only, so a null delegate still uses
            // up that single call.
            if (called.compareAndSet(false, true) && delegate != null) {
                delegate.onResult(shown);
            }
        }
    }

    /**
     * Acts only when a TCF string is already stored.
     */
    public void initialize(Context context) {
        if (hasConsent(context)) {
            onConsentSkipped(context);
        }

    }

    /**
     * Wraps the callback once so that each path below can report without the caller hearing twice.
     */
    public void requestConsent(Activity activity, ConsentCallback callback) {
        ConsentCallback cb = new ConsentCallbackWrapper(callback);
        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(activity);

        // With a stored TCF string, the caller gets false at once, and the update still runs to
        // refresh formInFlight; its later result is dropped by the wrapper.
        if (hasConsent(activity)) {
            // 已同意，直接回调
            onConsentSkipped(activity);
            cb.onResult(false);
            requestConsentInfo(activity, consentInformation, cb, formInFlight);
        } else {
            // Without a stored string the update starts first; if the SDK already allows ad
            // requests, the caller gets false at once and the result of the update is dropped.
            requestConsentInfo(activity, consentInformation, cb, requestInFlight);

            // 已同意过
            if (consentInformation.canRequestAds()) {
                onConsentSkipped(activity);
                cb.onResult(false);
            }
        }
    }

    /**
     * The || short-circuits, so formInFlight is only tested when requestInFlight was not set, and
     * showConsentForm then clears both flags. Returns true when a form load was started and false
     * when nothing was pending.
     */
    public boolean showFormIfRequired(@NonNull Activity activity, @Nullable AdListener2 adListener) {
        if (requestInFlight.compareAndSet(true, false) || formInFlight.compareAndSet(true, false)) {
            return showConsentForm(activity, adListener);
        }

        return false;
    }

    private SharedPreferences getPreferences(Context context) {
        if (preferences == null) {
            synchronized (this) {
                if (preferences == null) {
                    preferences = PreferenceManager.getDefaultSharedPreferences(context);
                }
            }
        }
        return preferences;
    }

    private String getPurposeConsents(Context context) {
        return getConsentString(context, "IABTCF_PurposeConsents");
    }

    // 判断是否有同意记录
    private boolean hasConsent(Context context) {

        // Any non-empty stored IABTCF_TCString counts, while a missing key or missing preferences
        // both read as empty and give false.
        String tcfConsent = getConsentString(context, "IABTCF_TCString");

        // 若TCF字符串存在，说明用户已做过选择
        return !TextUtils.isEmpty(tcfConsent);
    }

    /**
     * Uses default request parameters, and both success and failure end by calling cb.
     */
    private void requestConsentInfo(Activity activity,
                                    ConsentInformation ci,
                                    @NonNull ConsentCallback cb, AtomicBoolean store) {
        ci.requestConsentInfoUpdate(activity, new ConsentRequestParameters.Builder().build(), () -> {
                    onConsentInfoUpdated(ci, store, activity, cb);
                },
                error -> {
                    onConsentInfoFailed(activity, cb, error);
                });
    }

    /**
     * Takes a single flag atomically, so two callers racing on the same pending request cannot
     * both start the form.
     */
    private boolean tryShowForm(@NonNull Activity activity, @Nullable AdListener2 adListener, AtomicBoolean atomicBoolean) {
        if (atomicBoolean.compareAndSet(true, false)) {
            return showConsentForm(activity, adListener);
        }

        return false;
    }

    /**
     * Returns true once the load is started, even though the SDK only shows a form if one is still
     * required.
     */
    private boolean showConsentForm(@NonNull Activity activity,
                                    @Nullable AdListener2 adListener) {
        // Both flags are cleared before loading, so a form that is pending on either path starts
        // at most once.
        requestInFlight.set(false);
        formInFlight.set(false);

        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                activity,
                (FormError formError) -> onFormDismissed(activity, adListener, formError)
        );

        return true;
    }

    /**
     * The store flag becomes true only when a form is available and the status is REQUIRED. For
     * example, an available form with status OBTAINED sets it to false and reports false. When no
     * form is available, the flag is left unchanged.
     */
    private void onConsentInfoUpdated(ConsentInformation ci, AtomicBoolean store, Activity activity, ConsentCallback cb) {
        boolean shouldShow = false;
        if (ci.isConsentFormAvailable()) {
            shouldShow = ci.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED;
            store.set(shouldShow);
            if (!shouldShow) {
                onConsentSkipped(activity);
            }
            cb.onResult(shouldShow);
        } else {
            onConsentSkipped(activity);
            cb.onResult(false);
        }
    }

    /**
     * Any failure reports false so the caller goes on without a form; the error itself is not
     * inspected.
     */
    private void onConsentInfoFailed(Activity activity, ConsentCallback cb, FormError error) {
        onConsentSkipped(activity);
        cb.onResult(false);
    }

    private void onConsentSkipped(Context context) {
    }

    /**
     * A null formError means the form flow finished, so the purpose consents stored by the SDK are
     * read.
     */
    private void onFormDismissed(Activity activity,
                                 AdListener2 adListener,
                                 FormError formError) {
        if (formError == null) {
            String purposes = getPurposeConsents(activity);
            // GDPR consent is given only when the first purpose is allowed. For example, "11" gives
            // true, while "0", "011" and "" all give false.
            TopOnUtils.setGdprConsent(activity, !TextUtils.isEmpty(purposes) && purposes.charAt(0) == '1');
        }

        // 无论成功/失败，都视为结束，回调
        onConsentSkipped(activity);

        // A null listener is allowed, and then no one is notified.
        if (adListener != null) {
            if (formError != null) {
                adListener.onClose();
            } else {
                adListener.onClose();
            }
        }
    }

    /**
     * Shows the form only when the update made without a stored TCF string marked it as required.
     */
    public boolean showRequestedForm(@NonNull Activity activity, @Nullable AdListener2 adListener) {
        return tryShowForm(activity, adListener, requestInFlight);
    }

    /**
     * Shows the form only when the update made with a stored TCF string marked it as required.
     */
    public boolean showPendingForm(@NonNull Activity activity, @Nullable AdListener2 adListener) {
        return tryShowForm(activity, adListener, formInFlight);
    }
}
