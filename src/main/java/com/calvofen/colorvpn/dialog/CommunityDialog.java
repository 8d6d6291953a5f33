/*
 * Shows a join-community prompt in the alert_dialog style. onCreate inflates the layout, binds the
 * join button and close icon, and attaches their click handlers. Confirming calls the listener and
 * closes the dialog; the close icon only closes it.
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

@SuppressLint("NonConstantResourceId")
public class CommunityDialog extends Dialog {
    public static final String KEY_SHOW_COMMUNITY = "show_community";

    @BindView(R.id.btn_join)
    Button btnJoin;

    @BindView(R.id.iv_close)
    ImageView ivClose;

    private CommunityConfirmListener listener;

    public CommunityDialog(@NonNull Context context) {
        super(context, R.style.alert_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_community);
        // Binding must follow setContentView, because the views it looks up exist only once the
        // layout is set. It must also come before bindListeners, which uses them.
        ButterKnife.bind(this);

        bindListeners();
    }

    private void bindListeners() {
        btnJoin.setOnClickListener(view -> onConfirmClick(view));
        ivClose.setOnClickListener(view -> onCloseClick(view));
    }

    /**
     * Without a listener set through setConfirmListener, tapping join does nothing and the dialog
     * stays open.
     */
    private void onConfirmClick(View view) {
        if (listener != null) {
            listener.onConfirm();
            dismiss();
        }
    }

    private void onCloseClick(View view) {
        dismiss();
    }

    public void setConfirmListener(CommunityConfirmListener listener) {
        this.listener = listener;
    }

    public interface CommunityConfirmListener {
        void onConfirm();
    }
}
