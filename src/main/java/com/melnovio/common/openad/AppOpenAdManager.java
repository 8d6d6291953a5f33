package com.melnovio.common.openad;

import android.app.Activity;

import androidx.lifecycle.LifecycleOwner;

import app.executor.ExecutorUtils;

import com.melnovio.common.ad.AdManager;
import com.melnovio.common.line.LineManager;
import com.melnovio.common.line.entity.RegionList;
import com.tordevio.core.activity.ActivityStack;

/**
 * App-open ("back home") ad on a return after more than ten seconds away, and the chosen region
 * the result screens show.
 */
public class AppOpenAdManager {
    private static final AppOpenAdManager INSTANCE = new AppOpenAdManager();

    public static AppOpenAdManager getInstance() {
        return INSTANCE;
    }

    public void onAppBackground() {
        AdManager.getInstance().markBackgroundTime();
    }

    /** Posted, so the returning activity has resumed when the ad is asked for. */
    public void onAppForeground() {
        if (!AdManager.getInstance().isBackgroundOverTenSeconds()) {
            return;
        }
        ExecutorUtils.getBackgroundDispatcher().execute2(() -> {
            Activity activity = ActivityStack.getInstance().getResumedActivity();
            if (activity instanceof LifecycleOwner) {
                AdManager.getInstance().showBackHome(((LifecycleOwner) activity).getLifecycle());
            }
        });
    }

    public String getCurrentLineName() {
        return LineManager.getInstance().getSelectedName();
    }

    public String getRegionName() {
        return LineManager.getInstance().getRegionName();
    }

    public String getRegionIconUrl() {
        return LineManager.getInstance().getSelectedIcon();
    }

    public RegionList.Region getSelectedServer() {
        return LineManager.getInstance().getCurrentRegion();
    }
}
