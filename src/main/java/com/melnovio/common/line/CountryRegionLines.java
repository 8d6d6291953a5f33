/*
 * Carries a response that lists countries, where each Country groups the RegionList.Region entries
 * under it together with free and VIP flags, category, name and icon. Country also acts as the
 * parent row of a two-level list: getItemType and getLevel report 0, and getSubItems exposes its
 * regions as children. getAutoCountry builds a synthetic entry that holds a single region.
 */
package com.melnovio.common.line;

import com.chad.library.adapter.base.entity.a;
import com.chad.library.adapter.base.entity.c;
import com.tordevio.core.new_.e0;
import com.tordevio.core.new_.o;
import com.melnovio.common.R;
import com.melnovio.common.api.base.BaseResponse;

import java.util.ArrayList;
import java.util.List;

/***
 * 国家使用的bean
 */
public class CountryRegionLines extends BaseResponse {
    /**
     * Null until setCountries is called; the getter returns the same list instance, not a copy.
     */
    private List<Country> countries;

    public CountryRegionLines() {
    }


    public List<Country> getCountries() {
        return countries;
    }

    public void setCountries(List<Country> countries) {
        this.countries = countries;
    }


    /**
     * The generic argument of the superclass is RegionList.Region, and the superclass supplies the
     * mSubItems field that getSubItems fills.
     */
    public static class Country extends a<RegionList.Region> implements com.tordevio.core.entity.a, c {

        private boolean hasFree;
        private boolean hasVip;
        private int countryID;
        private String category;
        private int categoryID;
        private String name;
        private String iconURL;
        private String country;

        @Override
        public int getLevel() {
            return 0;
        }

        /**
         * Builds a country labelled with the main_location string that holds one region, taken
         * from b.else__2().this__2(). Only name, regions and hasFree are set, so countryID and
         * categoryID stay 0, and category, iconURL and country stay null.
         */
        public static Country getAutoCountry() {
            Country mCountryData = new Country();
            mCountryData.setName(e0.default_(R.string.main_location));
            List<RegionList.Region> regions = new ArrayList<>();
            regions.add(b.else__2().this__2());
            mCountryData.setRegions(regions);
            mCountryData.setHasFree(true);
            return mCountryData;
        }

        /**
         * Set only through setRegions; getSubItems works on a copy of this list rather than
         * sharing the instance.
         */
        private List<RegionList.Region> regions;
        private boolean needUdping;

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

        @Override
        public int getItemType() {
            return 0;
        }

        /**
         * Copies regions into a new mSubItems list only when o.if__3(mSubItems) holds; otherwise
         * it returns the existing mSubItems. regions must be non-null when the copy happens,
         * because constructing an ArrayList from a null collection throws NullPointerException.
         */
        @Override
        public List<RegionList.Region> getSubItems() {
            if (o.if__3(mSubItems)) {
                mSubItems = new ArrayList<>(regions);
            }
            return mSubItems;
        }
    }
}
