package com.melnovio.common.utils;

import java.util.Locale;

public class RegionUtils {

    /** The device locale's country code, e.g. "US"; "" when the locale names no country. */
    public static String getDefaultRegion() {
        return Locale.getDefault().getCountry();
    }
}
