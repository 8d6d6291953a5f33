/*
 * Splash screen that gives SplashActivity its layout and ad container: getAdContainer returns the
 * frame bound to fl_splash, while getAdContainerId returns the progressBar id.
 */
package com.calvofen.colorvpn.activity;

import android.annotation.SuppressLint;
import android.widget.FrameLayout;

import butterknife.BindView;

import com.calvofen.colorvpn.R;
import com.melnovio.common.activity.SplashActivity;

@SuppressLint("NonConstantResourceId")
public class ColorSplashActivity extends SplashActivity {

    @BindView(R.id.fl_splash)
    FrameLayout mFlSpalsh;

    @Override
    protected int getAdContainerId() {
        return R.id.progressBar;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_color_splash;
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected FrameLayout getAdContainer() {
        return mFlSpalsh;
    }
}
