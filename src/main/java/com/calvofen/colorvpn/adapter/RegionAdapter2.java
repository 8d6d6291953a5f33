/*
 * Binds a two-level region picker list in which country header rows expand to show their region
 * rows, using the type-to-layout map registered in the constructor. convert dispatches on each
 * row's view type. It fills in names and icons, sets arrow, divider and background state, and
 * wires a click handler on every bind. A header click either toggles expansion through the
 * adapter's expand and collapse or, for a single-region country, reports that region. A region
 * click reports the region straight to the RegionSelectListener. Badge icons come from
 * SessionManager's expiry state, the vip flag and LineManager's region classification.
 */
package com.calvofen.colorvpn.adapter;

import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.calvofen.colorvpn.R;
import com.tordevio.core.util.ListUtils;
import com.melnovio.common.line.LineManager;
import com.melnovio.common.line.entity.CountryRegionLines;
import com.melnovio.common.line.entity.RegionList;
import com.melnovio.common.utils.ImageLoader;

import account.SessionManager;

public class RegionAdapter2 extends BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder> {
    /**
     * View type ids, each mapped to its own layout in the constructor; items must report one of
     * them for convert to bind them.
     */
    public static final int TYPE_HEAD = 0;
    public static final int TYPE_SUB = 1;

    /**
     * Fixed at construction; it only affects the country badge chosen in getCountryIcon.
     */
    private final boolean vip;
    private final RegionSelectListener listener;

    public RegionAdapter2(boolean vip, RegionSelectListener listener) {
        // Starts with no data; rows are supplied later through the base adapter.
        super(null);
        this.listener = listener;
        this.vip = vip;

        addItemType(TYPE_HEAD, R.layout.item_region_head_v2);
        addItemType(TYPE_SUB, R.layout.item_region_sub_v2);
    }

    @Override
    protected void convert(BaseViewHolder helper, MultiItemEntity item) {
        // The casts below rely on each item's type matching its class: TYPE_HEAD rows are Country
        // objects and TYPE_SUB rows are Region objects.
        switch (helper.getItemViewType()) {
            case TYPE_HEAD: {
                CountryRegionLines.Country country = (CountryRegionLines.Country) item;
                helper.setText(R.id.tv_region_name, country.getName());
                ImageLoader.loadImageTransformed((ImageView) helper.getView(R.id.iv_region), country.getIconURL());

                // With zero or one region there is nothing to expand, so the arrow is made
                // INVISIBLE, which keeps its space in the row instead of removing it.
                if (ListUtils.isEmpty(country.getSubItems()) || country.getSubItems().size() <= 1) {
                    helper.getView(R.id.iv_expand).setVisibility(View.INVISIBLE);
                } else {
                    helper.setVisible(R.id.iv_expand, true);
                    helper.setImageResource(R.id.iv_expand, country.isExpanded() ? R.drawable.more_up : R.drawable.ic_more_down);
                }

                // The header's divider line shows only while the country is collapsed.
                if (country.isExpanded()) {
                    helper.getView(R.id.line_head).setVisibility(View.GONE);
                } else {
                    helper.getView(R.id.line_head).setVisibility(View.VISIBLE);
                }

                ((ImageView) helper.getView(R.id.iv_type)).setImageResource(getCountryIcon(country));

                // The listener is reset on every bind because holders are recycled, so the lambda
                // always captures this row's country.
                helper.itemView.setOnClickListener(view -> onCountryClick(country, helper, view));
                break;
            }
            case TYPE_SUB:
                RegionList.Region region = (RegionList.Region) item;
                helper.setText(R.id.tv_line_name, region.name);
                ImageLoader.loadImageTransformed((ImageView) helper.getView(R.id.iv_line_icon), region.icon);

                // isLast is tested first, so a region that is both first and last gets the end
                // background and no divider.
                if (region.isLast) {
                    helper.getView(R.id.ll_sub_bg).setBackgroundResource(R.drawable.shape_line_item_sub_out_end);
                    helper.setGone(R.id.line_sub, true);
                } else if (region.isFirst) {
                    helper.setVisible(R.id.line_sub, true);
                    helper.getView(R.id.ll_sub_bg).setBackgroundResource(R.drawable.shape_line_item_sub_out_start);
                } else {
                    helper.setVisible(R.id.line_sub, true);
                    helper.getView(R.id.ll_sub_bg).setBackgroundResource(R.drawable.shape_line_item_sub_out_nor);
                }

                ((ImageView) helper.getView(R.id.iv_status)).setImageResource(getRegionStatusIcon(region));

                helper.itemView.setOnClickListener(view -> onRegionClick(region, view));
                break;
            default:
                break;
        }
    }

    /**
     * There are three cases by region count. More than one toggles expansion at the holder's
     * current adapter position. Exactly one selects that region without expanding. An empty or
     * null list does nothing.
     */
    private void onCountryClick(CountryRegionLines.Country country, BaseViewHolder helper, View view) {
        if (!ListUtils.isEmpty(country.getSubItems()) && country.getSubItems().size() > 1) {
            // expand/collapse
            int pos = helper.getAdapterPosition();

            if (country.isExpanded()) {
                collapse(pos);
            } else {
                expand(pos);
            }
        } else if (!ListUtils.isEmpty(country.getSubItems()) && country.getSubItems().size() == 1) {
            listener.onRegionSelected(country.getSubItems().get(0));
        }
    }

    /**
     * Returns 0 while the session is expired, so setImageResource shows no image. Otherwise vip
     * gives ic_ad_v2 and non-vip gives ic_free_v2.
     */
    private int getCountryIcon(CountryRegionLines.Country country) {
        if (SessionManager.getInstance().isUserExpiredNow()) {
            return 0;
        }

        if (vip) {
            return SessionManager.getInstance().isUserExpiredNow() ? R.drawable.ic_vip : R.mipmap.ic_ad_v2;
        }

        return R.mipmap.ic_free_v2;
    }

    /**
     * Static so other screens can get the same badge; the default of 0 means no image while the
     * session is expired.
     */
    public static int getRegionStatusIcon(RegionList.Region region) {
        return getRegionIcon(region, 0);
    }

    /**
     * While expired, returns defaultIcon. Otherwise a null region gives ic_free_v2 and an auto
     * region gives ic_ad_v2. Auto is checked before paid, so a region that is both still gets
     * ic_ad_v2. A paid region gives ic_vip, and anything else gives ic_free_v2.
     */
    public static int getRegionIcon(RegionList.Region region, int defaultIcon) {
        if (SessionManager.getInstance().isUserExpiredNow()) {
            return defaultIcon;
        }

        if (region != null) {
            boolean paid = LineManager.isPaidRegion(region);
            if (paid && SessionManager.getInstance().isUserExpiredNow()) {
                return R.drawable.ic_vip;
            }

            boolean auto = LineManager.isAutoRegion(region);
            if (auto) {
                return SessionManager.getInstance().isUserExpiredNow() ? R.drawable.ic_vip : R.mipmap.ic_ad_v2;
            }

            if (LineManager.isPaidRegion(region)) {
                return R.drawable.ic_vip;
            }
        }

        return R.mipmap.ic_free_v2;
    }

    private void onRegionClick(RegionList.Region region, View view) {
        listener.onRegionSelected(region);
    }

    public interface RegionSelectListener {
        void onRegionSelected(RegionList.Region region);
    }
}
