/*
 * Response carrying a list of Country entries, where each country groups its RegionList.Region
 * entries as child rows of an expandable list item. A Country is filled through its setters or
 * built by withRegion, which wraps one region. getAutoAllCountry uses withRegion to build an entry
 * around the line manager's legacy auto region under the localized location label.
 * copyExceptRegions copies a country's header fields without its regions. getSubItems turns the
 * regions list into the item's child list the first time it finds that child list empty.
 */
package com.melnovio.common.line.entity;

import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.tordevio.core.util.DisplayUtils;
import com.tordevio.core.util.ListUtils;
import com.melnovio.common.R;
import com.melnovio.common.api.base.BaseResponse;
import com.melnovio.common.line.LineManager;
import model.ReportEntity;

import java.util.ArrayList;
import java.util.List;

public class CountryRegionLines extends BaseResponse {

    private List<Country> countries;

    public List<Country> getCountries() {
        return countries;
    }

    public void setCountries(List<Country> countries) {
        this.countries = countries;
    }

    /**
     * Expandable item whose children are its regions. It reports item type 0 and level 0, while
     * Region reports item type 1.
     */
    public static class Country extends AbstractExpandableItem<RegionList.Region> implements ReportEntity, MultiItemEntity {

        private String category;
        private int categoryID;
        private String country;
        private int countryID;
        private boolean hasFree;
        private boolean hasVip;
        private String iconURL;
        private String name;
        private boolean needUdping;
        private List<RegionList.Region> regions;

        /**
         * Each call builds a new Country named from the R.string.main_location resource, holding
         * only the region from getLegacyAutoRegion. Its ids and icon keep their defaults (0 and
         * null), and hasFree, hasVip and needUdping stay false.
         */
        public static Country getAutoAllCountry() {
            Country withRegion = withRegion(DisplayUtils.getStringById(R.string.main_location), LineManager.getInstance().getLegacyAutoRegion());
            return withRegion;
        }

        /**
         * Adds the region as given, even a null, so the result always has a one-element regions
         * list. Only name and regions are set.
         */
        public static Country withRegion(String name, RegionList.Region region) {
            Country country = new Country();
            country.name = name;
            List<RegionList.Region> regionList = new ArrayList<>();
            regionList.add(region);
            country.regions = regionList;
            return country;
        }

        /**
         * Copies name, icon URL, category, categoryID, country and countryID into a new Country.
         * Regions stay null, and hasFree, hasVip and needUdping stay false on the copy.
         */
        public Country copyExceptRegions(){
            CountryRegionLines.Country country = new CountryRegionLines.Country();
            country.name = this.name;
            country.iconURL = this.iconURL;
            country.categoryID = this.categoryID;
            country.category = this.category;
            country.countryID = this.countryID;
            country.country = this.country;
            return country;
        }

        @Override
        public List<RegionList.Region> getSubItems() {
            // Built lazily from regions, and rebuilt whenever the list is empty. A null regions
            // list leaves it as it is. Once mSubItems is filled, later changes to regions do not
            // reach it.
            if (ListUtils.isEmpty(mSubItems) && regions != null) {
                mSubItems = new ArrayList<>(regions);
            }
            return mSubItems;
        }

        public String getCategory() {
            return category;
        }

        public int getCategoryID() {
            return categoryID;
        }

        public String getCountry() {
            return country;
        }

        public int getCountryID() {
            return countryID;
        }

        public String getIconURL() {
            return iconURL;
        }

        @Override
        public int getItemType() {
            return 0;
        }

        @Override
        public int getLevel() {
            return 0;
        }

        public String getName() {
            return name;
        }

        public List<RegionList.Region> getRegions() {
            return regions;
        }

        public boolean isHasFree() {
            return hasFree;
        }

        public boolean isHasVip() {
            return hasVip;
        }

        public boolean isNeedUdping() {
            return needUdping;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public void setCategoryID(int categoryID) {
            this.categoryID = categoryID;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public void setCountryID(int countryID) {
            this.countryID = countryID;
        }

        public void setHasFree(boolean hasFree) {
            this.hasFree = hasFree;
        }

        public void setHasVip(boolean hasVip) {
            this.hasVip = hasVip;
        }

        public void setIconURL(String iconURL) {
            this.iconURL = iconURL;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setNeedUdping(boolean needUdping) {
            this.needUdping = needUdping;
        }

        public void setRegions(List<RegionList.Region> regions) {
            this.regions = regions;
        }
    }
}
