// Part of the TopOn stand-in (see ATSDK): loading and showing, shared by ATInterstitial and
// ATRewardVideoAd.
package com.anythink.core.api;

import android.app.Activity;

import java.util.Map;

public abstract class ATFullScreenAd implements ATSDK.ATShownAd {
    protected final String placementId;
    protected Map<String, Object> localExtra;
    private boolean loading;
    private ATAdInfo ready;

    protected ATFullScreenAd(String placementId) {
        this.placementId = placementId;
    }

    protected abstract void onLoaded();

    protected abstract void onLoadFail(AdError error);

    protected abstract void onShow(ATAdInfo info);

    public void load() {
        if (loading || ready != null) return;
        loading = true;
        boolean filled = ATSDK.takeFill(placementId);
        ATSDK.post(() -> {
            loading = false;
            if (filled) {
                Object data = localExtra == null ? null : localExtra.get("user_custom_data");
                ready = new ATAdInfo(placementId, data == null ? null : String.valueOf(data));
                onLoaded();
            } else {
                onLoadFail(AdError.noFill());
            }
        });
    }

    public boolean isAdReady() {
        return ready != null;
    }

    public ATAdStatusInfo checkAdStatus() {
        return new ATAdStatusInfo(loading, ready);
    }

    /**
     * Ignores activity and opens no screen; the SDK starts its ad activity from it.
     */
    public void show(Activity activity) {
        ATAdInfo info = ready;
        if (info == null) return;
        ready = null;
        ATSDK.setShown(this);
        onShow(info);
    }
}
