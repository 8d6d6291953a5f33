package com.melnovio.common.activity;

import android.content.Intent;
import android.os.Bundle;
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
 * Launch screen. After the first run (once the main screen has set "launch show ad") it tries the
 * splash ad in getAdContainer and goes on when the ad is dismissed; with no ad shown it goes on at
 * once. Going on starts BaseApp.mainActivityClass, unless that screen is already open underneath
 * (a splash shown on return to the app), in which case the splash just closes.
 */
public abstract class SplashActivity extends BaseActivity {
    private boolean finished;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        ButterKnife.bind(this);
        initViews();
        AdManager.getInstance().showSplashAdView(this, getAdContainer());
        if (!AppSettings.getInstance().isLaunchShowAd() || !AdManager.getInstance().showSplash(this)) {
            goNext(false);
        }
    }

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
