/*
 * Holds the view binding for RewardFailedDialog: construction fills btnConfirm on the dialog, and
 * unbind releases it once.
 */
package com.melnovio.common.dialog;

import android.view.View;
import android.widget.Button;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvofen.colorvpn.R;

public class RewardFailedDialog_ViewBinding implements Unbinder {
  private RewardFailedDialog target;

  @UiThread
  public RewardFailedDialog_ViewBinding(RewardFailedDialog target) {
    // Uses the dialog window's decor view as the source, the same view ButterKnife.bind passes for
    // a dialog.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public RewardFailedDialog_ViewBinding(RewardFailedDialog target, View source) {
    this.target = target;

    target.btnConfirm = Utils.castView(source, R.id.btn_confirm, "field 'btnConfirm'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    RewardFailedDialog target = this.target;
    // A second unbind throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnConfirm = null;
  }
}
