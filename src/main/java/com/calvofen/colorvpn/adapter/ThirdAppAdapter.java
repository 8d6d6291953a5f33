/*
 * Lists app entries with name, icon and a toggle, tracking choices in a package-name set that the
 * caller passes in and the adapter edits in place. A package in the set is drawn with its toggle
 * unselected. Tapping flips the toggle, adds or removes the package to match, and redraws the
 * list.
 */
package com.calvofen.colorvpn.adapter;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.calvofen.colorvpn.R;
import com.tordevio.core.entity.ThirdAppInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ThirdAppAdapter extends BaseQuickAdapter<ThirdAppInfo, BaseViewHolder> {
    /**
     * Defaults to an empty set when the caller passes null; otherwise it is the caller's own set
     * object, so the caller sees every change.
     */
    private Set<String> selectedPackages = new HashSet<>();

    public ThirdAppAdapter(@Nullable List<ThirdAppInfo> data, Set<String> selectedAppPackages) {
        super(R.layout.item_third_app, data);
        if (selectedAppPackages != null) {
            this.selectedPackages = selectedAppPackages;
        }
    }

    @Override
    protected void convert(BaseViewHolder helper, ThirdAppInfo info) {
        helper.setText(R.id.tv_name, info.getAppTitle());
        ((ImageView) helper.getView(R.id.iv_app_icon)).setImageDrawable(info.getImage());

        // Membership means unselected; the state is rebuilt from the set on every bind so recycled
        // rows show the right toggle.
        if (selectedPackages.contains(info.getPackageName())) {
            helper.getView(R.id.iv_select).setSelected(false);
        } else {
            helper.getView(R.id.iv_select).setSelected(true);
        }

        helper.setOnClickListener(R.id.iv_select, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new state is the inverse of the view's current one. Unselected adds the
                // package and selected removes it, keeping view and set in step before the full
                // refresh.
                boolean selected = !view.isSelected();
                view.setSelected(selected);
                if (!selected) {
                    selectedPackages.add(info.getPackageName());
                } else {
                    selectedPackages.remove(info.getPackageName());
                }

                notifyDataSetChanged();
            }
        });
    }
}
