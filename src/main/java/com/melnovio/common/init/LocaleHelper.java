package com.melnovio.common.init;

import com.melnovio.common.api.ApiParams;

/**
 * Takes the app's org name (sent with every request as "org") and its default language.
 */
public class LocaleHelper {
    private static String defaultLanguage;

    public static void setLocale(String org, String language) {
        ApiParams.org = org;
        defaultLanguage = language;
    }

    public static String getDefaultLanguage() {
        return defaultLanguage;
    }
}
