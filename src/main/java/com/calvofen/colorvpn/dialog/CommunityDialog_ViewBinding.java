/*
 * Fills CommunityDialog's join button and close icon from a view, by default the dialog window's
 * decor view, and clears them again on unbind.
 */
package com.calvofen.colorvpn.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvofen.colorvpn.R;

public class CommunityDialog_ViewBinding implements Unbinder {
  private CommunityDialog target;

  @UiThread
  public CommunityDialog_ViewBinding(CommunityDialog target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CommunityDialog_ViewBinding(CommunityDialog target, View source) {
    this.target = target;

    // Each lookup fails with an error naming the field if the view is missing or of another type.
    target.btnJoin = Utils.findRequiredViewAsType(source, R.id.btn_join, "field 'btnJoin'", Button.class);
    target.ivClose = Utils.findRequiredViewAsType(source, R.id.iv_close, "field 'ivClose'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CommunityDialog target = this.target;
    // Unbinding twice throws, since the first call nulls target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnJoin = null;
    target.ivClose = null;
  }
}
