/*
 * Shows the reward record layout in the alert_dialog style and closes when its confirm button is
 * tapped. Because it is cancelable, a back press also closes it.
 */
package com.calvofen.colorvpn.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvofen.colorvpn.R;

@SuppressLint("NonConstantResourceId")
public class RewardRecordDialog extends Dialog {
    @BindView(R.id.btn_confirm)
    Button btnConfirm;

    public RewardRecordDialog(@NonNull Context context) {
        super(context, R.style.alert_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_reward_record);
        // Bound after setContentView, so btnConfirm exists before bindListeners uses it.
        ButterKnife.bind(this);

        setCancelable(true);

        bindListeners();
    }

    private void bindListeners() {
        btnConfirm.setOnClickListener(view -> onConfirmClick(view));
    }

    private void onConfirmClick(View view) {
        dismiss();
    }
}
