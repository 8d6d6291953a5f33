/*
 * Shared string and number constants for the ad layer. The placement operators compare the source
 * names and ad types against configuration entries without regard to case. `AdTypeFilter` matches
 * the same ad-type strings exactly, so their spelling is significant there.
 */
package com.melnovio.common.ad;

public interface AdConstants {

    int LOAD_MSG_CODE = 10002;
    int SHOW_MSG_CODE = 10001;
    /**
     * A count in seconds; it has the same unit as the countdown ticks that `AdLoadScheduler` posts
     * once per second.
     */
    int MAX_LOAD_SECONDS = 30;

    String ADMOB_SOURCE = "admob";
    String APPLOVIN_SOURCE = "applovin";
    String IRONSOURCE_SOURCE = "ironSource";
    String UNITY_SOURCE = "unity";
    String PANGLE_SOURCE = "pangle";
    String TIKTOK_SOURCE = "TikAd";
    String FACEBOOK_SOURCE = "facebook";
    String TOPON_SOURCE = "topon";

    String NATIVE_TYPE = "native";
    String INTERSTITIAL_TYPE = "interstitial";
    String REWARD_VIDEO_TYPE = "reward_video";
    /**
     * The mixed case in this value must be kept, because `AdTypeFilter.isRewardVideo` compares it
     * with a case-sensitive equals.
     */
    String REWARD_INTERSTITIAL_TYPE = "reward_Interstitial";

    String MAIN_PLACEMENT = "main";                   // MainAdOperator
    String BACK_HOME_PLACEMENT = "back_home";      // BackHomeAdOperator
    String CONNECT_RESULT_PLACEMENT = "connect_result";
    String SPLASH_PLACEMENT = "splash";
    String REWARD_VIDEO_PLACEMENT = "reward_video";
    String TODAY_GIFT_PLACEMENT = "today_gift";
    String OPEN_PLACEMENT = "open";
    String REWARD_ADS_MAIN = "reward_ads_main";
    String HOME_BANNER_PLACEMENT = "home_banner";

    /**
     * Slot and scene names reuse the same literals as the placement and ad-type strings above.
     */
    String OPEN_SLOT = "open";
    String INTERSTITIAL_SLOT = "interstitial";
    String REWARD_VIDEO_SLOT = "reward_video";
    String NATIVE_SLOT = "native";

    String REWARD_VIDEO_SCENE = "reward_video";
    String INTERSTITIAL_SCENE = "interstitial";

    String NATIVE_SHOW_TIMES_KEY = "native_ad_show_times";
    String AD_CLICK_TIMES_KEY = "ad_click_times";
    String INTERSTITIAL_KEY = "interstitial";
    String INTERSTITIAL_DEFAULT = "interstitial";

}
