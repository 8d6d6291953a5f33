/*
 * Shows a dialog with only a confirm button, using the shared alert_dialog style; onCreate
 * inflates the layout, binds btnConfirm through ButterKnife and only then attaches the click
 * listener that dismisses the dialog.
 */
package com.melnovio.common.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;

import androidx.annotation.NonNull;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvofen.colorvpn.R;

@SuppressLint("NonConstantResourceId")
public class RewardFailedDialog extends Dialog {

    @BindView(R.id.btn_confirm)
    Button btnConfirm;

    public RewardFailedDialog(@NonNull Context context) {
        super(context, R.style.alert_dialog);
    }



    /**
     * Needs btnConfirm to be bound already, so it runs after ButterKnife.bind in onCreate.
     */
    private void setupListeners() {
        btnConfirm.setOnClickListener(v -> {
            dismiss();
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_reward_failed);
        ButterKnife.bind(this);
        setupListeners();
    }
}
