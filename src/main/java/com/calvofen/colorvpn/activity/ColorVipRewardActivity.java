/*
 * Screen with a close icon, a watch-ad button and a premium button, each given its click handler
 * in setupListeners; the layout id comes from getLayoutId, and the premium and watch-ad taps each
 * log a tracking event.
 */
package com.calvofen.colorvpn.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.BindView;

import com.calvofen.colorvpn.R;
import com.melnovio.common.activity.BaseRewardActivity;
import com.melnovio.common.firebase.FirebaseTracker;

import butterknife.internal.DebouncingOnClickListener;

@Deprecated
@SuppressLint("NonConstantResourceId")
public class ColorVipRewardActivity extends BaseRewardActivity {

    @BindView(R.id.iv_close)
    ImageView ivClose;
    @BindView(R.id.btn_watch_ad)
    Button btnWatchAd;
    @BindView(R.id.btn_premium)
    Button btnPremium;

    /**
     * Launches with a plain intent carrying no extras.
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, ColorVipRewardActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_vip_reward;
    }

    @Override
    protected void onPreInit() {
        super.onPreInit();
    }

    @Override
    protected void setupListeners() {
        ivClose.setOnClickListener(v -> finish());
        // DebouncingOnClickListener ignores further clicks until the main thread re-enables it, so
        // a quick double tap runs doClick only once.
        btnWatchAd.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                ColorVipRewardActivity.this.showLoading("loading ads...", true);
                FirebaseTracker.getInstance().logEvent("reward_get_at_line");
                ColorVipRewardActivity.this.hideLoading();
            }
        });
        btnPremium.setOnClickListener(v -> {
            FirebaseTracker.getInstance().logEvent("line_shop");
            // Opens the upgrade screen on top of this one without finishing it, so going back
            // returns here.
            UpgradeVipActivity.start(this, -1);
        });
    }
}
