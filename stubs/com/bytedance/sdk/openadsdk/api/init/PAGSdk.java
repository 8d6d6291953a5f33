// Stand-in for the Pangle (PAG) SDK. No ad network is reachable here: init reports success, and every
// interstitial load fails with "no fill" unless a test's own call to addTestFill makes one available;
// a test closes the ad on screen with closeShownAd.
package com.bytedance.sdk.openadsdk.api.init;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd;

import java.util.ArrayList;
import java.util.List;

public class PAGSdk {
    private static final List<String> fills = new ArrayList<>();
    public static PAGInterstitialAd shown;

    public interface PAGInitCallback {
        void success();

        void fail(int code, String msg);
    }

    public static void init(Context context, PAGConfig config, PAGInitCallback callback) {
        post(callback::success);
    }

    /** Test hook: the next load of slotId (null: of any slot) is filled. */
    public static synchronized void addTestFill(String slotId) {
        fills.add(slotId == null ? "" : slotId);
    }

    /** Test hook: the user closes the interstitial on screen. */
    public static void closeShownAd() {
        PAGInterstitialAd ad = shown;
        shown = null;
        if (ad != null) ad.dismiss();
    }

    public static synchronized boolean takeFill(String slotId) {
        return fills.remove(slotId) || fills.remove("");
    }

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
