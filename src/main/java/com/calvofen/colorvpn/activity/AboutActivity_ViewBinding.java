/*
 * Wires AboutActivity's views: it finds the version TextView and gives four tappable views
 * debounced click listeners that call the activity's handlers, keeping the views so that unbind
 * can detach them. unbind may run once; it clears the activity field and every listener so that
 * the views no longer refer back to the activity.
 */
package com.calvofen.colorvpn.activity;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.annotation.CallSuper;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calvofen.colorvpn.R;

public class AboutActivity_ViewBinding implements Unbinder {
  private AboutActivity target;

  private View rlUpdateView;

  private View rlServiceView;

  private View rlPrivateView;

  private View iconView;

  @UiThread
  public AboutActivity_ViewBinding(AboutActivity target) {
    // Uses the window's whole decor view as the search root.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AboutActivity_ViewBinding(final AboutActivity target, View source) {
    this.target = target;

    // ButterKnife's findRequired helpers throw IllegalStateException naming the quoted field or
    // method when the id is not in the layout.
    target.tvVersionName = Utils.findRequiredViewAsType(source, R.id.tv_version_name, "field 'tvVersionName'", TextView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.rl_update, "method 'onRlUpdateClicked'");
    rlUpdateView = view;
    // ButterKnife's debouncing listener drops a click that arrives before the main thread has
    // handled the previous one, so AboutActivity's tap counting only sees clicks that get through.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRlUpdateClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_service, "method 'onRlServiceClicked'");
    rlServiceView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRlServiceClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_private, "method 'onRlPrivateClicked'");
    rlPrivateView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRlPrivateClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_icon, "method 'onIconClick'");
    iconView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onIconClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    AboutActivity target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvVersionName = null;

    // Removing the listeners drops the anonymous classes that hold target.
    rlUpdateView.setOnClickListener(null);
    rlUpdateView = null;
    rlServiceView.setOnClickListener(null);
    rlServiceView = null;
    rlPrivateView.setOnClickListener(null);
    rlPrivateView = null;
    iconView.setOnClickListener(null);
    iconView = null;
  }
}
