/*
 * Binds the confirm button of a RewardRecordDialog to its btnConfirm field and clears that field
 * again on unbind.
 */
package com.calvofen.colorvpn.dialog;

import android.view.View;
import android.widget.Button;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvofen.colorvpn.R;

public class RewardRecordDialog_ViewBinding implements Unbinder {
  private RewardRecordDialog target;

  @UiThread
  public RewardRecordDialog_ViewBinding(RewardRecordDialog target) {
    // Searches the dialog's window decor view, so the dialog's content must already be set when
    // this runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public RewardRecordDialog_ViewBinding(RewardRecordDialog target, View source) {
    this.target = target;

    target.btnConfirm = Utils.findRequiredViewAsType(source, R.id.btn_confirm, "field 'btnConfirm'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    RewardRecordDialog target = this.target;
    // A second unbind throws, because the first one nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnConfirm = null;
  }
}
