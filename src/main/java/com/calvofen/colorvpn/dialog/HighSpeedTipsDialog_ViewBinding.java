/*
 * Fills HighSpeedTipsDialog's confirm row, close icon and content text view from a view, the
 * window's decor view by default, and clears them on unbind. The dialog's updateContent relies on
 * the text view set here.
 */
package com.calvofen.colorvpn.dialog;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvofen.colorvpn.R;

public class HighSpeedTipsDialog_ViewBinding implements Unbinder {
  private HighSpeedTipsDialog target;

  @UiThread
  public HighSpeedTipsDialog_ViewBinding(HighSpeedTipsDialog target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public HighSpeedTipsDialog_ViewBinding(HighSpeedTipsDialog target, View source) {
    this.target = target;

    target.llConfirm = Utils.findRequiredViewAsType(source, R.id.ll_confirm, "field 'llConfirm'", LinearLayout.class);
    target.ivClose = Utils.findRequiredViewAsType(source, R.id.iv_close, "field 'ivClose'", ImageView.class);
    // A missing or wrongly typed view fails here with an error naming the field.
    target.tvSpeedUpContent = Utils.findRequiredViewAsType(source, R.id.tv_speed_up_tips_content, "field 'tvSpeedUpContent'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    HighSpeedTipsDialog target = this.target;
    // Calling unbind twice throws, since the first call nulls target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.llConfirm = null;
    target.ivClose = null;
    target.tvSpeedUpContent = null;
  }
}
