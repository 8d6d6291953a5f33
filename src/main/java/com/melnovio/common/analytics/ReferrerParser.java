/*
 * Turns an install referrer query string into a map keyed by the short names held in its public
 * fields. parseReferrer prefixes "?" and reads parameters through android.net.Uri. It keeps only
 * non-empty values for the UTM fields, click ids, optional shopping fields and srsltid. When that
 * Uri step returns null, it URL-decodes the whole string and splits it on "&" and "=". In that
 * case it keeps five UTM fields, whose values can be null or empty.
 */
package com.melnovio.common.analytics;

import android.net.Uri;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class ReferrerParser {
    public final String campaignKey = "campaign";
    public final String sourceKey = "source";
    public final String mediumKey = "medium";
    public final String termKey = "term";
    public final String contentKey = "content";

    public final String gclidKey = "gclid";
    public final String aclidKey = "aclid";
    public final String cp1Key = "cp1";
    public final String anidKey = "anid";

    public final String campaignIdKey = "campaign_id";
    public final String dclidKey = "dclid";

    public final String sourcePlatformKey = "source_platform";
    public final String creativeFormatKey = "creative_format";
    public final String marketingTacticKey = "marketing_tactic";
    public final String srsltidKey = "srsltid";

    /**
     * A null or empty value leaves the map unchanged, so a missing key means the parameter was
     * absent or empty.
     */
    public static void putIfNotEmpty(Map<String, String> map, String key, String value) {
        if (TextUtils.isEmpty(value)) return;
        map.put(key, value);
    }

    /**
     * Returns null for a null or non-hierarchical Uri. includeShopping adds utm_id, dclid and the
     * three utm_source_platform, utm_creative_format and utm_marketing_tactic fields, and
     * includeSrsltid adds srsltid.
     */
    private Map<String, String> parseQueryParams(Uri referrerUri, boolean includeShopping, boolean includeSrsltid) {
        if (referrerUri == null) return null;
        if (!referrerUri.isHierarchical()) return null;
        Map<String, String> result = new HashMap<>();
        try {
            putIfNotEmpty(result, campaignKey, referrerUri.getQueryParameter("utm_campaign"));
            putIfNotEmpty(result, sourceKey, referrerUri.getQueryParameter("utm_source"));
            putIfNotEmpty(result, mediumKey, referrerUri.getQueryParameter("utm_medium"));
            // The click ids gclid, aclid, cp1 and anid, and srsltid, use the same name for the
            // query parameter and the output key. UTM parameters are renamed, for example
            // utm_source becomes "source".
            putIfNotEmpty(result, gclidKey, referrerUri.getQueryParameter(gclidKey));
            if (includeShopping) {
                putIfNotEmpty(result, campaignIdKey, referrerUri.getQueryParameter("utm_id"));
                putIfNotEmpty(result, dclidKey, referrerUri.getQueryParameter("dclid"));
            }
            if (includeSrsltid) {
                putIfNotEmpty(result, srsltidKey, referrerUri.getQueryParameter(srsltidKey));
            }

            putIfNotEmpty(result, termKey, referrerUri.getQueryParameter("utm_term"));
            putIfNotEmpty(result, contentKey, referrerUri.getQueryParameter("utm_content"));

            putIfNotEmpty(result, aclidKey, referrerUri.getQueryParameter(aclidKey));
            putIfNotEmpty(result, cp1Key, referrerUri.getQueryParameter(cp1Key));
            putIfNotEmpty(result, anidKey, referrerUri.getQueryParameter(anidKey));
            if (includeShopping) {
                putIfNotEmpty(result, sourcePlatformKey, referrerUri.getQueryParameter("utm_source_platform"));
                putIfNotEmpty(result, creativeFormatKey, referrerUri.getQueryParameter("utm_creative_format"));
                putIfNotEmpty(result, marketingTacticKey, referrerUri.getQueryParameter("utm_marketing_tactic"));
            }
        } catch (UnsupportedOperationException e) {
            System.err.println("Install referrer url isn't a hierarchical URI");
        }
        return result;
    }

    public Map<String, String> parseReferrer(String referrer) throws UnsupportedEncodingException {
        // Example: "utm_source=a&utm_campaign=b" becomes "?utm_source=a&utm_campaign=b" and yields
        // {source=a, campaign=b}.
        Map<String, String> queryParams = parseQueryParams(Uri.parse("?".concat(referrer)), true, true);
        if (queryParams != null) {
            return queryParams;
        }
        Map<String, String> result = new HashMap<>();
        // Fallback example: "utm_source=a&x" gives {utm_source=a, x=""}. A parameter with two "="
        // signs splits into three parts and is dropped. Keys missing from the split map are stored
        // as null.
        String[] params = URLDecoder.decode(referrer, "UTF-8").split("&");
        Map<String, String> map = new HashMap<>();
        for (String param : params) {
            String[] items = param.split("=");
            if (items.length == 1) {
                map.put(items[0], "");
            } else if (items.length == 2) {
                map.put(items[0], items[1]);
            }
        }
        result.put(sourceKey, map.get("utm_source"));
        result.put(mediumKey, map.get("utm_medium"));
        result.put(termKey, map.get("utm_term"));
        result.put(contentKey, map.get("utm_content"));
        result.put(campaignKey, map.get("utm_campaign"));
        return result;
    }

}
