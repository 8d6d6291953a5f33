/*
 * Shows a confirm/cancel dialog that displays a remaining time and calls a ConfirmListener when
 * the user confirms. Views are looked up in onCreate, which runs when the dialog is first shown,
 * and both buttons dismiss the dialog.
 */
package com.melnovio.common.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.melnovio.common.R;
import com.melnovio.common.utils.AppUtils;

@SuppressLint("NonConstantResourceId")
public class HighSpeedAlertDialog extends Dialog {

    LinearLayout confirmLayout;

    TextView cancelText;

    TextView timeText;

    private ConfirmListener confirmListener;

    public HighSpeedAlertDialog(@NonNull Context context, ConfirmListener confirmListener) {
        super(context, R.style.high_speed_alert_dialog);
        this.confirmListener = confirmListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.calvofen.colorvpn.R.layout.dialog_high_speed_time_alert);
        confirmLayout = (LinearLayout) findViewById(com.calvofen.colorvpn.R.id.ll_confirm);
        timeText = (TextView) findViewById(com.calvofen.colorvpn.R.id.tv_high_speed_time);
        cancelText = (TextView) findViewById(com.calvofen.colorvpn.R.id.tv_cancel);
        bindListeners();
    }

    private void bindListeners() {
        confirmLayout.setOnClickListener(this::onConfirmClick);
        cancelText.setOnClickListener(this::onCancelClick);
    }

    /**
     * Dismisses before notifying the listener; with a null listener, confirm acts just like
     * cancel.
     */
    private void onConfirmClick(View v) {
        dismiss();
        if (confirmListener != null) {
            confirmListener.onConfirm();
        }
    }

    /**
     * Takes effect only after onCreate has bound timeText, so a call before the first show() does
     * nothing. The number is formatted by AppUtils.formatSecondsToHms.
     */
    public void setRemainingTime(long remainingTime) {
        if (timeText != null) {
            timeText.setText(AppUtils.formatSecondsToHms(remainingTime));
        }
    }

    private void onCancelClick(View v) {
        dismiss();
    }


    public interface ConfirmListener {
        void onConfirm();
    }
}
