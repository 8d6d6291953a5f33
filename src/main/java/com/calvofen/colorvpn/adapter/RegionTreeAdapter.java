/*
 * Shows regions as an expandable tree in a RecyclerView, where country rows can open to list their
 * regions. The constructor registers a layout for each item type, and convert casts each item to a
 * country or a region according to that type. Tapping a country with several regions expands or
 * collapses it through the base adapter. Tapping a country with exactly one region, or tapping any
 * region row, hands that region to the listener given at construction.
 */
package com.calvofen.colorvpn.adapter;

import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.calvofen.colorvpn.R;
import com.tordevio.core.util.ListUtils;
import com.melnovio.common.line.entity.CountryRegionLines;
import com.melnovio.common.line.entity.RegionList;
import com.melnovio.common.utils.ImageLoader;

import java.util.List;

public class RegionTreeAdapter extends BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder> {
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_ITEM = 1;
    /**
     * Receives every picked region; it is set once in the constructor.
     */
    private final OnRegionClickListener listener;

    public RegionTreeAdapter(List<MultiItemEntity> data, OnRegionClickListener listener) {
        super(data);
        this.listener = listener;
        // The base adapter inflates the layout registered for an item's type, so each item must
        // report TYPE_HEADER or TYPE_ITEM.
        addItemType(TYPE_HEADER, R.layout.item_region_head);
        addItemType(TYPE_ITEM, R.layout.item_region_sub);
    }

    @Override
    protected void convert(BaseViewHolder holder, MultiItemEntity item) {
        switch (holder.getItemViewType()) {
            case TYPE_HEADER:
                final CountryRegionLines.Country country = (CountryRegionLines.Country) item;
                holder.setText(R.id.tv_region_name, country.getName());
                ImageView ivRegion = (ImageView) holder.getView(R.id.iv_region);
                ImageLoader.loadImageTransformed(ivRegion, country.getIconURL());

                // The arrow appears only for countries with more than one region, and its
                // direction follows isExpanded. Otherwise it is made INVISIBLE, which keeps its
                // space in the row.
                if (!ListUtils.isEmpty(country.getSubItems()) && country.getSubItems().size() > 1) {
                    holder.setVisible(R.id.iv_expand, true);
                    holder.setImageResource(R.id.iv_expand, country.isExpanded() ? R.drawable.more_up : R.drawable.ic_more_down);
                } else {
                    holder.getView(R.id.iv_expand).setVisibility(View.INVISIBLE);
                }

                // The divider under a country row is hidden while its regions are shown.
                if (country.isExpanded()) {
                    holder.getView(R.id.line_head).setVisibility(View.GONE);
                } else {
                    holder.getView(R.id.line_head).setVisibility(View.VISIBLE);
                }
                if (country.isHasFree()) {
                    holder.getView(R.id.iv_free).setVisibility(View.VISIBLE);
                } else {
                    holder.getView(R.id.iv_free).setVisibility(View.GONE);
                }
                if (country.isHasVip()) {
                    holder.getView(R.id.iv_vip).setVisibility(View.VISIBLE);
                } else {
                    holder.getView(R.id.iv_vip).setVisibility(View.GONE);
                }
                // The listener is set again on every bind because the holder may be reused for a
                // different country.
                holder.itemView.setOnClickListener(view -> {
                    onCountryClick(country, holder, view);
                });
                break;
            case TYPE_ITEM:
                final RegionList.Region region = (RegionList.Region) item;
                holder.setText(R.id.tv_line_name, region.name);
                ImageLoader.loadImageTransformed((ImageView) holder.getView(R.id.iv_line_icon), region.icon);


                // isLast is checked before isFirst, so a region flagged as both gets the end shape
                // and no divider.
                if (region.isLast) {
                    holder.getView(R.id.ll_sub_bg).setBackgroundResource(R.drawable.shape_line_item_sub_out_end);
                    holder.setGone(R.id.line_sub, true);
                } else if (region.isFirst) {
                    holder.setVisible(R.id.line_sub, true);
                    holder.getView(R.id.ll_sub_bg).setBackgroundResource(R.drawable.shape_line_item_sub_out_start);
                } else {
                    holder.setVisible(R.id.line_sub, true);
                    holder.getView(R.id.ll_sub_bg).setBackgroundResource(R.drawable.shape_line_item_sub_out_nor);
                }
                ImageView imageView = (ImageView) holder.getView(R.id.iv_status);
                // Free regions get the free icon and all other regions get the VIP icon.
                imageView.setImageResource(region.isFree ? R.drawable.ic_free : R.drawable.ic_vip);
                holder.itemView.setOnClickListener( view -> {
                    onRegionClick(region, view);
                });
                break;
        }
    }

    private void onCountryClick(CountryRegionLines.Country country, BaseViewHolder holder, View view) {
        // Countries with zero or one region never expand. With exactly one region, the tap picks
        // it directly; with none, the tap does nothing.
        if (ListUtils.isEmpty(country.getSubItems()) || country.getSubItems().size() <= 1) {
            if (!ListUtils.isEmpty(country.getSubItems()) && country.getSubItems().size() == 1) {
                onRegionClick((RegionList.Region) country.getSubItems().get(0), view);
            }
            return;
        }

        // The position is read when the click happens, not captured at bind time, so it accounts
        // for rows inserted or removed by earlier expansions. A collapsed country with three
        // regions expands to show three region rows below it.
        final int position = holder.getAdapterPosition();
        if (country.isExpanded()) {
            super.collapse(position);
        } else {
            super.expand(position);
        }

    }

    private void onRegionClick(RegionList.Region region, View view) {
        // Hands the region to the listener given at construction.
        listener.onRegionPicked(region);
    }

    public interface OnRegionClickListener {
        void onRegionPicked(RegionList.Region region);
    }
}
