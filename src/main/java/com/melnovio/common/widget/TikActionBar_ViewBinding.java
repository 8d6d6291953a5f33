/*
 * Binds TikActionBar's view fields to children of a source view by id, and routes back-icon clicks
 * through a debouncing listener to onViewClicked. ButterKnife.bind finds this class by the
 * target's class name. unbind clears the fields and the back listener once and throws on a second
 * call.
 */
package com.melnovio.common.widget;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.annotation.CallSuper;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melnovio.common.R;

public class TikActionBar_ViewBinding implements Unbinder {
  private TikActionBar target;

  private View backView;

  @UiThread
  public TikActionBar_ViewBinding(TikActionBar target) {
    // The bar is both the owner of the fields and the root searched for children.
    this(target, target);
  }

  @UiThread
  public TikActionBar_ViewBinding(final TikActionBar target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws with the quoted description if the id is absent, and castView checks
    // the type.
    target.mBack = Utils.castView(view = Utils.findRequiredView(source, R.id.back, "field 'mBack' and method 'onViewClicked'"), R.id.back, "field 'mBack'", ImageView.class);
    backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked();
      }
    });
    target.tvTiTle = Utils.findRequiredViewAsType(source, R.id.title, "field 'tvTiTle'", TextView.class);
    target.rightTitle = Utils.findRequiredViewAsType(source, R.id.right_title, "field 'rightTitle'", TextView.class);
    target.ivSubLeftIcon = Utils.findRequiredViewAsType(source, R.id.iv_sub_left_icon, "field 'ivSubLeftIcon'", ImageView.class);
    target.ivRight = Utils.findRequiredViewAsType(source, R.id.iv_right, "field 'ivRight'", ImageView.class);
    target.content = Utils.findRequiredViewAsType(source, R.id.content, "field 'content'", FrameLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TikActionBar target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBack = null;
    target.tvTiTle = null;
    target.rightTitle = null;
    target.ivSubLeftIcon = null;
    target.ivRight = null;
    target.content = null;

    // backView is kept so its listener can be removed after the target's fields are cleared.
    backView.setOnClickListener(null);
    backView = null;
  }
}
