/*
 * Binds each ThirdAppInfo into R.layout.item_app with its title, its icon and a toggle icon. The
 * toggle shows as selected unless the app's package name is in a set of deselected packages.
 * Clicking the toggle flips it, updates that set and redraws the list. The constructor keeps the
 * set it is given and changes it in place, so the caller sees every change. A null set makes the
 * adapter start from its own empty set.
 */
package com.melnovio.common.adapter;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.tordevio.core.entity.ThirdAppInfo;
import com.melnovio.common.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppListAdapter extends BaseQuickAdapter<ThirdAppInfo, BaseViewHolder> {

    /**
     * Empty default, replaced by the constructor's set when that set is not null.
     */
    private Set<String> deselectedApps = new HashSet<>();

    public AppListAdapter(@Nullable List<ThirdAppInfo> data, Set<String> deselectedApps) {
        super(R.layout.item_app, data);
        if (deselectedApps != null) {
            this.deselectedApps = deselectedApps;
        }
    }

    @Override
    protected void convert(BaseViewHolder helper, final ThirdAppInfo item) {
        helper.setText(R.id.tv_name, item.getAppTitle());
        ImageView ivIcon = helper.getView(R.id.iv_app_icon);
        ivIcon.setImageDrawable(item.getImage());
        // Selection is keyed by getPackageName, not by the title shown in tv_name.
        if (deselectedApps.contains(item.getPackageName())) {
            helper.getView(R.id.iv_select).setSelected(false);
        } else {
            helper.getView(R.id.iv_select).setSelected(true);
        }
        helper.setOnClickListener(R.id.iv_select, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new state is the inverse of the view's current state, so a selected icon
                // turns off and its package is added to the set.
                boolean selected = !v.isSelected();
                v.setSelected(selected);
                if (!selected) {
                    deselectedApps.add(item.getPackageName());
                } else {
                    deselectedApps.remove(item.getPackageName());
                }
                notifyDataSetChanged();
            }
        });

    }


}
