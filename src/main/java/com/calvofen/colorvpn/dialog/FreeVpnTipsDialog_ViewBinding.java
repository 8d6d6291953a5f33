/*
 * Finds FreeVpnTipsDialog's confirm button, close icon and watch-ad row in a view, the decor view
 * by default, stores them on the dialog, and nulls them on unbind.
 */
package com.calvofen.colorvpn.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvofen.colorvpn.R;

public class FreeVpnTipsDialog_ViewBinding implements Unbinder {
  private FreeVpnTipsDialog target;

  @UiThread
  public FreeVpnTipsDialog_ViewBinding(FreeVpnTipsDialog target) {
    // Uses the dialog window's decor view as the search root; it holds the content set in
    // onCreate.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public FreeVpnTipsDialog_ViewBinding(FreeVpnTipsDialog target, View source) {
    this.target = target;

    target.btnConfirm = Utils.findRequiredViewAsType(source, R.id.btn_confirm, "field 'btnConfirm'", Button.class);
    target.ivClose = Utils.findRequiredViewAsType(source, R.id.iv_close, "field 'ivClose'", ImageView.class);
    target.llWatchAd = Utils.findRequiredViewAsType(source, R.id.ll_watch_ad, "field 'llWatchAd'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FreeVpnTipsDialog target = this.target;
    // A repeated unbind throws because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnConfirm = null;
    target.ivClose = null;
    target.llWatchAd = null;
  }
}
