/*
 * String event names for connection, gift and reward popups, ad watches and home screen taps, plus
 * four int constants numbered 1 to 4.
 */
package com.melnovio.common.report;

/**
 * Every member is static final and set from a literal, so each is a compile-time constant copied
 * into callers; changing a value needs its users recompiled.
 */
public class ReportEvents {

    /**
     * The string value, not the constant name, is what any user of the constant passes on, so
     * CONNECT_START and START_CONNECT carry different text.
     */
    public static final String CONNECT_START = "connectStart";

    public static final String START_CONNECT = "start_connect";
    public static final String END_CONNECT = "end_connect";

    public static final String SUCCESS = "success";

    public static final String INTER = "inter";

    public static final String GIFT_POPUP_SHOW = "giftPopupShow";
    public static final String GIFT_POPUP_NOT_NOW = "giftPopupNotNow";
    public static final String GIFT_POPUP_GET_IT = "giftPopupGetIt";
    public static final String GIFT_POPUP_GET_IT_SUCCESS = "giftPopupGetItSuccess";
    public static final String GIFT_POPUP_GET_IT_SUCCESS_RECEIVE = "giftPopupGetItSuccessReceive";
    public static final String GIFT_POPUP_GET_IT_INTERSTITIAL = "giftPopupGetItInterstitial";

    public static final String REWARD_POPUP_SHOW = "rewardPopupShow";
    public static final String REWARD_POPUP_WHATCH = "rewardPopupWhatch";
    public static final String REWARD_POPUP_CLOSE = "rewardPopupClose";
    public static final String REWARD_POPUP_WHATCH_PREMIUM = "rewardPopupWhatchPremium";
    public static final String REWARD_POPUP_WHATCH_SUCCESS = "rewardPopupWhatchSuccess";
    public static final String REWARD_POPUP_WHATCH_SUCCESS_RECEIVE = "rewardPopupWhatchSuccessReceive";
    public static final String REWARD_POPUP_WHATCH_INTERSTITIAL = "rewardPopupWhatchInterstitial";


    public static final String CONNECT_FREE_REGION = "connectFreeRegion";

    public static final String CONNECT_REWARD_REGION = "connectRewardRegion";

    public static final String INTER_AD_WATCH_SUCCESS = "interAdWatchSuccess";

    public static final String REWARD_AD_WATCH_SUCCESS = "rewardAdWatchSuccess";

    public static final String HOME = "home";
    public static final String HOME_CLICK_MENU = "home_click_menu";
    public static final String HOME_CLICK_SERVER = "home_click_server";
    public static final String HOME_CLICK_CONNECT_BIG = "home_click_connect_big";
    public static final String HOME_CLICK_PREMIUM = "home_click_premium";
    public static final String HOME_CLICK_CONNECT_SMALL = "home_click_connect_small";
    /**
     * HOME_CLICK_ADDTIME and HOME_CLICK_ADD_TIME hold different text, home_click_addtime and
     * homeClickAddTime, so they are not interchangeable; the same holds for HOME_CLICK_CONNECT and
     * the two connect button values.
     */
    public static final String HOME_CLICK_ADDTIME = "home_click_addtime";

    public static final String SERVICE_CLICK_VIP = "serviceClickVip";
    public static final String SERVICE_CLICK_FREE = "serviceClickFree";
    public static final String HOME_CLICK_GIFT = "homeClickGift";
    public static final String HOME_ADD_TIME_SHOW = "homeAddTimeShow";
    public static final String HOME_CLICK_ADD_TIME = "homeClickAddTime";
    public static final String HOME_CLICK_CONNECT = "homeClickConnect";
    public static final String CLICK_ADD_1_HOUR_AD = "clickAdd1HourAd";
    public static final String CLICK_ADD_2_HOUR_AD = "clickAdd2HourAd";
    public static final String SUCCESS_DIALOG = "successDialog";
    public static final String REMAINING_REMINDER = "remaining_reminder";
    public static final String UPGRADE_PREMIUM = "upgrade_premium";
    public static final String OPEN_APP = "openApp";
    public static final String REGIONS = "regions";

    /**
     * LEVEL_ONE to LEVEL_THREE hold 1 to 3, and STATE_FOUR continues the sequence with 4 under a
     * different prefix.
     */
    public static final int LEVEL_ONE = 1;
    public static final int LEVEL_TWO = 2;
    public static final int LEVEL_THREE = 3;
    public static final int STATE_FOUR = 4;
}
