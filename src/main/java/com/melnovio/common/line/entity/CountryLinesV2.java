/*
 * Gson-mapped response with two country lists read from the JSON keys "countriesFree" and
 * "countriesOthers". getFree returns the first list and getAds returns the second.
 */
package com.melnovio.common.line.entity;

import com.google.gson.annotations.SerializedName;
import com.melnovio.common.api.base.BaseResponse;

import java.util.List;

public class CountryLinesV2 extends BaseResponse {

    @SerializedName("countriesFree")
    private List<CountryRegionLines.Country> countriesFree;

    @SerializedName("countriesOthers")
    private List<CountryRegionLines.Country> countriesOthers;

    public List<CountryRegionLines.Country> getAds() {
        return countriesOthers;
    }

    public List<CountryRegionLines.Country> getFree() {
        return countriesFree;
    }
}
