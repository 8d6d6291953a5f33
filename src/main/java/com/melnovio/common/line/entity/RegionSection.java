/*
 * Header row for an expandable list whose children are RegionList.Region items; it reports item
 * type 0 and level 0, like CountryRegionLines.Country.
 */
package com.melnovio.common.line.entity;

import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.entity.MultiItemEntity;

public class RegionSection
        extends AbstractExpandableItem<RegionList.Region>
        implements MultiItemEntity {

    @Override
    public int getItemType() {
        return 0;
    }

    @Override
    public int getLevel() {
        return 0;
    }
}
