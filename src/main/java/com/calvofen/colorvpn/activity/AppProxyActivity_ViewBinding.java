/*
 * Looks up AppProxyActivity's eight bound views by id, assigns them to its fields, and clears them
 * again on unbind. It installs no click handlers; the activity wires its own listeners in
 * bindListeners.
 */
package com.calvofen.colorvpn.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.annotation.CallSuper;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvofen.colorvpn.R;

public class AppProxyActivity_ViewBinding implements Unbinder {
  private AppProxyActivity target;

  @UiThread
  public AppProxyActivity_ViewBinding(AppProxyActivity target) {
    // Uses the window's whole decor view as the search root.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AppProxyActivity_ViewBinding(AppProxyActivity target, View source) {
    this.target = target;

    // Each lookup throws IllegalStateException if the id is missing or the view has another type,
    // and a failure stops the remaining fields from binding.
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerview, "field 'recyclerView'", RecyclerView.class);
    target.ivProxyEnable = Utils.findRequiredViewAsType(source, R.id.iv_proxy_enable, "field 'ivProxyEnable'", ImageView.class);
    target.llAppProxy = Utils.findRequiredViewAsType(source, R.id.ll_app_proxy, "field 'llAppProxy'", LinearLayout.class);
    target.ivAll = Utils.findRequiredViewAsType(source, R.id.iv_all, "field 'ivAll'", ImageView.class);
    target.etSearch = Utils.findRequiredViewAsType(source, R.id.et_search, "field 'etSearch'", EditText.class);
    target.llClear = Utils.findRequiredViewAsType(source, R.id.ll_clear, "field 'llClear'", LinearLayout.class);
    target.llSearch = Utils.findRequiredViewAsType(source, R.id.ll_search, "field 'llSearch'", LinearLayout.class);
    target.tvCancel = Utils.findRequiredViewAsType(source, R.id.tv_cancel, "field 'tvCancel'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AppProxyActivity target = this.target;
    // A second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields lets the views be collected even while the activity object is still
    // referenced.
    target.recyclerView = null;
    target.ivProxyEnable = null;
    target.llAppProxy = null;
    target.ivAll = null;
    target.etSearch = null;
    target.llClear = null;
    target.llSearch = null;
    target.tvCancel = null;
  }
}
