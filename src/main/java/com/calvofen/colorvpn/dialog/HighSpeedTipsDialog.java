/*
 * Shows a non-cancelable speed-up tip whose text depends on the account. onCreate inflates and
 * binds the views, picks the message via updateContent, then wires confirm and close. Each button
 * notifies the HighSpeedTipsListener, onConfirm or cancel, before dismissing.
 */
package com.calvofen.colorvpn.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvofen.colorvpn.R;

import account.SessionManager;

@SuppressLint("NonConstantResourceId")
public class HighSpeedTipsDialog extends Dialog {
    @BindView(R.id.ll_confirm)
    LinearLayout llConfirm;

    @BindView(R.id.iv_close)
    ImageView ivClose;

    @BindView(R.id.tv_speed_up_tips_content)
    TextView tvSpeedUpContent;

    private String content;

    private HighSpeedTipsListener listener;

    public HighSpeedTipsDialog(@NonNull Context context) {
        super(context, R.style.alert_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_high_speed_up);
        ButterKnife.bind(this);

        // Back presses and outside touches are ignored, so the dialog closes through its two
        // buttons, and each one notifies the listener.
        setCancelable(false);
        updateContent();

        bindListeners();
    }

    /**
     * Chooses the vip or normal message from SessionManager.isLegacyGuard. It writes to the bound
     * text view, so it must run after onCreate has bound the views, and callers can call it again
     * to refresh the text.
     */
    public void updateContent() {
        boolean isVip = SessionManager.getInstance().isLegacyGuard();
        if (isVip) {
            this.tvSpeedUpContent.setText(R.string.speed_up_tips_content_vip);
        } else {
            this.tvSpeedUpContent.setText(R.string.speed_up_tips_content_normal);
        }
    }

    private void bindListeners() {
        llConfirm.setOnClickListener(view -> onConfirmClick(view));
        ivClose.setOnClickListener(view -> onCloseClick(view));
    }

    /**
     * The listener must be set before either button is tapped, because both call it without a null
     * check.
     */
    private void onConfirmClick(View view) {
        listener.onConfirm();
        dismiss();
    }

    private void onCloseClick(View view) {
        listener.cancel();
        dismiss();
    }

    public String getContent() {
        return content;
    }

    public void setListener(HighSpeedTipsListener listener) {
        this.listener = listener;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public interface HighSpeedTipsListener {
        void cancel();
        void onConfirm();
    }
}
