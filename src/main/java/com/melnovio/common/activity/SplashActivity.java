package com.melnovio.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import butterknife.ButterKnife;

import com.melnovio.common.BaseApp;
import com.melnovio.common.ad.AdManager;
import com.melnovio.common.ad.AdModels;
import com.melnovio.common.app.AppSettings;
import com.melnovio.common.base.BaseActivity;
import com.tordevio.core.activity.ActivityStack;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Launch screen. It hands itself and getAdContainer to the splash placement, which loads for it.
 * After the first run (once the main screen has set "launch show ad") it waits for that load with
 * the progress bar (getAdContainerId) up, shows the splash ad once one is loaded and goes on when the
 * ad is dismissed; with none loaded by the time-out it goes on. Going on starts
 * BaseApp.mainActivityClass, unless that screen is already open underneath (a splash shown on return
 * to the app), in which case the splash just closes.
 */
public abstract class SplashActivity extends BaseActivity {
    /** How long the splash waits for the load: AdOperator.startTimeoutCheck's time-out. */
    private static final long AD_WAIT_MILLIS = 4000L;
    private static final long AD_TRY_MILLIS = 200L;
    private boolean finished;
    private long waitedMillis;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        ButterKnife.bind(this);
        initViews();
        // An app-open ad shows only while the screen it was loaded for is alive: those a closed
        // splash left are let go (AdOperator.release keeps interstitials) and load anew for this one.
        AdManager.getInstance().releaseSplashAd();
        AdManager.getInstance().showSplashView(this, getAdContainer());
        if (!AppSettings.getInstance().isLaunchShowAd()) {
            goNext(false);
            return;
        }
        findViewById(getAdContainerId()).setVisibility(View.VISIBLE);
        handler.post(showWhenLoaded);
    }

    /**
     * Tries the splash ad while the placement loads (the first try records the request); at the
     * time-out the last try records a failure and lets a loaded main ad stand in, and with no ad
     * shown the splash goes on.
     */
    private final Runnable showWhenLoaded = new Runnable() {
        @Override
        public void run() {
            boolean last = waitedMillis >= AD_WAIT_MILLIS;
            if (AdManager.getInstance().showSplashWithFlags(SplashActivity.this, waitedMillis == 0, last)) {
                return;
            }
            if (last) {
                goNext(false);
            } else {
                waitedMillis += AD_TRY_MILLIS;
                handler.postDelayed(this, AD_TRY_MILLIS);
            }
        }
    };

    protected abstract int getAdContainerId();

    protected abstract int getLayoutId();

    protected abstract void initViews();

    protected abstract FrameLayout getAdContainer();

    /** The ad shown here closed: the splash ad, or the main ad AdManager shows in its place. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSplashAdClosed(AdModels.SplashAdSource source) {
        goNext(true);
    }

    private void goNext(boolean afterAd) {
        if (finished) {
            return;
        }
        finished = true;
        if (!ActivityStack.getInstance().containsActivity(BaseApp.mainActivityClass)) {
            startActivity(new Intent(this, BaseApp.mainActivityClass).putExtra("isAdJump", afterAd));
        }
        finish();
    }
}
