/*
 * Shows the result screen after a VPN connection succeeds: the chosen region's name and icon, a
 * randomly generated percentage tip, and one button whose role depends on the account. initView
 * fills these views and then calls initListener. Later, the button's click handler reads back the
 * label set in initView to choose its action. Expired users and non-free servers get the confirm
 * label, which closes the screen. Others get a watch-ad label that opens a rewarded ad, and each
 * such visit advances AdController's shared adShowCount.
 */
package com.calvofen.colorvpn.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.calvofen.colorvpn.R;
import com.tordevio.core.util.DisplayUtils;
import com.melnovio.common.activity.BaseRewardActivity;
import com.melnovio.common.ad.AdController;
import com.melnovio.common.firebase.FirebaseTracker;
import com.melnovio.common.openad.AppOpenAdManager;
import com.melnovio.common.widget.TikActionBar;
import com.squareup.picasso.Picasso;

import account.SessionManager;
import butterknife.internal.DebouncingOnClickListener;

import java.util.Random;

@SuppressLint("NonConstantResourceId")
public class ConnectSucceedActivity extends BaseRewardActivity {

    @BindView(R.id.tik_action_bar)
    TikActionBar tikActionBar;
    @BindView(R.id.iv_region)
    ImageView ivRegion;
    @BindView(R.id.tv_region_name)
    TextView tvRegionName;
    @BindView(R.id.tv_learn_more)
    TextView tvLearnMore;
    @BindView(R.id.fl_result)
    FrameLayout flResult;
    @BindView(R.id.tv_connected_tips)
    TextView tvConnectedTips;
    @BindView(R.id.ll_learn_more)
    LinearLayout llLearnMore;

    public static void start(Context context) {
        Intent starter = new Intent(context, ConnectSucceedActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_connect_succeed;
    }

    @Override
    @SuppressLint({"StringFormatMatches", "UseCompatLoadingForDrawables", "StringFormatInvalid"})
    protected void initView() {
        super.initView();
        tvRegionName.setText(AppOpenAdManager.getInstance().getRegionName());
        String regionIconUrl = AppOpenAdManager.getInstance().getRegionIconUrl();
        // An empty URL skips the network load and shows the auto-select icon directly; Picasso
        // also shows that icon while loading and on error.
        if (!TextUtils.isEmpty(regionIconUrl))
            Picasso.get().load(regionIconUrl).placeholder(R.drawable.icon_autoselect).error(R.drawable.icon_autoselect).into(ivRegion);
        else
            ivRegion.setImageResource(R.drawable.icon_autoselect);
        final Random random = new Random();
        if (SessionManager.getInstance().isUserExpiredNow() || !AppOpenAdManager.getInstance().getSelectedServer().isFree) {
            // Integer addition runs before the string joins, so the integer part is 85 to 98 and
            // the decimal digit is 1 to 9; for example, draws 3 and 4 give "88.5%".
            String int4 = random.nextInt(14) + 85 + "." + (random.nextInt(9) + 1) + "%";
            tvConnectedTips.setText(getString(R.string.connected_vip_tips, int4));
            tvLearnMore.setText(R.string.text_confirm);
        } else {
            // Same pattern with an integer part of 75 to 98; for example, draws 0 and 0 give
            // "75.1%".
            String int4 = random.nextInt(24) + 75 + "." + (random.nextInt(9) + 1) + "%";
            tvConnectedTips.setText(getString(R.string.connected_free_tips, int4));
            tvLearnMore.setText(R.string.watch_ad);
            Drawable drawable = getResources().getDrawable(R.drawable.icon_free_vip_ad);
            // setCompoundDrawables needs explicit bounds, so they are set to the drawable's own
            // minimum size.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            tvLearnMore.setCompoundDrawables(drawable, null, null, null);
            tvLearnMore.setCompoundDrawablePadding(DisplayUtils.dpToPx(4F));
            // Starting a load here gives an ad time to arrive before the user taps the watch-ad
            // button.
            if (!AdController.getInstance().isAdLoaded()) {
                AdController.getInstance().loadAd();
            }
            // Once the count reaches 3 it is reset to 0 before the increment below, so the stored
            // value cycles 1, 2, 3, 1, 2, 3.
            if (AdController.getInstance().adShowCount == 0 || AdController.getInstance().adShowCount == 3) {
                if (AdController.getInstance().adShowCount == 3) {
                    AdController.getInstance().adShowCount = 0;
                }
            }
            AdController.getInstance().adShowCount++;
        }
        initListener();
    }

    @Override
    protected void initListener() {
        tikActionBar.setOnLeftClickListener(v -> finish());
        llLearnMore.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // The label acts as the mode flag: matching text_confirm means initView chose the
                // confirm branch, so changing either label text changes this decision.
                if (tvLearnMore.getText().toString().equals(getString(R.string.text_confirm))) {
                    finish();
                } else {
                    showLoading("loading ads...", true);
                    FirebaseTracker.getInstance().logEvent("reward_by_connect_succeed");
                    showRewardAd();
                }
            }
        });
    }
}
