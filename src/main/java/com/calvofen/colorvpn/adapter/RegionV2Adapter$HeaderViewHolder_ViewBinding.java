/*
 * Looks up the header row's title TextView and stores it on a RegionV2Adapter header holder, and
 * unbind later releases it.
 */
package com.calvofen.colorvpn.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.annotation.CallSuper;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvofen.colorvpn.R;

public class RegionV2Adapter$HeaderViewHolder_ViewBinding implements Unbinder {
    private RegionV2Adapter.HeaderViewHolder target;

    @UiThread
    public RegionV2Adapter$HeaderViewHolder_ViewBinding(RegionV2Adapter.HeaderViewHolder target, View source) {
        this.target = target;

        target.name = Utils.findRequiredViewAsType(source, R.id.name, "field 'name'", TextView.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        RegionV2Adapter.HeaderViewHolder target = this.target;
        // A second unbind throws, because the first call has already cleared the target reference.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.name = null;
    }
}
