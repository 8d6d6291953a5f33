/*
 * Binds seven views from the disconnect layout into DisconnectActivity's fields, and unbind clears
 * them again. The constructor looks up each id under the given root and stores the typed view on
 * the activity. unbind nulls the same fields after forgetting the activity, so calling it twice
 * throws IllegalStateException.
 */
package com.calvofen.colorvpn.activity;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvofen.colorvpn.R;
import com.melnovio.common.widget.TikActionBar;

public class DisconnectActivity_ViewBinding implements Unbinder {
  private DisconnectActivity target;

  @UiThread
  public DisconnectActivity_ViewBinding(DisconnectActivity target) {
    // Searching from the decor view requires setContentView to have run first.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public DisconnectActivity_ViewBinding(DisconnectActivity target, View source) {
    this.target = target;

    // Every lookup is required: a missing id or a wrong view type throws, with the quoted field
    // name in the message.
    target.tvRegionName = Utils.findRequiredViewAsType(source, R.id.tv_region_name, "field 'tvRegionName'", TextView.class);
    target.tvConnectTime = Utils.findRequiredViewAsType(source, R.id.tv_connect_time, "field 'tvConnectTime'", TextView.class);
    target.ivRegion = Utils.findRequiredViewAsType(source, R.id.iv_region, "field 'ivRegion'", ImageView.class);
    target.tikActionBar = Utils.findRequiredViewAsType(source, R.id.tik_action_bar, "field 'tikActionBar'", TikActionBar.class);
    target.flResult = Utils.findRequiredViewAsType(source, R.id.fl_result, "field 'flResult'", FrameLayout.class);
    target.btnConfirm = Utils.findRequiredViewAsType(source, R.id.btn_confirm, "field 'btnConfirm'", Button.class);
    target.ratingBar = Utils.findRequiredViewAsType(source, R.id.rating_bar, "field 'ratingBar'", RatingBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DisconnectActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields makes the null check above reject any later unbind.
    this.target = null;

    target.tvRegionName = null;
    target.tvConnectTime = null;
    target.ivRegion = null;
    target.tikActionBar = null;
    target.flResult = null;
    target.btnConfirm = null;
    target.ratingBar = null;
  }
}
