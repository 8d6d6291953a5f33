/*
 * Shows the reward-finished notice. The confirm button and the close icon behave the same: each
 * calls the optional Callback2 listener's onFinished and then dismisses the dialog.
 */
package com.calvofen.colorvpn.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvofen.colorvpn.R;

import callback.Callback2;

@SuppressLint("NonConstantResourceId")
public class RewardFinishDialog extends Dialog {
    @BindView(R.id.btn_confirm)
    Button btnConfirm;

    @BindView(R.id.iv_close)
    ImageView ivClose;

    private Callback2 listener;

    public RewardFinishDialog(@NonNull Context context) {
        super(context, R.style.alert_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_reward_finish);
        ButterKnife.bind(this);

        bindListeners();
    }

    private void bindListeners() {
        btnConfirm.setOnClickListener(view -> onConfirmClick(view));
        ivClose.setOnClickListener(view -> onCloseClick(view));
    }

    /**
     * The listener is optional, and the dialog still closes when none is set; onFinished always
     * runs before dismiss.
     */
    private void onConfirmClick(View view) {
        if (listener != null) {
            listener.onFinished();
        }

        dismiss();
    }

    private void onCloseClick(View view) {
        if (listener != null) {
            listener.onFinished();
        }

        dismiss();
    }

    /**
     * The listener is read at click time, so it can be set before or after the dialog is shown.
     */
    public void setListener(Callback2 listener) {
        this.listener = listener;
    }
}
