/*
 * Shows a styled dialog whose only content is a rotating loader image. onCreate binds ivLoader and
 * starts the spin, and onStart starts it again each time the dialog is shown. A listener passed to
 * setOnDismissListener is wrapped so that the animation is cleared before the caller's listener
 * runs.
 */
package com.melnovio.common.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvofen.colorvpn.R;
import com.tordevio.core.log.LogUtils;

@SuppressLint("NonConstantResourceId")
public class RewardProgressDialog extends Dialog {
    @BindView(R.id.iv_loader)
    ImageView ivLoader;

    public RewardProgressDialog(@NonNull Context context) {
        super(context, R.style.alert_dialog);
    }

    private void startLoadingAnimation() {
        Animation animation = AnimationUtils.loadAnimation(
                getContext(),
                R.anim.reward_progress_round_rotate
        );
        // A linear interpolator keeps the rotation at a constant rate, so each turn runs straight
        // into the next without easing.
        animation.setInterpolator(new LinearInterpolator());
        ivLoader.startAnimation(animation);
    }

    /**
     * 方法简介: 重写的方法
     * 入参说明: [savedInstanceState]
     * 返回类型: void
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_reward_progress);
        ButterKnife.bind(this);
        startLoadingAnimation();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Restarts the spin when the dialog is shown again after a dismiss cleared it; on the
        // first show it replaces the animation that onCreate started.
        if (ivLoader != null) {
            startLoadingAnimation();
        }
    }

    /**
     * The spinner stops when the dialog is dismissed, then the given listener is called.
     * This may be called before or after the dialog is shown.
     */
    @Override
    public void setOnDismissListener(@Nullable DialogInterface.OnDismissListener listener) {
        // The wrapper is installed even when listener is null, so the spinner is still cleared on
        // dismiss; ivLoader is null if the dialog is dismissed before onCreate bound it.
        super.setOnDismissListener(dialog -> {
            if (ivLoader != null) {
                ivLoader.clearAnimation();
            }
            LogUtils.e("RewardProgressDialog", "clearAnimation");
            if (listener != null) {
                listener.onDismiss(dialog);
            }
        });
    }
}
