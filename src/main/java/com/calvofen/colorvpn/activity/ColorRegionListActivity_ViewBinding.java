/*
 * Binds the views of ColorRegionListActivity into its fields with Butter Knife and routes clicks
 * on the clear and cancel views to the activity's single onViewClicked handler. The constructor
 * must run after the content view is set, because every lookup is required and fails when its id
 * is missing. unbind undoes each assignment and listener once, and any later call throws.
 */
package com.calvofen.colorvpn.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calvofen.colorvpn.R;
import com.melnovio.common.widget.TikActionBar;

public class ColorRegionListActivity_ViewBinding implements Unbinder {
  /**
   * The activity whose fields are filled; unbind sets it to null, which is how a second unbind is
   * detected.
   */
  private ColorRegionListActivity activity;

  /**
   * Kept only so unbind can detach the click listener from this view.
   */
  private View llClearView;

  private View tvCancelView;

  @UiThread
  public ColorRegionListActivity_ViewBinding(ColorRegionListActivity target) {
    // Uses the window's decor view as the lookup root, so all ids are searched across the whole
    // window.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ColorRegionListActivity_ViewBinding(final ColorRegionListActivity target, View source) {
    this.activity = target;

    target.etSearch = Utils.findRequiredViewAsType(source, R.id.et_search, "field 'etSearch'", EditText.class);
    View view;
    // Looked up as a plain View first because the same view needs both a typed field cast and a
    // click listener.
    view = Utils.findRequiredView(source, R.id.ll_clear, "field 'llClear' and method 'onViewClicked'");
    target.llClear = Utils.castView(view, R.id.ll_clear, "field 'llClear'", LinearLayout.class);
    llClearView = view;
    // ll_clear and tv_cancel share one handler, which tells them apart by view id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.llSearch = Utils.findRequiredViewAsType(source, R.id.ll_search, "field 'llSearch'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.tv_cancel, "field 'tvCancel' and method 'onViewClicked'");
    target.tvCancel = Utils.castView(view, R.id.tv_cancel, "field 'tvCancel'", TextView.class);
    tvCancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", ListView.class);
    target.tikActionBar = Utils.findRequiredViewAsType(source, R.id.tik_action_bar, "field 'tikActionBar'", TikActionBar.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    target.llRegion = Utils.findRequiredViewAsType(source, R.id.ll_region, "field 'llRegion'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ColorRegionListActivity target = this.activity;
    // A second unbind fails here, before any field is touched.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.activity = null;

    target.etSearch = null;
    target.llClear = null;
    target.llSearch = null;
    target.tvCancel = null;
    target.list = null;
    target.tikActionBar = null;
    target.recyclerView = null;
    target.llRegion = null;

    // Removing the listeners drops the anonymous classes' references to the activity, so the views
    // no longer hold it.
    llClearView.setOnClickListener(null);
    llClearView = null;
    tvCancelView.setOnClickListener(null);
    tvCancelView = null;
  }
}
