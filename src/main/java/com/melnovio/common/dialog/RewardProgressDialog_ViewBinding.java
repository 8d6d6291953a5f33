/*
 * Binds ivLoader for RewardProgressDialog on construction and sets it back to null on unbind; the
 * dialog's onStart and its dismiss wrapper both check ivLoader for null.
 */
package com.melnovio.common.dialog;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvofen.colorvpn.R;

public class RewardProgressDialog_ViewBinding implements Unbinder {
  private RewardProgressDialog target;

  @UiThread
  public RewardProgressDialog_ViewBinding(RewardProgressDialog target) {
    // Takes the dialog window's decor view as the source.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public RewardProgressDialog_ViewBinding(RewardProgressDialog target, View source) {
    this.target = target;

    target.ivLoader = Utils.castView(source, R.id.iv_loader, "field 'ivLoader'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    RewardProgressDialog target = this.target;
    // target is cleared before the field is nulled, so only the first unbind succeeds.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivLoader = null;
  }
}
