/*
 * Connects a RegionV2Adapter row holder to the eight views of its inflated row and later releases
 * them. The constructor resolves each id against the row view and assigns it to the matching
 * holder field. ButterKnife.bind finds this class from the holder's binary name plus _ViewBinding,
 * so the class name and the holder's fields must stay in step.
 */
package com.calvofen.colorvpn.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.annotation.CallSuper;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvofen.colorvpn.R;

public class RegionV2Adapter$ViewHolder_ViewBinding implements Unbinder {
    private RegionV2Adapter.ViewHolder target;

    @UiThread
    public RegionV2Adapter$ViewHolder_ViewBinding(RegionV2Adapter.ViewHolder target, View source) {
        this.target = target;

        // Each lookup throws if the id is missing from the layout or the view has another type,
        // and the message names the field, so a layout change fails when the row is bound.
        target.check = Utils.findRequiredViewAsType(source, R.id.check, "field 'check'", ImageView.class);
        target.logo = Utils.findRequiredViewAsType(source, R.id.logo, "field 'logo'", ImageView.class);
        target.name = Utils.findRequiredViewAsType(source, R.id.name, "field 'name'", TextView.class);
        target.iconVip = Utils.findRequiredViewAsType(source, R.id.icon_vip, "field 'iconVip'", ImageView.class);
        target.delay = Utils.findRequiredViewAsType(source, R.id.delay, "field 'delay'", TextView.class);
        target.root = Utils.findRequiredView(source, R.id.root, "field 'root'");
        target.ivFree = Utils.findRequiredViewAsType(source, R.id.iv_free, "field 'ivFree'", ImageView.class);
        target.line = Utils.findRequiredView(source, R.id.line, "field 'line'");
    }

    @CallSuper
    @Override
    public void unbind() {
        RegionV2Adapter.ViewHolder target = this.target;
        // The target is cleared before the fields are nulled, so a repeated unbind fails instead
        // of passing silently.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.check = null;
        target.logo = null;
        target.name = null;
        target.iconVip = null;
        target.delay = null;
        target.root = null;
        target.ivFree = null;
        target.line = null;
    }
}
