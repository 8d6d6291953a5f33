/*
 * Carries the app's remote settings as one response object: payment accounts, banners, ad switches
 * and intervals, update and download links, support and group contacts, push messages,
 * connection-check timeouts and experiment flags. It has no methods, so every setting is a public
 * field that callers read and write directly. Fields with an initializer start with that value on
 * each new instance, and the rest start as null, zero or false. The last block of fields also
 * carries the ConfigField annotation.
 */
package com.melnovio.common.api.entity;

import com.melnovio.common.api.base.BaseResponse;

import config.ConfigField;

public class AppInfo extends BaseResponse {
    /**
     * A static constant of 1 that all instances share, unlike the per-instance settings below.
     */
    public static final int VERSION = 1;

    public String wxchat_account;       //微信号
    public String paypal_account;       //Paypal账号
    public String alipay_account;       //支付宝账号

    public String profile_banner_url;   //profilen个人信息页的banner


    public int build_version;

    public String customer_support_num;//客服电话

    public String update_website;       //跳转更新链接
    public String help_url;
    public String ip_checker_domain;        //测试url
    public boolean android_enable_sponsor;
    /**
     * This is a String rather than a boolean, so callers compare its text instead of testing a
     * flag.
     */
    public String db_pay_enabled;          //开放付款入口

    public String topview_banner_url;
    public String native_ads_control;
    public String boot_ads_control;     //启动页广告
    public int boot_ads_freq;           //启动页广告时间
    public String banner_ads_control;     //banner广告
    public String boot_image_url;       //启动页广告url
    public String boot_jump_url;        //启动页广告跳转url
    /**
     * These five link fields start with fixed addresses, so a new instance has a usable link for
     * each before anything is assigned.
     */
    public String help_center_url = "https://www.app-site.example/help-center/app";
    public String feedback_url = "https://www.app-site.example/help-center/feedback";
    public String live_chat_url = "https://tawk.to/chat/YOUR_TAWK_PROPERTY_ID/default";
    public String offical_website_url = "https://www.app-site.example/download/android";
    public String award_rules = "https://www.app-site.example/account/award-rules-app";
    public String join_group_url;
    public String qq_group_num;         //qq群号
    public String qq_group_uin;
    public String qq_key;
    public String rootview_banner_url;
    public String rootview_banner_direct;
    //update
    public String version;
    public boolean force_update;
    /**
     * Nested message texts; this field starts as null, so readers must check it before use.
     */
    public MessageInfo messages;
    /**
     * This field and kill_switch_check_times (10) have defaults, so a check has a target and a
     * count even when neither is assigned.
     */
    public String connect_check_url = "https://www.google.com";
    public int kill_switch_check_times = 10;
    public boolean has_dangbei_tv;      //是否支持当贝市场
    public int aliyun_log_interval;
    public int ad_max_click = 5;        //广告点击次数
    public boolean is_gts_go = true;
    public boolean is_ss_udp_relay = true;

    public String share_content;        // 分享
    public String share_url;
    public String ads_free_before;
    public boolean ads_free;

    public String upgrade_package_name;
    public boolean is_enable_aliyun_log;
    public boolean is_app_wall_enabled;
    /**
     * The banner interval defaults to 60 and the result-page interval to 10; the code states no
     * unit for either.
     */
    public int banner_limit_time = 60;          //banneri插屏广告播放间隔
    public int result_limit_time = 10;          //结果页插屏广告播放间隔
    public boolean is_launch_show_ad = true;    //冷启动时是否有广告
    public String enable_buy_goods;

    public String pc_push_msg;
    public String pc_push_url;
    public String android_push_msg;
    public String android_push_url;

    public int tv_build_version;
    public String tv_force_version;
    public String tv_download_link;
    public String tv_google_download_link;
    public String tv_qq_group_qr_code;
    public boolean is_launcher = true;          //判断是否是桌面启动
    public boolean isShowRewardTips = false;

    //Admob
    public String admob_native_ads;
    public String admob_app_id;
    public String admob_interstitial_ads;
    public int reward_ad_load_time;             //AD广告加载配置
    public String login_notice;                 //首页提示语气泡

    //boost
    public boolean enable_boost_service;

    //左右广告位配置
    public boolean right_button_display; //右侧广告位显示
    public String right_button_image;    //右侧广告位图标
    public String right_button_link;     //右侧广告位点击链接
    public String right_button_text;     //右侧广告位图标下文本
    public boolean left_button_display;  //左侧广告位显示
    public String left_button_image;     //左侧广告位图标
    public String left_button_link;      //左侧广告位点击链接
    public String left_button_text;      //左侧广告位图标下文本

    //http测试超时时间
    public int http_check_timeout = 8000;
    public int tcp_check_timeout = 3000;
    public boolean enable_subscription; //是否使用订阅模式
    /**
     * From here to the end, each field carries ConfigField. The defaults are: both experiments
     * set, request_multi_count 10, manual trojan host resolution and DNS through the proxy on, the
     * free session not kept, and the free reward used.
     */
    @ConfigField
    public boolean experiment_clash_for_single = false;
    @ConfigField
    public boolean experiment_always_conn_multi = true;
    @ConfigField
    public int request_multi_count = 10;
    @ConfigField
    public boolean trojan_manually_doh = true;  //trojan手动解析host
    @ConfigField
    public boolean clash_dns_via_proxy = true;  //创建dns请求时通过代理不直接发送
    @ConfigField
    public boolean keep_free_session = false;
    @ConfigField
    public boolean use_free_reward=true;
}
