/*
 * Feeds a ListView of server regions and draws each entry either as a header row or as a region
 * card. setData replaces the list and its flags. getView then uses getItemViewType to pick the
 * layout, and the position helpers to pick the card's corner shape and divider. When free servers
 * exist and no search is running, index 0 of the list is drawn as a header, so the caller's list
 * must hold that entry at the front. The free and VIP badges depend on the region's isFree flag
 * and on the user's expiry state from SessionManager.
 */
package com.calvofen.colorvpn.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvofen.colorvpn.R;
import com.tordevio.core.log.LogUtils;
import com.melnovio.common.line.entity.RegionList;
import com.melnovio.common.utils.ImageLoader;

import java.util.List;

import account.SessionManager;

public class RegionAdapter extends BaseAdapter {

    /**
     * Holds the caller's list by reference; it is null until setData, and getCount treats null as
     * empty.
     */
    private List<RegionList.Region> regions = null;
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_ITEM = 1;
    /**
     * searching and freeSize together decide whether position 0 is a header and which row counts
     * as the first card.
     */
    private boolean searching;
    private int freeSize;
    private String category;

    public RegionAdapter()
    {

    }

    /**
     * True only for index getCount() - 1; with five entries, only position 4.
     */
    boolean isLastPosition(int position) {
        if (this.isNormalCategory()) {
            return position == getCount() - 1;
        } else {
            return position == getCount() - 1;
        }
    }

    /**
     * Precedence groups this as (searching and 0) or (not searching, free servers and 1) or 0.
     * Position 0 always qualifies, and position 1 also does when the free header sits at 0. For
     * freeSize 3 and no search, positions 0 and 1 both return true.
     */
    boolean isFirstPosition(int position) {
        if (this.isNormalCategory()) {
            return searching && position == 0 || !searching && hasFreeServers() && position == 1 || position == 0;
        } else {
            return searching && position == 0 || !searching && hasFreeServers() && position == 1 || position == 0;
        }
    }

    boolean isNormalCategory() {
        // The call is made on the literal, so a null category yields false instead of throwing.
        return "normal".equalsIgnoreCase(category);
    }

    /**
     * Decides whether a card is fully rounded with no divider. Any one-entry list qualifies.
     * Otherwise a search result never does, and an auto region does only when freeSize is 0. With
     * freeSize 0 and no search, an auto region returns true even among several entries.
     */
    boolean isSoleAutoRegion(RegionList.Region region) {
        if (this.getCount() == 1) {
            return true;
        }
        if (searching) {
            return false;
        }
        if (region.isAuto()) {
            return freeSize == 0;
        }
        return false;
    }

    boolean hasFreeServers() {
        return freeSize > 0;
    }

    /**
     * Replaces the whole data set and triggers a redraw. A freeSize above zero outside a search
     * makes index 0 render as a header.
     */
    public void setData(List<RegionList.Region> regionList, boolean searching, int freeSize) {
        this.regions = regionList;
        this.searching = searching;
        this.category = this.category;
        this.freeSize = freeSize;
        LogUtils.i("setData isSearch = " + searching + " | category = " + category + " | freeSize =" + freeSize);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list and an empty list both give zero rows, so the ListView asks getView for
        // nothing before data arrives.
        if (regions != null && regions.size() > 0)
            return regions.size();
        return 0;
    }

    @Override
    public RegionList.Region getItem(int position) {
        // Returns null for a null or empty list; otherwise the position must be in range for the
        // list.
        if (regions != null && regions.size() > 0)
            return regions.get(position);
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint({"DefaultLocale", "SetTextI18n"})
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Context context = parent.getContext();
        // The type is computed first because it decides both which layout a new row inflates and
        // which holder a recycled row's tag carries.
        final int viewType = getItemViewType(position);
        final RegionList.Region region = regions.get(position);
        // 2.获取ViewHolder
        ViewHolder viewHolder = null;
        HeaderViewHolder headerViewHolder = null;
        // getViewTypeCount reports two types, so a recycled view always matches the requested type
        // and the tag cast below holds.
        if (view == null) {
            if (viewType != 0) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_select_server, null);
                viewHolder = new ViewHolder(view);
                view.setTag(viewHolder);
                // 3.1设置要在内存中缓存的Holder
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_select_server_header, null);
                headerViewHolder = new HeaderViewHolder(view);
                view.setTag(headerViewHolder);
                // 3.1设置要在内存中缓存的Holder
            }
        } else {
            if (viewType != 0) {
                viewHolder = (ViewHolder) view.getTag();
                // 3.2否则复用其中的Tag
            } else {
                headerViewHolder = (HeaderViewHolder) view.getTag();
                // 3.2否则复用其中的Tag
            }
        }
        // 4.处理每个item中的view
        switch (viewType) {
            case TYPE_HEADER:
                // The header uses the region entry at its position only for its name.
                headerViewHolder.name.setText(region.name);
                break;
            case TYPE_ITEM:
                // The sole-auto test runs before the first and last tests, so a one-entry list
                // gets the fully rounded shape rather than the top one. If a position is both
                // first and last, the first test wins. With two entries and freeSize 0, position 0
                // gets the top shape and position 1 the bottom shape.
                if (isSoleAutoRegion(region)) {
                    viewHolder.root.setBackgroundResource(R.drawable.region_item_10_corner);
                    viewHolder.line.setVisibility(View.GONE);
                } else if (isFirstPosition(position)) {
                    viewHolder.root.setBackgroundResource(R.drawable.region_item_corner_top);
                    viewHolder.line.setVisibility(View.VISIBLE);
                } else if (isLastPosition(position)) {
                    viewHolder.root.setBackgroundResource(R.drawable.region_item_corner_bottom);
                    viewHolder.line.setVisibility(View.GONE);
                } else {
                    viewHolder.root.setBackgroundResource(R.drawable.region_item_0_corner);
                    viewHolder.line.setVisibility(View.VISIBLE);
                }
                viewHolder.name.setText(region.name);
                ImageLoader.loadImageTransformed(viewHolder.logo, region.icon);
                    // Free regions show the free badge. Paid ones hide it, and they show the VIP
                    // badge only while the user has not expired and the region is not auto. Each
                    // branch sets both badges because a recycled row keeps the previous row's
                    // visibility.
                    if (region.isFree) {
                        viewHolder.ivFree.setVisibility(View.VISIBLE);
                        viewHolder.iconVip.setVisibility(View.GONE);
                    } else {
                        viewHolder.ivFree.setVisibility(View.GONE);
                        if (!SessionManager.getInstance().isUserExpiredNow() && !region.isAuto()) {
                            viewHolder.iconVip.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.iconVip.setVisibility(View.GONE);
                        }


                    }
                // Cleared on every bind so a recycled row does not show text from an earlier row.
                viewHolder.delay.setText("");
                break;
        }
        return view;
    }

    @Override
    public int getViewTypeCount() {
        // Two layouts, header and item; the ListView keeps a separate recycling pool for each
        // type.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        int catagoryFirstIndex = 0;
        if (freeSize > 0 && !searching && position == catagoryFirstIndex) {
            return TYPE_HEADER;
        }
        return TYPE_ITEM;
    }

    /**
     * Holds the eight views of a region card. ButterKnife fills them on construction, and the
     * holder is cached in the row's tag.
     */
    static class ViewHolder {
        @BindView(R.id.check)
        ImageView check;
        @BindView(R.id.logo)
        ImageView logo;
        @BindView(R.id.name)
        TextView name;
        @BindView(R.id.icon_vip)
        ImageView iconVip;
        @BindView(R.id.delay)
        TextView delay;
        @BindView(R.id.root)
        View root;
        @BindView(R.id.iv_free)
        ImageView ivFree;
        @BindView(R.id.line)
        View line;


        ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Holds the title view of a header row, cached in the row's tag like the card holder.
     */
    static class HeaderViewHolder {
        @BindView(R.id.name)
        TextView name;


        HeaderViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }


}
