/*
 * Binds the seven view fields of RewardSucceedDialog when constructed and clears them in unbind.
 * ButterKnife.bind(dialog) in the dialog's onCreate reaches the two-argument constructor, so the
 * fields are set before setupListeners and showRewardResult use them.
 */
package com.melnovio.common.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvofen.colorvpn.R;

public class RewardSucceedDialog_ViewBinding implements Unbinder {
  private RewardSucceedDialog target;

  @UiThread
  public RewardSucceedDialog_ViewBinding(RewardSucceedDialog target) {
    // Supplies the dialog window's decor view as the source for the two-argument constructor.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public RewardSucceedDialog_ViewBinding(RewardSucceedDialog target, View source) {
    this.target = target;

    // Each cast passes the field name, so a failed binding can report which field it was for.
    target.btnConfirm = Utils.castView(source, R.id.btn_confirm, "field 'btnConfirm'", Button.class);
    target.tvSucceedTime = Utils.castView(source, R.id.tv_succeed_time, "field 'tvSucceedTime'", TextView.class);
    target.tvHour = Utils.castView(source, R.id.tv_hour, "field 'tvHour'", TextView.class);
    target.tvMin = Utils.castView(source, R.id.tv_min, "field 'tvMin'", TextView.class);
    target.tvSec = Utils.castView(source, R.id.tv_sec, "field 'tvSec'", TextView.class);
    target.tvRewardSucceedTips = Utils.castView(source, R.id.tv_reward_succeed_tips, "field 'tvRewardSucceedTips'", TextView.class);
    target.ivClose = Utils.castView(source, R.id.iv_close, "field 'ivClose'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    RewardSucceedDialog target = this.target;
    // Clearing target first makes any second unbind throw instead of nulling the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnConfirm = null;
    target.tvSucceedTime = null;
    target.tvHour = null;
    target.tvMin = null;
    target.tvSec = null;
    target.tvRewardSucceedTips = null;
    target.ivClose = null;
  }
}
