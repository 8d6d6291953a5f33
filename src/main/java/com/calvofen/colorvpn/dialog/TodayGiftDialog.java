/*
 * Presents a full-screen, non-cancelable daily gift dialog with an entry animation and two
 * choices. onCreate makes the window match its parent with no padding and a transparent
 * background, and applies any tips text set earlier. It then plays the animation and wires the
 * clicks. The gift box scales in first, and only when that ends do the title, lights, tips and
 * buttons appear and the light ring start turning. Either choice reports to the OnGiftListener and
 * then closes the dialog.
 */
package com.calvofen.colorvpn.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import butterknife.ButterKnife;

import com.calvofen.colorvpn.R;

import butterknife.internal.DebouncingOnClickListener;

@SuppressLint("NonConstantResourceId")
public class TodayGiftDialog extends Dialog {
    private TextView notNowText;
    private LinearLayout rewardLayout;
    private ImageView lightImage;
    private ImageView lightRoundImage;
    private ImageView giftBoxImage;
    private ImageView titleImage;
    private TextView giftTipsText;

    /**
     * Read in onCreate, so it may be assigned before the dialog is shown. setTips also pushes it
     * to the text view once that exists.
     */
    public String tips; //title tips
    private OnGiftListener listener;

    public TodayGiftDialog(@NonNull Context context) {
        super(context, R.style.today_gift_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_todat_gift);
        ButterKnife.bind(this);
        getWindow().getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;

        getWindow().getDecorView().setBackgroundColor(
                getContext().getResources().getColor(R.color.color_transparent));
        getWindow().setAttributes(lp);

        // Back and outside taps cannot close the dialog, so the two clickable views below are its
        // only way out.
        setCancelable(false);
        // find the prompt view
        rewardLayout = findViewById(R.id.ll_get);
        notNowText = findViewById(R.id.tv_not_now);
        giftTipsText = findViewById(R.id.tv_gift_tips);
        if (tips != null) {
            giftTipsText.setText(tips);
        }
        titleImage = findViewById(R.id.iv_title);
        lightImage = findViewById(R.id.iv_light);
        lightRoundImage = findViewById(R.id.iv_light_round);
        giftBoxImage = findViewById(R.id.iv_gift_box);
        playEntryAnimation();
        bindClicks();
    }

    private void bindClicks() {
        rewardLayout.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // Both handlers need a listener: without one the tap is ignored, and the dialog
                // stays open. The callback runs before dismiss, and the debouncing base class
                // drops rapid repeat taps.
                if (listener != null) {
                    listener.onGiftClick();
                    dismiss();
                }
            }
        });
        notNowText.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                if (listener != null) {
                    listener.onNotNowClick();
                    dismiss();
                }
            }
        });
    }

    // endless rotation of the light ring
    private void startLightAnimation() {
        // Spins the ring one full turn around its own center every 2500 ms. A repeat count of -1
        // keeps it going until the animation is cleared, and the linear interpolator keeps the
        // speed even across turns.
        Animation animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        LinearInterpolator linearInterpolator = new LinearInterpolator();
        animation.setInterpolator(linearInterpolator);
        animation.setDuration(2500);
        animation.setFillAfter(true);
        animation.setRepeatCount(-1);
        lightRoundImage.startAnimation(animation);
    }

    public void playEntryAnimation() {
        //gift box appears(scale)
        Animation scaleAnim = new ScaleAnimation(0f, 1f, 0f, 1f,
                ScaleAnimation.RELATIVE_TO_SELF, .5f, ScaleAnimation.RELATIVE_TO_SELF, .5f);
        // The box grows from nothing to full size around its center over one second, played once.
        scaleAnim.setDuration(1000);
        scaleAnim.setRepeatCount(0);
        giftBoxImage.startAnimation(scaleAnim);
        giftBoxImage.setVisibility(View.VISIBLE);
        scaleAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Everything but the gift box is revealed only after the scale ends, and the
                // endless ring rotation starts last.
                titleImage.setVisibility(View.VISIBLE);
                lightImage.setVisibility(View.VISIBLE);
                lightRoundImage.setVisibility(View.VISIBLE);
                giftTipsText.setVisibility(View.VISIBLE);
                rewardLayout.setVisibility(View.VISIBLE);
                giftTipsText.setVisibility(View.VISIBLE);
                notNowText.setVisibility(View.VISIBLE);
                startLightAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

    }

    /**
     * Uses INVISIBLE rather than GONE, so the hidden views keep their layout space and the gift
     * box stays visible. playEntryAnimation reveals them again when its scale ends.
     */
    public void hideContent() {
        titleImage.setVisibility(View.INVISIBLE);
        lightImage.setVisibility(View.INVISIBLE);
        lightRoundImage.setVisibility(View.INVISIBLE);
        giftTipsText.setVisibility(View.INVISIBLE);
        rewardLayout.setVisibility(View.INVISIBLE);
        giftTipsText.setVisibility(View.INVISIBLE);
        notNowText.setVisibility(View.INVISIBLE);
    }


    public void setTips(String tips) {
        this.tips = tips;
        // Before onCreate the text view is still null, so the value is only stored here and
        // applied there. A null value leaves the current text unchanged.
        if (giftTipsText != null && tips != null) {
            giftTipsText.setText(tips);
        }
    }

    public String getTips() {
        return tips;
    }

    public void setOnGiftListener(OnGiftListener listener) {
        this.listener = listener;
    }

    public interface OnGiftListener {
        void onNotNowClick();
        void onGiftClick();
    }
}
