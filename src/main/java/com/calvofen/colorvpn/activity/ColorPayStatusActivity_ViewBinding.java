/*
 * Binds the pay status activity's icon, title, description and start button to its fields, and
 * wires clicks on the start button and the close icon to the activity's handlers. Unbind reverses
 * both the fields and the listeners. The two clickable views are kept in fields so their listeners
 * can be removed later.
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

public class ColorPayStatusActivity_ViewBinding implements Unbinder {
  private ColorPayStatusActivity target;

  private View startButtonView;

  private View closeButtonView;

  @UiThread
  public ColorPayStatusActivity_ViewBinding(ColorPayStatusActivity target) {
    // Uses the decor view as the root, so the layout must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ColorPayStatusActivity_ViewBinding(final ColorPayStatusActivity target, View source) {
    this.target = target;

    View view;
    target.ivSuccessIcon = Utils.findRequiredViewAsType(source, R.id.iv_success_icon, "field 'ivSuccessIcon'", ImageView.class);
    target.tvPayTitle = Utils.findRequiredViewAsType(source, R.id.tv_pay_title, "field 'tvPayTitle'", TextView.class);
    target.tvPayDesc = Utils.findRequiredViewAsType(source, R.id.tv_pay_desc, "field 'tvPayDesc'", TextView.class);
    // The start button is looked up once as a plain view and then cast to TextView for the field,
    // so the same view gets both the field and the listener.
    view = Utils.findRequiredView(source, R.id.btn_start, "field 'btnStart' and method 'onBtnStartClicked'");
    target.btnStart = Utils.castView(view, R.id.btn_start, "field 'btnStart'", TextView.class);
    startButtonView = view;
    // DebouncingOnClickListener drops a further click that arrives before the main thread has
    // handled the previous one.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnStartClicked();
      }
    });
    // The close icon is bound only for its click, so no activity field receives it.
    view = Utils.findRequiredView(source, R.id.iv_close, "method 'onIvCloseClicked'");
    closeButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onIvCloseClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ColorPayStatusActivity target = this.target;
    // Throws when unbind is called a second time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivSuccessIcon = null;
    target.tvPayTitle = null;
    target.tvPayDesc = null;
    target.btnStart = null;

    // Removing the listeners stops the anonymous classes from keeping the activity reachable
    // through these views.
    startButtonView.setOnClickListener(null);
    startButtonView = null;
    closeButtonView.setOnClickListener(null);
    closeButtonView = null;
  }
}
