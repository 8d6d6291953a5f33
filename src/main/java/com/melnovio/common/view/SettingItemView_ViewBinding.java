/*
 * Binds SettingItemView's three annotated fields by finding each required child in a source view
 * and assigning it to the target. Unbind reverses this by nulling the fields and may run only once
 * per binder.
 */
package com.melnovio.common.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melnovio.common.R;

public class SettingItemView_ViewBinding implements Unbinder {
    private SettingItemView target;

    @UiThread
    public SettingItemView_ViewBinding(SettingItemView target) {
        // Uses the view itself as the search root, so its layout must already be inflated.
        this(target, target);
    }

    @UiThread
    public SettingItemView_ViewBinding(SettingItemView target, View source) {
        this.target = target;

        // Each lookup throws if the id is missing or the view has another type, so a mismatched
        // layout fails at bind time.
        target.ivProtoCheck = Utils.findRequiredViewAsType(source, R.id.iv_proto_check, "field 'ivProtoCheck'", ImageView.class);
        target.tvProtoTitle = Utils.findRequiredViewAsType(source, R.id.tv_proto_title, "field 'tvProtoTitle'", TextView.class);
        target.tvProtoContent = Utils.findRequiredViewAsType(source, R.id.tv_proto_content, "field 'tvProtoContent'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        SettingItemView target = this.target;
        // A second unbind throws, because the first one cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.ivProtoCheck = null;
        target.tvProtoTitle = null;
        target.tvProtoContent = null;
    }
}
