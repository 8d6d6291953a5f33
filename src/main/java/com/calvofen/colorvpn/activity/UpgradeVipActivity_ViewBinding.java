/*
 * Binds UpgradeVipActivity's fields to views and click handlers, and later clears them. The
 * constructor looks up each view by ID, failing if one is absent or of the wrong type, and wires
 * the month row, year row and subscribe button to the activity's onClick; unbind reverses all of
 * it.
 */
package com.calvofen.colorvpn.activity;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calvofen.colorvpn.R;
import com.melnovio.common.widget.TikActionBar;

public class UpgradeVipActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which also serves as the marker that the bindings were already cleared.
   */
  private UpgradeVipActivity target;

  /**
   * The three clickable views are kept only so that unbind can detach their listeners.
   */
  private View viewRlMonth;

  private View viewRlYear;

  private View viewBtnSubscribe;

  @UiThread
  public UpgradeVipActivity_ViewBinding(UpgradeVipActivity target) {
    // With no explicit root given, the window's decor view is searched, so setContentView must
    // already have run.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UpgradeVipActivity_ViewBinding(final UpgradeVipActivity target, View source) {
    this.target = target;

    View view;
    target.tikActionBar = Utils.findRequiredViewAsType(source, R.id.tik_action_bar, "field 'tikActionBar'", TikActionBar.class);
    target.tvMonthName = Utils.findRequiredViewAsType(source, R.id.tv_month_name, "field 'tvMonthName'", TextView.class);
    target.tvMonthPrice = Utils.findRequiredViewAsType(source, R.id.tv_month_price, "field 'tvMonthPrice'", TextView.class);
    target.cbMonth = Utils.findRequiredViewAsType(source, R.id.cb_month, "field 'cbMonth'", CheckBox.class);
    target.ivYearDiscount = Utils.findRequiredViewAsType(source, R.id.iv_year_discount, "field 'ivYearDiscount'", ImageView.class);
    target.tvYearName = Utils.findRequiredViewAsType(source, R.id.tv_year_name, "field 'tvYearName'", TextView.class);
    target.tvYearPrice = Utils.findRequiredViewAsType(source, R.id.tv_year_price, "field 'tvYearPrice'", TextView.class);
    target.cbYear = Utils.findRequiredViewAsType(source, R.id.cb_year, "field 'cbYear'", CheckBox.class);
    view = Utils.findRequiredView(source, R.id.rl_month, "method 'onClick'");
    viewRlMonth = view;
    // ButterKnife's debouncing listener ignores clicks that arrive just after an accepted one, so
    // a fast double tap on a row or the subscribe button is filtered before it reaches onClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_year, "method 'onClick'");
    viewRlYear = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_subscribe, "method 'onClick'");
    viewBtnSubscribe = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    UpgradeVipActivity target = this.target;
    // Calling unbind a second time fails fast here instead of dereferencing cleared fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tikActionBar = null;
    target.tvMonthName = null;
    target.tvMonthPrice = null;
    target.cbMonth = null;
    target.ivYearDiscount = null;
    target.tvYearName = null;
    target.tvYearPrice = null;
    target.cbYear = null;

    // The listeners are removed so the views stop holding the anonymous listeners, which reference
    // the activity.
    viewRlMonth.setOnClickListener(null);
    viewRlMonth = null;
    viewRlYear.setOnClickListener(null);
    viewRlYear = null;
    viewBtnSubscribe.setOnClickListener(null);
    viewBtnSubscribe = null;
  }
}
