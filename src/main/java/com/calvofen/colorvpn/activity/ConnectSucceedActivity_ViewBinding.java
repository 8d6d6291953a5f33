/*
 * Binds seven views from the success layout into ConnectSucceedActivity's fields and releases them
 * again. The constructor resolves each id under the given root and stores the typed view on the
 * activity. unbind nulls the same fields and forgets the activity, so a second unbind throws. No
 * click handlers are bound here, so the activity sets its own listeners.
 */
package com.calvofen.colorvpn.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvofen.colorvpn.R;
import com.melnovio.common.widget.TikActionBar;

public class ConnectSucceedActivity_ViewBinding implements Unbinder {
  private ConnectSucceedActivity target;

  @UiThread
  public ConnectSucceedActivity_ViewBinding(ConnectSucceedActivity target) {
    // The one-argument form searches the window's decor view, so the content layout must already
    // be attached.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ConnectSucceedActivity_ViewBinding(ConnectSucceedActivity target, View source) {
    this.target = target;

    // Each required lookup fails with an exception naming the field if the id is missing or the
    // view has another type, so the layout and this field list must stay in step.
    target.tikActionBar = Utils.findRequiredViewAsType(source, R.id.tik_action_bar, "field 'tikActionBar'", TikActionBar.class);
    target.ivRegion = Utils.findRequiredViewAsType(source, R.id.iv_region, "field 'ivRegion'", ImageView.class);
    target.tvRegionName = Utils.findRequiredViewAsType(source, R.id.tv_region_name, "field 'tvRegionName'", TextView.class);
    target.tvLearnMore = Utils.findRequiredViewAsType(source, R.id.tv_learn_more, "field 'tvLearnMore'", TextView.class);
    target.flResult = Utils.findRequiredViewAsType(source, R.id.fl_result, "field 'flResult'", FrameLayout.class);
    target.tvConnectedTips = Utils.findRequiredViewAsType(source, R.id.tv_connected_tips, "field 'tvConnectedTips'", TextView.class);
    target.llLearnMore = Utils.findRequiredViewAsType(source, R.id.ll_learn_more, "field 'llLearnMore'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ConnectSucceedActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tikActionBar = null;
    target.ivRegion = null;
    target.tvRegionName = null;
    target.tvLearnMore = null;
    target.flResult = null;
    target.tvConnectedTips = null;
    target.llLearnMore = null;
  }
}
