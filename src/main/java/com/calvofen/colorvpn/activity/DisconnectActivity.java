/*
 * Shows the result screen after the VPN disconnects: the region icon and name, how long the
 * connection lasted, a confirm button and a rating bar. It plugs into BaseResultActivity by
 * supplying the layout, using flResult as the result container and turning off the title, then
 * fills its views in initViews. The duration comes from a start time saved in global prefs under
 * KEY_CONNECT_TIME. Rating choices lead either to the store page or to a feedback dialog.
 */
package com.calvofen.colorvpn.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import butterknife.BindView;

import com.calvofen.colorvpn.R;
import com.calvofen.colorvpn.dialog.ColorFeedbackDialog;
import com.tordevio.core.util.PrefsUtils;
import com.melnovio.common.activity.BaseResultActivity;
import com.melnovio.common.app.AppSettings;
import com.melnovio.common.openad.AppOpenAdManager;
import com.melnovio.common.utils.AppUtils;
import com.melnovio.common.utils.DialogFragmentUtils;
import com.melnovio.common.utils.DialogUtils;
import com.melnovio.common.utils.ImageLoader;
import com.melnovio.common.widget.TikActionBar;

import java.util.Objects;

@SuppressLint("NonConstantResourceId")
public class DisconnectActivity extends BaseResultActivity {
    @BindView(R.id.tv_region_name)
    TextView tvRegionName;
    @BindView(R.id.tv_connect_time)
    TextView tvConnectTime;
    @BindView(R.id.iv_region)
    ImageView ivRegion;
    @BindView(R.id.tik_action_bar)
    TikActionBar tikActionBar;
    @BindView(R.id.fl_result)
    FrameLayout flResult;
    @BindView(R.id.btn_confirm)
    Button btnConfirm;
    @BindView(R.id.rating_bar)
    RatingBar ratingBar;

    public static void start(Context context) {
        Intent starter = new Intent(context, DisconnectActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_disconnect;
    }

    @Override
    protected FrameLayout getResultContainer() {
        return flResult;
    }

    @Override
    protected boolean shouldShowTitle() {
        return false;
    }

    @Override
    protected void initViews() {
        super.initViews();
        ImageLoader.loadImageTransformed(ivRegion, AppOpenAdManager.getInstance().getRegionIconUrl());
        tvRegionName.setText(AppOpenAdManager.getInstance().getRegionName());
        Objects.requireNonNull(AppOpenAdManager.getInstance());
        // Zero is the default when nothing was saved, and in that case the duration view keeps its
        // layout text.
        long start = (Long) PrefsUtils.getGlobalValue("KEY_CONNECT_TIME", 0L);
        if (start != 0) {
            long current = System.currentTimeMillis();
            long timeDiff = current - start;
            // Elapsed milliseconds are cut to whole seconds before formatting; for example, 90,500
            // ms becomes 90 seconds.
            String duration = AppUtils.formatSecondsToHms(timeDiff / 1000);
            tvConnectTime.setText(duration);
        }
        tikActionBar.setOnLeftClickListener(v -> finish());
        configureListeners();
    }

    private void configureListeners() {
        btnConfirm.setOnClickListener(v -> finish());
        ratingBar.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
            // Four stars or more open the store page. Anything lower asks first and shows the
            // feedback dialog only if the user picks Feedback.
            if (rating >= 4) {
                AppSettings.getInstance().openGooglePlay(this);
            } else {
                DialogUtils.showConfirmDialog(this, "Prompting", "Want to give us feedback?", "Feedback", "No",
                        (materialDialog, dialogAction) -> {
                            DialogFragmentUtils.showDialog("feedback", this, ColorFeedbackDialog.class);
                        }, (materialDialog, dialogAction) -> materialDialog.dismiss());
            }
        });
    }
}
