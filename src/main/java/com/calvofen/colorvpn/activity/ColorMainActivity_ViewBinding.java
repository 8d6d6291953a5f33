/*
 * Looks up every view the main activity's layout must contain and stores each one in the
 * activity's matching package-visible field, then clears those fields again on unbind. The
 * constructor does all lookups at once, so every field is filled before any activity code reads
 * it. After unbind runs, the activity holds no view references from this binding, and a second
 * unbind call fails.
 */
package com.calvofen.colorvpn.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvofen.colorvpn.R;
import com.calvofen.colorvpn.widget.ConnBtnView;
import com.calvofen.colorvpn.widget.ConnStateView;
import com.calvofen.colorvpn.widget.ProgressView;

public class ColorMainActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; null marks the binding as already cleared.
   */
  private ColorMainActivity target;

  @UiThread
  public ColorMainActivity_ViewBinding(ColorMainActivity target) {
    // With no explicit root, the lookups start from the window's decor view, so the content view
    // must be set before this constructor runs or every required lookup fails.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ColorMainActivity_ViewBinding(ColorMainActivity target, View source) {
    this.target = target;

    // Each findRequiredViewAsType throws an IllegalStateException naming the quoted field when the
    // id is missing or the view has the wrong class; the first failure stops the remaining
    // bindings.
    target.tvConnectStatus = Utils.findRequiredViewAsType(source, R.id.tv_connect_status, "field 'tvConnectStatus'", CheckedTextView.class);
    target.ivRegionType = Utils.findRequiredViewAsType(source, R.id.iv_region_type, "field 'ivRegionType'", ImageView.class);
    target.mHomeBanner = Utils.findRequiredViewAsType(source, R.id.fl_home_banner, "field 'mHomeBanner'", FrameLayout.class);
    target.ivIp = Utils.findRequiredViewAsType(source, R.id.iv_ip, "field 'ivIp'", ImageView.class);
    target.tvIp = Utils.findRequiredViewAsType(source, R.id.tv_ip, "field 'tvIp'", TextView.class);
    target.tvDownload = Utils.findRequiredViewAsType(source, R.id.tv_download, "field 'tvDownload'", TextView.class);
    target.tvUpload = Utils.findRequiredViewAsType(source, R.id.tv_upload, "field 'tvUpload'", TextView.class);
    // rlPremium is typed only as ViewGroup, so any container with this id is accepted.
    target.rlPremium = Utils.findRequiredViewAsType(source, R.id.rl_premium, "field 'rlPremium'", ViewGroup.class);
    target.tvAdsExpire = Utils.findRequiredViewAsType(source, R.id.tv_ads_expire, "field 'tvAdsExpire'", TextView.class);
    target.ivGetPremium = Utils.findRequiredViewAsType(source, R.id.iv_get_premium, "field 'ivGetPremium'", ImageView.class);
    target.llLocationList = Utils.findRequiredViewAsType(source, R.id.location_list, "field 'llLocationList'", LinearLayout.class);
    target.llBottom = Utils.findRequiredViewAsType(source, R.id.ll_bottom, "field 'llBottom'", LinearLayout.class);
    target.middleConnectView = Utils.findRequiredViewAsType(source, R.id.conn_state_view, "field 'middleConnectView'", ConnStateView.class);
    target.bottomConnectView = Utils.findRequiredViewAsType(source, R.id.conn_btn_view, "field 'bottomConnectView'", ConnBtnView.class);
    target.ivBottomConnect = Utils.findRequiredViewAsType(source, R.id.iv_bottom_connect, "field 'ivBottomConnect'", ImageView.class);
    target.ivSpecialGift = Utils.findRequiredViewAsType(source, R.id.iv_special_gift, "field 'ivSpecialGift'", ImageView.class);
    target.progressView = Utils.findRequiredViewAsType(source, R.id.progress_view, "field 'progressView'", ProgressView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ColorMainActivity target = this.target;
    // A second unbind finds target already null and throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every field lets the activity drop its views; code that reads these fields after
    // unbind sees null.
    target.tvConnectStatus = null;
    target.ivRegionType = null;
    target.mHomeBanner = null;
    target.ivIp = null;
    target.tvIp = null;
    target.tvDownload = null;
    target.tvUpload = null;
    target.rlPremium = null;
    target.tvAdsExpire = null;
    target.ivGetPremium = null;
    target.llLocationList = null;
    target.llBottom = null;
    target.middleConnectView = null;
    target.bottomConnectView = null;
    target.ivBottomConnect = null;
    target.ivSpecialGift = null;
    target.progressView = null;
  }
}
