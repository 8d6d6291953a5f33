/*
 * Holds analytics event names as string constants. Interface fields are implicitly public static
 * final, so a class that implements this interface can use them unqualified, and other classes can
 * read them as AnalyticsEvents.name. The string value, not the constant name, is what a tracker
 * reports. Renaming a constant therefore changes nothing outside the code, while changing a value
 * reports the event under a different name.
 */
package com.melnovio.common.firebase;

/**
 * Firebase Analytics 事件常量接口
 * 所有事件统一在此维护，继承此接口即可使用
 */
public interface AnalyticsEvents {


    /**
     * Rewarded-ad stages: the load, its success or failure, the request to show, and a successful
     * show call.
     */
    String adsRewardedLoad = "Ads_rewarded_load";
    String adsRewardedLoadSuccess = "Ads_rewarded_load_success";
    String adsRewardedLoadFail = "Ads_rewarded_load_fail";
    String adsRewardedShowCall = "Ads_rewarded_show_call";
    String adsRewardedShowCallSuccess = "Ads_rewarded_show_call_success";

    /**
     * Splash-ad load outcomes, following the same load, success and fail pattern as the rewarded
     * group.
     */
    String adsSplashLoad = "Ads_splash_load";
    String adsSplashLoadSuccess = "Ads_splash_load_success";
    String adsSplashLoadFail = "Ads_splash_load_fail";

    /**
     * Carries no ad-format or stage in its name, unlike the groups around it.
     */
    String adsFailures = "Ads_failures";

    /**
     * Load outcomes for the main ad slot, using the same three-part pattern.
     */
    String adsMainLoad = "Ads_main_load";
    String adsMainLoadSuccess = "Ads_main_load_success";
    String adsMainLoadFail = "Ads_main_load_fail";


    /**
     * 广告加载行为
     */
    String adsShowCall = "Ads_show_call";
    String adsShowCallSuccess = "Ads_show_call_success";
    String adsShow = "Ads_show";
    String adsClick = "Ads_click";


    /**
     * 点击操作
     */
    String GoodsClick = "GOODS_CLICK";
    /**
     * The values mix letter case: GoodsClick sends GOODS_CLICK in upper case while its neighbours
     * are lower case, and names match only as exact strings.
     */
    String connectClick = "connect_click";
    String disconnectClick = "disconnect_click";
    String shareClick = "share_click";
    String helpCenterClick = "help_center_click";
    String accountAdClick = "account_ad_click";
    String accountRenewClick = "account_renew_click";

    /**
     * DNS 测速模式
     */
    String dnsBenchmarkModeAuto = "dns_benchmark_mode_auto";
    /**
     * One name per benchmark mode, so each mode is counted separately.
     */
    String dnsBenchmarkModeQuality = "dns_benchmark_mode_quality";

    /**
     * HTTPS over DNS
     */
    String httpsOverDnsSucceed = "https_over_dns_succeed";
    /**
     * Success and error pair for httpsOverDns; a local lookup failure is reported under its own
     * name below.
     */
    String httpsOverDnsError = "https_over_dns_error";

    String localDnsLookupError = "local_dns_lookup_error";

    /**
     * kill switch
     */
    String killSwitchClick = "kill_switch_click";


    /**
     * 各个场景购买商品按钮曝光和点击
     */
    String goodsFormAccount = "goods_form_account";
    String goodsFormHome = "goods_form_home";

    /**
     * Reward events; each value spells out the constant's words in snake case.
     */
    String rewardFreeVpn = "reward_free_vpn";
    String rewardGetByAlert = "reward_get_by_alert";
    String rewardGetAtLine = "reward_get_at_line";
    String rewardGetWhenConnect = "reward_get_when_connect";
    String rewardGetButMax = "reward_get_but_max";
    String rewardCloseAndConnect = "reward_close_and_connect";
    //连接成功弹 公告 领取方式 toast
    String rewardGetConnectSucceedDialog = "reward_get_connect_succeed_dialog";
    //连接成功时 领取事件
    String rewardByConnectSucceed = "reward_by_connect_succeed";
    //获取免费高级版
    String gainFreePremium = "gain_free_premium";
    //点击 VIP 线路
    String normalVipLineClick = "normal_vip_line_click";
    /**
     * VIP line clicks are split by category, with one name per category.
     */
    String streamingVipLineClick = "streaming_vip_line_click";
    String gameVipLineClick = "game_vip_line_click";

    //线路页曝光次数
    String lineShop = "line_shop";
    //免费VPN
    String freeVpnShop = "free_vpn_shop";

    //线路页list item click
    String lineViewClick = "line_view_click";
    String closeGoodsView = "close_goods_view";
    //侧边栏菜单点击
    String menuGoodsClick = "menu_goods_click";
    //侧边栏展示
    String menuShow = "menu_show";

    //付费banner
    //年付展示
    String goodsYearlyShow = "goods_yearly_show";
    //点击0.99按钮
    String goods099Buy = "goods_099_buy";
    /**
     * The 099 constants keep the number in their values exactly as written.
     */
    String goods099Show = "goods_099_show";
    String home099Click = "home_099_click";
    String signInClick = "sign_in_click";
    String signUpClick = "sign_up_click";
    String verifiedClick = "verified_click";
    String verifiedLaterClick = "verified_later_click";
    String verifiedBack = "verified_back";
    String verifyedResend = "verifyed_resend";
    String homeAdsClick = "home_ads_click";
    //通知栏push
    String notifyDisconnect = "notify_disconnect";
    /**
     * One name for each notification action, alongside notifyDisconnect above.
     */
    String notifyConnect = "notify_connect";
    String notifyStartApp = "notify_start_app";

    /**
     * The value leaves out the _click ending that the constant name carries.
     */
    String tiktokUseGuideClick = "tiktok_use_guide";

    /**
     * host 首次测试全部失败
     */
    String netHostFistTestAllFailed = "net_host_fist_test_all_failed";

    /**
     * 预连接失败
     */
    String netDiscoverPreConnFailed = "net_discover_pre_conn_failed";

    /**
     * Host 测速错误
     */
    String hostRacingError = "host_racing_error";

    /** 点击 Reward Today's Gift banner */
    String rewardTodayGiftBannerClick = "reward_today_gift_banner_click";
    /** 点击 Get it 按钮 */
    String rewardTodayGiftGetIt = "reward_today_gift_get_it";

}
