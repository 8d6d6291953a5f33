/*
 * Shows a native ad view held by AdManager full-screen inside flSplash, and closes when a
 * SplashAdSource event arrives on the main thread. onCreate first detaches the shared view from
 * any earlier parent, because an Android view can have only one parent. onDestroy empties the
 * container, clears the stored view in AdManager and reports the place as closed.
 */
package com.melnovio.common.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melnovio.common.R;
import com.melnovio.common.R2;
import com.melnovio.common.ad.AdManager;
import com.melnovio.common.ad.AdModels;
import com.melnovio.common.base.BaseActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressLint({"NonConstantResourceId"})
public class CustomAdActivity extends BaseActivity {

    @BindView(R2.id.fl_splash)
    FrameLayout flSplash;
    // Placement name read from the "palce" extra in onCreate and handed back to
    // AdManager.onAdPlaceClosed on destroy; it is null when the extra is absent.
    private String place;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_ad);
        ButterKnife.bind(this);
        place = getIntent().getStringExtra("palce");
        // With no stored view the container stays empty, and the screen still waits for the close
        // event to finish.
        if (AdManager.getInstance().getNativeAdView() != null) {
            if (AdManager.getInstance().getNativeAdView().getParent() != null){
                ((ViewGroup) AdManager.getInstance().getNativeAdView().getParent()).removeView(AdManager.getInstance().getNativeAdView());
            }
            flSplash.addView(AdManager.getInstance().getNativeAdView());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The ad view is taken out of the container before AdManager drops its reference, so
        // nothing here still holds it as a child.
        flSplash.removeAllViews();
        AdManager.getInstance().setNativeAdView(null);
        AdManager.getInstance().onAdPlaceClosed(place);
    }

    // Finishes the screen for any SplashAdSource event; the event's contents are never read.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdClose(AdModels.SplashAdSource splashAdSource){
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and home keys are swallowed while the ad is shown
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_HOME:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
