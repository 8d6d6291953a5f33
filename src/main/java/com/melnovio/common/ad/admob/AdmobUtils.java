/*
 * Static helpers that turn AdMob load errors into report codes and parameter maps, read the
 * mediation adapter name from loaded ads, and identify the AdMob ad activity. The rewarded
 * source's load-failure path calls toErrorCode and buildErrorParams, and buildErrorParams feeds
 * the adapter responses through buildAdapterErrors.
 */
package com.melnovio.common.ad.admob;

import androidx.annotation.Nullable;

import com.tordevio.core.activity.ActivityStack;
import com.google.android.gms.ads.AdActivity;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdmobUtils {


    private static final int CODE_INTERNAL_ERROR = 0;

    private static final int CODE_INVALID_REQUEST = 1;

    private static final int CODE_NETWORK_ERROR = 2;

    private static final int CODE_NO_FILL = 3;

    private static final int CODE_BEFORE_TIMEOUT = 8;

    private static final int CODE_NO_CONTENT = 9;

    private static final int CODE_TIMEOUT = 10;

    private static final int CODE_AD_TOO_LARGE = 11;

    /**
     * Builds an error code for the specified {@link LoadAdError}.
     *
     * @param error to be translated to an error code
     * @return the translated error code
     */
    public static String toErrorCode(LoadAdError error) {
        // A null error yields an empty code instead of the default.
        if (error == null) {
            return "";
        }
        // Default for codes not matched below: code 5 stays 2100, code 2 becomes 2004 and code 9
        // becomes 2000, while the timeout, too-large, invalid-request and internal-error codes all
        // share 2003.
        String code = "2100";
        int admobCode = error.getCode();
        if (admobCode == CODE_NO_FILL || admobCode == CODE_NO_CONTENT) {
            code = "2000";
        } else if (admobCode == CODE_BEFORE_TIMEOUT
                || admobCode == CODE_TIMEOUT || admobCode == CODE_AD_TOO_LARGE) {
            code = "2003";
        } else if (admobCode == CODE_INVALID_REQUEST || admobCode == CODE_INTERNAL_ERROR) {
            code = "2003";
        } else if (admobCode == CODE_NETWORK_ERROR) {
            code = "2004";
        }

        return code;
    }

    /**
     * Null when the error carries no response info, which buildAdapterErrors treats as no adapter
     * data.
     */
    private static List<AdapterResponseInfo> getAdapterResponses2(LoadAdError adError) {
        if (adError.getResponseInfo() != null) {
            return adError.getResponseInfo().getAdapterResponses();
        }
        return null;
    }

    @Nullable
    public static Map<String, String> buildErrorParams(LoadAdError adError) {
        // raw_error_code and platform_code hold the same value; the map always has these three
        // entries, plus one per adapter when response info exists.
        Map<String, String> others = new HashMap<>();
        others.put("raw_error_code", String.valueOf(adError.getCode()));

        others.put("platform_code", String.valueOf(adError.getCode()));
        others.put("platform_msg",adError.getMessage());

        Map<String, String> errorMap = buildAdapterErrors(getAdapterResponses2(adError));
        if (errorMap != null) {
            others.putAll(errorMap);
        }
        return others;
    }


    @Nullable
    public static Map<String, String> buildAdapterErrors(List<AdapterResponseInfo> responseInfoList) {
        // Returns null rather than an empty map, so the caller skips merging.
        if (responseInfoList == null || responseInfoList.isEmpty()) {
            return null;
        }

        // The linked map keeps adapters in response order; a repeated adapter class name keeps
        // only its last value.
        Map<String, String> others = new LinkedHashMap<>();

        for (AdapterResponseInfo responseInfo : responseInfoList) {

            // The literal text null is stored when the adapter had no error or its error had no
            // cause.
            String code = "null";
            AdError adError = responseInfo.getAdError();
            if (adError != null && responseInfo.getAdError().getCause() != null) {
                code = responseInfo.getAdError().getCause().getMessage();
            }
            others.put(responseInfo.getAdapterClassName(), code);
        }

        return others;
    }

    public static boolean isAdActivity(Class<?> activity) {
        return getAdActivityClass().equals(activity);
    }

    public static boolean isAdActivityTop() {
        // Reports whether the activity stack holds AdActivity, as answered by
        // ActivityStack.containsActivity.
        return ActivityStack.getInstance().containsActivity(getAdActivityClass());
    }

    public static Class<?> getAdActivityClass() {
        return AdActivity.class;
    }

    public static String getAppOpenAdapter(AppOpenAd ad) {
        return getAdapterName(ad == null ? null : ad.getResponseInfo());
    }

    public static String getAdapterName(@Nullable ResponseInfo responseInfo) {
        // Falls back to admob when no response info is available, including when the ad itself is
        // null.
        return responseInfo != null ? responseInfo.getMediationAdapterClassName() : "admob";
    }

    public static String getInterstitialAdapter(InterstitialAd ad) {
        return getAdapterName(ad == null ? null : ad.getResponseInfo());
    }

    public static String getPlatformName() {
        return "admob";
    }

    public static String getRewardedAdapter(RewardedAd ad) {
        return getAdapterName(ad == null ? null : ad.getResponseInfo());
    }
}
