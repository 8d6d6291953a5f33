// Stand-in for Google's User Messaging Platform (UMP) SDK. No consent server answers here: the consent
// update fails, as it does offline, unless a test's own call to setTestConsentRequired says whether
// this user must be asked. A form on screen is answered by a test through answerShownForm, which
// stores the TCF strings where the real SDK stores them (the default shared preferences).
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

public class UserMessagingPlatform {
    private static ConsentInformation info;
    static Boolean testRequired;
    private static Activity formActivity;
    private static ConsentForm.OnConsentFormDismissedListener formListener;

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (info == null) info = new ConsentInformation();
        return info;
    }

    /** Test hook: the consent server answers that a form is (or is not) required for this user. */
    public static void setTestConsentRequired(Boolean required) {
        testRequired = required;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        ConsentInformation ci = getConsentInformation(activity);
        if (ci.getConsentStatus() != ConsentInformation.ConsentStatus.REQUIRED) {
            post(() -> listener.onConsentFormDismissed(null));
            return;
        }
        formActivity = activity;
        formListener = listener;
    }

    /** Test hook: whether a consent form is on screen. */
    public static boolean isFormShown() {
        return formListener != null;
    }

    /** Test hook: the user answers the form on screen. */
    public static void answerShownForm(boolean consent) {
        ConsentForm.OnConsentFormDismissedListener l = formListener;
        if (l == null) return;
        formListener = null;
        PreferenceManager.getDefaultSharedPreferences(formActivity).edit()
                .putString("IABTCF_TCString", "stand-in-" + System.currentTimeMillis())
                .putString("IABTCF_PurposeConsents", consent ? "1111111111" : "0").apply();
        info.status = ConsentInformation.ConsentStatus.OBTAINED;
        l.onConsentFormDismissed(null);
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
