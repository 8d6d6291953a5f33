package com.melnovio.common.init;

import com.melnovio.common.api.ApiParams;

/**
 * Takes the app's org name (sent with every request as "org").
 */
public class LocaleHelper {
    public static void setLocale(String org, String language) {
        ApiParams.org = org;
    }
}
