/*
 * Static helpers that start the TopOn SDK and translate its data for the ad loaders. init sends
 * referral channels and a custom map of user and channel data to the SDK and stores that map,
 * which updateCustomMap rebuilds and re-sends only when it has changed. Error and ad-info helpers
 * turn firm ids into network display names and SDK error codes into a smaller code set, falling
 * back to the platform name or an empty string. A fixed set of ad activity classes backs the
 * ad-screen checks, and a timestamp tracks the GDPR page shown through the SDK.
 */
package com.melnovio.common.ad.topon;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.anythink.basead.ui.ATLandscapeActivity;
import com.anythink.basead.ui.ATLandscapeTranslucentActivity;
import com.anythink.basead.ui.ATPortraitActivity;
import com.anythink.basead.ui.ATPortraitTranslucentActivity;
import com.anythink.core.activity.AnyThinkGdprAuthActivity;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdStatusInfo;
import com.anythink.core.api.ATGDPRAuthCallback;
import com.anythink.core.api.ATSDK;
import com.anythink.core.api.AdError;
import com.anythink.core.basead.ui.web.WebLandPageActivity;
import com.anythink.expressad.reward.player.ATRewardVideoActivity;
import com.anythink.interstitial.api.ATInterstitial;
import com.anythink.rewardvideo.api.ATRewardVideoAd;
import com.applovin.adview.AppLovinFullscreenActivity;
import com.applovin.creative.MaxCreativeDebuggerActivity;
import com.applovin.creative.MaxCreativeDebuggerDisplayedAdActivity;
import com.applovin.mediation.MaxDebuggerActivity;
import com.applovin.mediation.MaxDebuggerAdUnitDetailActivity;
import com.applovin.mediation.MaxDebuggerAdUnitsListActivity;
import com.applovin.mediation.MaxDebuggerDetailActivity;
import com.applovin.mediation.MaxDebuggerMultiAdActivity;
import com.applovin.mediation.MaxDebuggerTestLiveNetworkActivity;
import com.applovin.mediation.MaxDebuggerTestModeNetworkActivity;
import com.applovin.mediation.hybridAds.MaxHybridMRecAdActivity;
import com.applovin.mediation.hybridAds.MaxHybridNativeAdActivity;
import com.applovin.sdk.AppLovinWebViewActivity;
import com.bytedance.sdk.openadsdk.activity.TTAppOpenAdActivity;
import com.bytedance.sdk.openadsdk.activity.TTDelegateActivity;
import com.bytedance.sdk.openadsdk.activity.TTFullScreenExpressVideoActivity;
import com.bytedance.sdk.openadsdk.activity.TTFullScreenVideoActivity;
import com.bytedance.sdk.openadsdk.activity.TTInterstitialActivity;
import com.bytedance.sdk.openadsdk.activity.TTInterstitialExpressActivity;
import com.bytedance.sdk.openadsdk.activity.TTLandingPageActivity;
import com.bytedance.sdk.openadsdk.activity.TTPlayableLandingPageActivity;
import com.bytedance.sdk.openadsdk.activity.TTRewardExpressVideoActivity;
import com.bytedance.sdk.openadsdk.activity.TTRewardVideoActivity;
import com.bytedance.sdk.openadsdk.activity.TTVideoLandingPageActivity;
import com.bytedance.sdk.openadsdk.activity.TTVideoLandingPageLink2Activity;
import com.bytedance.sdk.openadsdk.activity.TTWebsiteActivity;
import com.facebook.ads.AudienceNetworkActivity;
import com.tordevio.core.activity.ActivityStack;
import com.tordevio.core.util.DeviceInfo;
import com.google.android.gms.ads.AdActivity;
import com.melnovio.common.ad.AdManager;
import com.melnovio.common.analytics.BaseReferrerTracker;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import account.SessionManager;

public class TopOnUtils {

    /**
     * The custom map last sent to the SDK; null until init sends one, and updateCustomMap does
     * nothing while it is null.
     */
    private static volatile Map<String, Object> customInfo;

    /**
     * Fallback name returned when no network can be determined.
     */
    public static final String PLATFORM_NAME = "topon";

    /**
     * Exact class match; a subclass of a listed activity is not counted.
     */
    public static boolean isAdActivity(Class<?> cls) {
        return ACTIVITY_CLASSES.contains(cls);
    }
    public static boolean isAdActivityOnTop() {
        // Returns true as soon as ActivityStack reports containing any listed class, so set
        // iteration order does not change the result.
        for (Class cls : ACTIVITY_CLASSES) {
            if (ActivityStack.getInstance().containsActivity(cls)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Activity classes of the mediated ad and debugger SDKs; being static, the set is built at
     * class load before any method can read it.
     */
    private static final Set<Class<?>> ACTIVITY_CLASSES = new HashSet<>(
            Arrays.asList(
                    AdActivity.class,
                    com.yandex.mobile.ads.common.AdActivity.class,
                    AudienceNetworkActivity.class,
                    TTFullScreenExpressVideoActivity.class,
                    TTFullScreenVideoActivity.class,
                    TTRewardExpressVideoActivity.class,
                    TTRewardVideoActivity.class,
                    TTInterstitialExpressActivity.class,
                    TTInterstitialActivity.class,
                    TTLandingPageActivity.class,
                    TTPlayableLandingPageActivity.class,
                    TTVideoLandingPageLink2Activity.class,
                    TTVideoLandingPageActivity.class,
                    TTAppOpenAdActivity.class,
                    TTDelegateActivity.class,
                    TTWebsiteActivity.class,
                    ATLandscapeActivity.class,
                    ATLandscapeTranslucentActivity.class,
                    ATPortraitActivity.class,
                    ATPortraitTranslucentActivity.class,
                    WebLandPageActivity.class,
                    ATRewardVideoActivity.class,
                    AppLovinFullscreenActivity.class,
                    AppLovinWebViewActivity.class,
                    MaxHybridMRecAdActivity.class,
                    MaxHybridNativeAdActivity.class,
                    MaxDebuggerActivity.class,
                    MaxDebuggerDetailActivity.class,
                    MaxDebuggerMultiAdActivity.class,
                    MaxDebuggerAdUnitsListActivity.class,
                    MaxDebuggerAdUnitDetailActivity.class,
                    MaxDebuggerTestLiveNetworkActivity.class,
                    MaxDebuggerTestModeNetworkActivity.class,
                    MaxCreativeDebuggerActivity.class,
                    MaxCreativeDebuggerDisplayedAdActivity.class
            )
    );
    /**
     * Does nothing unless both appId and appKey are non-empty, and any throwable during setup is
     * printed and swallowed rather than propagated.
     */
    public static void init(Context context, String appId, String appKey) {
        if (TextUtils.isEmpty(appId)) {
            return;
        }
        if (TextUtils.isEmpty(appKey)) {
            return;
        }
        try {
            String channel = BaseReferrerTracker.currentUtmCampaign();
            String subChannel = BaseReferrerTracker.currentUtmSource();
            // Sending and storing the map under the class lock keeps it from interleaving with
            // updateCustomMap.
            synchronized (TopOnUtils.class) {
                Map<String, Object> customMap = buildSdkParams();
                ATSDK.initCustomMap(customMap);
                // Stored only after the SDK accepted it, so a throw from initCustomMap leaves
                // customInfo null and later updates skip.
                customInfo = customMap;
            }
            // Channels are set before ATSDK.init so they are in place when the SDK starts.
            ATSDK.setChannel(channel);
            ATSDK.setSubChannel(subChannel);
            ATSDK.init(context, appId, appKey);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Joins the network names of all infos with commas; ids 999 and 1000 give
     * "Unknown(999),Unknown(1000)". Null or empty input, or a throw before anything is appended,
     * gives PLATFORM_NAME.
     */
    @Deprecated
    private static String joinNetworkNames(List<ATAdInfo> adInfoList) {
        StringBuilder builder = new StringBuilder();
        if (adInfoList == null) {
            return PLATFORM_NAME;
        }
        try {
            if (adInfoList.isEmpty()) {
                return PLATFORM_NAME;
            }
            for (ATAdInfo adInfo : adInfoList) {
                builder.append(getNetworkNameById(adInfo.getNetworkFirmId()));
                builder.append(",");
            }
            // Drops the trailing comma left by the loop.
            if (builder.length() > 0) {
                builder.deleteCharAt(builder.length() - 1);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        if (TextUtils.isEmpty(builder)) {
            return PLATFORM_NAME;
        }
        return builder.toString();
    }

    /**
     * Builds a fresh map on each call from the referral campaign and source, the DeviceInfo
     * channel and the current user id.
     */
    private static Map<String, Object> buildSdkParams() {
        String channel = BaseReferrerTracker.currentUtmCampaign();
        String subChannel = BaseReferrerTracker.currentUtmSource();
        Map<String, Object> customMap = new HashMap<>();
        customMap.put("channel", channel);
        customMap.put("sub_channel", subChannel);
        customMap.put("publish_channel", DeviceInfo.getChannel());
        customMap.put("user_id", SessionManager.getInstance().getUserId());
        return customMap;
    }

    /**
     * Re-sends only after init has stored a map and only when Map.equals finds a difference, e.g.
     * a new user id; on error the stored map is kept.
     */
    public static void updateCustomMap() {
        synchronized (TopOnUtils.class) {
            if (customInfo != null) {
                try {
                    Map<String, Object> customMap = buildSdkParams();
                    if (!customMap.equals(customInfo)) {
                        ATSDK.initCustomMap(customMap);
                        customInfo = customMap;
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
        }
    }
    /**
     * Takes the text inside the first "network_firm_id[...]" of the full error info, stopping at
     * the first closing bracket. "network_firm_id[ 999 ]" is trimmed to 999 and becomes
     * "Unknown(999)"; no match, empty text or any throw gives "".
     */
    public static String parseNetworkName(AdError adError) {
        try {
            Pattern pattern = Pattern.compile("network_firm_id\\[(.+?)]");
            Matcher matcher = pattern.matcher(adError.getFullErrorInfo());
            if (!matcher.find()) {
                return "";
            }
            String group = matcher.group(1);
            if (group == null) {
                return "";
            }
            group = group.trim();
            if (TextUtils.isEmpty(group)) {
                return "";
            }
            try {
                // Non-numeric text makes the parse throw, and the trimmed text is returned
                // unchanged.
                int id = Integer.parseInt(group);
                group = getNetworkNameById(id);
            } catch (Throwable ignored) { }
            return group;
        } catch (Throwable ignored) { }
        return "";
    }

    /**
     * Copies the SDK code and the network's own code and message under fixed keys for reporting.
     */
    public static Map<String, String> buildErrorMap(AdError adError) {
        Map<String, String> map = new HashMap<>();
        map.put("raw_error_code", adError.getCode());
        map.put("platform_code", adError.getPlatformCode());
        map.put("platform_msg", adError.getPlatformMSG());
        return map;
    }

    /**
     * Maps SDK network firm ids to display names; any id not listed yields "Unknown(<id>)", e.g.
     * 99 gives "Unknown(99)".
     */
    private static String getNetworkNameById(int networkFirmId) {
        switch (networkFirmId) {
            case 32: {
                return "myTarget";
            }
            case 1: {
                return "Facebook(Meta)";
            }
            case 9: {
                return "Chartboost";
            }
            case 2: {
                return "Admob";
            }
            case 7: {
                return "Mopub";
            }
            case 35: {
                return "交叉推广（MyOffer）";
            }
            case 50: {
                return "Pangle";
            }
            case 15: {
                return "穿山甲（CSJ）";
            }
            case 17: {
                return "Oneway";
            }
            case 26: {
                return "SuperAwesome";
            }
            case 29: {
                return "Sigmob";
            }
            case 16: {
                return "聚量传媒";
            }
            case 10: {
                return "Tapjoy";
            }
            case 13: {
                return "Vungle";
            }
            case 49: {
                return "米盟";
            }
            case 34: {
                return "Yandex";
            }
            case 8: {
                return "腾讯广告（GDT）";
            }
            case 51: {
                return "游可赢（Klevin）";
            }
            case 19: {
                return "金山云";
            }
            case 45: {
                return "Kidoz";
            }
            case 22: {
                return "百度";
            }
            case 23: {
                return "Nend";
            }
            case 24: {
                return "Maio";
            }
            case 36: {
                return "Ogury";
            }
            case 37: {
                return "Fyber";
            }
            case 28: {
                return "快手";
            }
            case 39: {
                return "Huawei";
            }
            case 40: {
                return "Helium";
            }
            case 66: {
                return "TopOn Adx";
            }
            case 6: {
                return "Mintegral";
            }
            case 14: {
                return "Adcolony";
            }
            case 12: {
                return "UnityAds";
            }
            case 21: {
                return "Appnext";
            }
            case 3: {
                return "Inmobi";
            }
            case 4: {
                return "Flurry";
            }
            case 25: {
                return "Start.io";
            }
            case 5: {
                return "Applovin";
            }
            case 11: {
                return "Ironsource";
            }
        }
        return "Unknown("+ networkFirmId + ")";
    }
    /**
     * A null info gives PLATFORM_NAME; if the lookup throws, the bare firm id is returned as text.
     */
    public static String getNetworkName(ATAdInfo adInfo) {
        if (adInfo == null) {
            return PLATFORM_NAME;
        }
        try {
            return getNetworkNameById(adInfo.getNetworkFirmId());
        } catch (Throwable th) {
            th.printStackTrace();
            return String.valueOf(adInfo.getNetworkFirmId());
        }
    }
    /**
     * Collapses SDK error codes into five target codes, e.g. "4001" and "4005" become "2000" and
     * "4007" becomes "2001"; an empty or null code gives "" and any unlisted code gives "2100".
     */
    public static String mapErrorCode(AdError adError) {
        String code = adError.getCode();
        if (TextUtils.isEmpty(code)) {
            return "";
        }
        switch (code) {
            case "4005":
            case "4001": {
                return "2000";
            }
            case "2005":
            case "2007":
            case "2009":
            case "2008": {
                return "2002";
            }
            case "2001":
            case "9990":
            case "9991":
            case "9999":
            case "3001": {
                return "2004";
            }
            case "2006":
            case "3002":
            case "3003":
            case "4002":
            case "4003":
            case "4004":
            case "9992": {
                return "2003";
            }
            case "4007": {
                return "2001";
            }
        }
        return "2100";
    }

    /**
     * elapsedRealtime at which the GDPR page was requested, or -1 when none is pending; both SDK
     * callbacks reset it.
     */
    private static volatile long gdprShowTime = -1;

    // Treated as showing for the first 3 seconds, afterwards only while the auth page is on top
    public static boolean isGdprAuthShowing() {
        // A value of -1 or 0 means no request is pending.
        if (gdprShowTime <= 0) {
            return false;
        }
        // After the 3 second window only the alive activity decides; 5 s after the request with
        // another screen alive it returns false.
        if (SystemClock.elapsedRealtime() - gdprShowTime > TimeUnit.SECONDS.toMillis(3)) {
            return AdManager.getInstance().getAliveActivity() instanceof AnyThinkGdprAuthActivity;
        }
        return true;
    }

    /**
     * Stamps the start time before asking the SDK for the page, so isGdprAuthShowing is true
     * during the grace window; the auth result becomes the upload data level.
     */
    private static void showGdprAuth(Context context) {
        gdprShowTime = SystemClock.elapsedRealtime();
        ATSDK.showGdprAuth(context, new ATGDPRAuthCallback() {
            @Override
            public void onAuthResult(int i) {
                gdprShowTime = -1;
                ATSDK.setGDPRUploadDataLevel(context, i);
            }

            @Override
            public void onPageLoadFail() {
                gdprShowTime = -1;
            }
        });
    }

    /**
     * Consent maps to level 0 and refusal to level 1, passed straight to the SDK.
     */
    public static void setGdprConsent(Context context, boolean consent) {
        int level = consent ? 0 : 1;
        ATSDK.setGDPRUploadDataLevel(context, level);
    }


    /**
     * Names the network of the top ready ad; any throw, including the one from a null ad, falls
     * back to PLATFORM_NAME.
     */
    public static String getNetworkNameFromAd(ATRewardVideoAd ad) {
        try {
            return getNetworkNameFromStatus(ad.checkAdStatus());
        } catch (Throwable th) { }
        return PLATFORM_NAME;
    }
    /**
     * A null status gives "", while a status without top ad info gives PLATFORM_NAME through
     * getNetworkName.
     */
    public static String getNetworkNameFromStatus(ATAdStatusInfo status) {
        if (status == null) {
            return "";
        }
        ATAdInfo topAdInfo = status.getATTopAdInfo();
        return getNetworkName(topAdInfo);
    }

    /**
     * Same lookup for an interstitial, with the same fallback when anything throws.
     */
    public static String getInterstitialNetworkName(ATInterstitial interstitial) {
        try {
            return getNetworkNameFromStatus(interstitial.checkAdStatus());
        } catch (Throwable th) { }
        return PLATFORM_NAME;
    }

    /**
     * Returns the argument unchanged, null included.
     */
    public static String identity(String value) {
        return value;
    }
}
