/*
 * Walks a user through three guide pages, each with one image and one tip, while a progress bar
 * shows the current step. onCreate finds the views, records in AppSettings that the guide has been
 * shown and displays step 1. The next button then advances currentStep until the last page, where
 * the next tap closes the screen.
 */
package com.calvofen.colorvpn.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.calvofen.colorvpn.R;
import com.melnovio.common.base.BaseActivity;
import com.melnovio.common.app.AppSettings;

/**
 * 引导页
 */
@SuppressLint("NonConstantResourceId")
public class GuideActivity extends BaseActivity {
    ImageView ivNext;
    ImageView ivGuide;
    TextView tvGuideTips;
    RoundCornerProgressBar progressBar;

    /**
     * Runs from 1 to 3, and both arrays below are indexed by currentStep - 1, so each needs
     * exactly three entries to match the bound of 3 in the click handler.
     */
    private int currentStep = 1;
    private final int[] guideImages = new int[]{
            R.mipmap.img_guide_1,
            R.mipmap.img_guide_2,
            R.mipmap.img_guide_3};
    private final int[] guideTips = new int[]{
            R.string.guide_tips_1,
            R.string.guide_tips_2,
            R.string.guide_tips_3,};

    public static void start(Context context) {
        Intent starter = new Intent(context, GuideActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        progressBar = findViewById(R.id.progressBar);
        tvGuideTips = findViewById(R.id.tv_guide_tips);
        ivGuide = findViewById(R.id.iv_guide);
        ivNext = findViewById(R.id.iv_next);
        // This is saved on entry, so leaving before the last page still counts as shown.
        AppSettings.getInstance().saveGuideShown();
        // 设置为初始页
        progressBar.setProgress(1);
        ivGuide.setImageResource(guideImages[0]);
        currentStep = 1;
        setupNextButton();
    }

    private void setupNextButton() {
        ivNext.setOnClickListener(v -> {
            if (currentStep < 3) {
                // For example, from step 1 a tap moves to step 2, sets progress to 2 and shows the
                // image and tip at index 1.
                currentStep++;
                progressBar.setProgress(currentStep);
                ivGuide.setImageResource(guideImages[currentStep - 1]);
                tvGuideTips.setText(getString(guideTips[currentStep - 1]));
            } else if (currentStep == 3) {
                finish();
            }
        });
    }
}
