/*
 * Connects the layout's views to a ConnectFailedActivity and wires the reconnect button to
 * onReconnectClicked, filling the tvLineName and flResult fields in the constructor and clearing
 * them in unbind. The button is kept in viewReconnect so that unbind can remove its listener.
 * unbind may run only once, and a second call throws.
 */
package com.calvofen.colorvpn.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calvofen.colorvpn.R;

public class ConnectFailedActivity_ViewBinding implements Unbinder {
  private ConnectFailedActivity target;

  private View viewReconnect;

  @UiThread
  public ConnectFailedActivity_ViewBinding(ConnectFailedActivity target) {
    // Searching from the window's decor view means the activity's content layout must already be
    // set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ConnectFailedActivity_ViewBinding(final ConnectFailedActivity target, View source) {
    this.target = target;

    View view;
    target.tvLineName = Utils.findRequiredViewAsType(source, R.id.tv_line_name, "field 'tvLineName'", TextView.class);
    target.flResult = Utils.findRequiredViewAsType(source, R.id.fl_result, "field 'flResult'", FrameLayout.class);
    view = Utils.findRequiredView(source, R.id.btn_reconnect, "method 'onReconnectClicked'");
    viewReconnect = view;
    // DebouncingOnClickListener drops rapid repeat taps, so one burst of taps triggers a single
    // reconnect.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onReconnectClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ConnectFailedActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvLineName = null;
    target.flResult = null;

    viewReconnect.setOnClickListener(null);
    viewReconnect = null;
  }
}
