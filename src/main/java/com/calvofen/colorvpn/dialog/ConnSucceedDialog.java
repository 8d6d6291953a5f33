/*
 * Shows a cancelable dialog after a successful connection, with a close icon and an add-time icon.
 * The icons are looked up in onCreate and only then wired to their click handlers. The add-time
 * tap dismisses the dialog and then notifies the listener registered through setListener.
 */
package com.calvofen.colorvpn.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.calvofen.colorvpn.R;

@SuppressLint("NonConstantResourceId")
public class ConnSucceedDialog extends Dialog {

  private ImageView closeButton;
  private ImageView addTimeButton;
  private OnAddTimeListener listener;

  private void bindListeners() {
    closeButton.setOnClickListener(this::onCloseClick);
    addTimeButton.setOnClickListener(this::onAddTimeClick);
  }

  private void onCloseClick(View v) {
    dismiss();
  }

  private void onAddTimeClick(View v) {
    // Without a listener the add-time tap does nothing at all, not even dismiss. With one, the
    // dialog is closed before the callback runs.
    if (listener != null) {
      dismiss();
      listener.onAddTime();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dialog_conn_succeed);
    closeButton = findViewById(R.id.iv_close);
    addTimeButton = findViewById(R.id.iv_add_time);
    setCancelable(true);
    bindListeners();
  }

  public ConnSucceedDialog(@NonNull Context context) {
    super(context, R.style.alert_dialog);
  }

  public void setListener(OnAddTimeListener listener) {
    this.listener = listener;
  }

  public interface OnAddTimeListener {
    void onAddTime();
  }
}
