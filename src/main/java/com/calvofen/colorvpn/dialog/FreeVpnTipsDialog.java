/*
 * Shows a tips dialog that offers confirming or watching an ad, reports the choice through
 * FreeVpnTipsListener, and then closes. It is not cancelable, so only the confirm button, the
 * watch-ad row or the close icon can dismiss it. The close icon reports nothing.
 */
package com.calvofen.colorvpn.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvofen.colorvpn.R;

@SuppressLint("NonConstantResourceId")
public class FreeVpnTipsDialog extends Dialog {
    @BindView(R.id.btn_confirm)
    Button btnConfirm;

    @BindView(R.id.iv_close)
    ImageView ivClose;

    @BindView(R.id.ll_watch_ad)
    LinearLayout llWatchAd;

    private FreeVpnTipsListener listener;

    public FreeVpnTipsDialog(@NonNull Context context) {
        super(context, R.style.alert_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_free_vip_tips);
        ButterKnife.bind(this);
        // Back presses and outside touches are ignored, leaving the three bound views as the only
        // ways to close the dialog.
        setCancelable(false);

        bindListeners();
    }

    private void bindListeners() {
        btnConfirm.setOnClickListener(view -> onConfirmClick(view));
        ivClose.setOnClickListener(view -> onCloseClick(view));
        llWatchAd.setOnClickListener(view -> onWatchAdClick(view));
    }

    /**
     * setListener must be called before the user can tap, because both confirm and watch-ad call
     * the listener without a check.
     */
    private void onConfirmClick(View view) {
        listener.onConfirm();
        dismiss();
    }

    private void onWatchAdClick(View view) {
        listener.onWatchAd();
        dismiss();
    }

    private void onCloseClick(View view) {
        dismiss();
    }

    public void setListener(FreeVpnTipsListener listener) {
        this.listener = listener;
    }

    public interface FreeVpnTipsListener {
        void onWatchAd();
        void onConfirm();
    }
}
