/*
 * Looks up the close icon and the two buttons of the reward screen by id, casts them into the
 * activity's fields, and on unbind nulls those fields and drops the activity so the bound views
 * can be released.
 */
package com.calvofen.colorvpn.activity;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvofen.colorvpn.R;

public class ColorVipRewardActivity_ViewBinding implements Unbinder {
    private ColorVipRewardActivity target;

    @UiThread
    public ColorVipRewardActivity_ViewBinding(ColorVipRewardActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public ColorVipRewardActivity_ViewBinding(ColorVipRewardActivity target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the id is missing from the layout or the view has
        // another type, and the quoted field name appears in that error.
        target.ivClose = Utils.findRequiredViewAsType(source, R.id.iv_close, "field 'ivClose'", ImageView.class);
        target.btnWatchAd = Utils.findRequiredViewAsType(source, R.id.btn_watch_ad, "field 'btnWatchAd'", Button.class);
        target.btnPremium = Utils.findRequiredViewAsType(source, R.id.btn_premium, "field 'btnPremium'", Button.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        ColorVipRewardActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.ivClose = null;
        target.btnWatchAd = null;
        target.btnPremium = null;
    }
}
