/*
 * Binds KillSwitchActivity's three views and sends taps on ivSelect to onIvSelectClicked. The
 * ivSelect view is both a field and a click source, so it is kept in viewSelect for unbind to
 * detach the listener. unbind clears the fields and the activity, and a second call throws.
 */
package com.calvofen.colorvpn.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calvofen.colorvpn.R;

public class KillSwitchActivity_ViewBinding implements Unbinder {
  private KillSwitchActivity target;

  private View viewSelect;

  @UiThread
  public KillSwitchActivity_ViewBinding(KillSwitchActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public KillSwitchActivity_ViewBinding(final KillSwitchActivity target, View source) {
    this.target = target;

    View view;
    target.tvKs = Utils.findRequiredViewAsType(source, R.id.tv_ks, "field 'tvKs'", TextView.class);
    // The view is fetched once as a plain View for the listener and then cast for the field; a
    // wrong type fails with the field name in the message.
    view = Utils.findRequiredView(source, R.id.iv_select, "field 'ivSelect' and method 'onIvSelectClicked'");
    target.ivSelect = Utils.castView(view, R.id.iv_select, "field 'ivSelect'", ImageView.class);
    viewSelect = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onIvSelectClicked();
      }
    });
    target.ivRight = Utils.findRequiredViewAsType(source, R.id.iv_right, "field 'ivRight'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    KillSwitchActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvKs = null;
    target.ivSelect = null;
    target.ivRight = null;

    viewSelect.setOnClickListener(null);
    viewSelect = null;
  }
}
