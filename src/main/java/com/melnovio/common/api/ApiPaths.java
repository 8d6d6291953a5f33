/*
 * Gathers the relative endpoint paths used by the networking layer as string constants. Because
 * they sit on an interface, every field is implicitly public, static and final. Some paths are
 * format templates: lineDisconnect and lineConnect each take one %d for a numeric line id, and
 * appNotificationById takes a %d and then a %s, so callers must fill them with String.format
 * before use. loginPath and logoutPath have no leading slash, unlike the other paths.
 */
package com.melnovio.common.api;

public interface ApiPaths {

    /** 登录接口路径。 */
    String loginPath = "login";

    /** 登出接口路径。 */
    String logoutPath = "logout";

    String userEmail = "/user/email";

    String userSetup = "/user/setup";

    /** 修改密码接口路径。 */
    String userChangePassword = "/user/change-password";

    String logConnectionInfo = "/log/connection-info";

    String lineCategoryCountryRegionV2 = "/line/category_country_region_v2";

    String lineCategoryCountryRegion = "/line/category_country_region";

    String lineConnectRegion = "/line/connectregion";

    String regionLines = "/region-lines";

    String lineRegion = "/line/region";
    String lineByCategory = "/line/bycategory";

    /** 静态配置接口路径。 */
    String appStaticData = "/app/static-data";

    /** 规则接口路径。 */
    String appRules = "/app/rules";

    /** 应用更新接口路径。 */
    String appUpdateInfo = "/app/update-info";

    String lineConnectMultiple = "/line/connectmultiple";

    /** 免费线路连接接口路径。 */
    String lineConnectFree = "/line/connectfree";

    String lineConnectSmartUn = "/line/connectsmartun";

    /** 断开连接接口路径。 */
    String lineDisconnect = "/line/disconnect/%d";

    /** 连接指定线路接口路径。 */
    String lineConnect = "/line/connect/%d";

    /** 商品列表接口路径。 */
    String goods = "/goods";

    /** 订单接口路径。 */
    String orders = "/orders";

    /** 通知接口路径。 */
    String appNotifications = "/app/notifications";

    /** 邀请接口路径。 */
    String appInvitation = "/app/invitation";

    /** 用户杂项信息接口路径。 */
    String userMiscInfo = "/user/misc-info";

    /** 上传文件接口路径。 */
    String uploadsFile = "/uploads/file";

    /** 链接接口路径。 */
    String appLinks = "/app/links";

    /** 反馈接口路径。 */
    String appFeedbacks = "/app/feedbacks";

    /** 广告接口路径。 */
    String appAds = "/app/ads";

    /** 广告上报接口路径。 */
    String appAdsReport = "/app/ads/report";

    /**
     * The placeholders are filled in order: a number for %d, then a string for %s. For example,
     * String.format(appNotificationById, 7, "x") gives /app/notifications/7/x.
     */
    String appNotificationById = "/app/notifications/%d/%s";

    /** 忘记密码接口路径。 */
    String userForgetPassword = "/user/forget-password";

    /** Google 奖励接口路径。 */
    String googleReward = "/google/reward";

    /** Google 每日奖励接口路径。 */
    String googleRewardDaily = "/google/reward-daily";

    String ticket = "/ticket";

    /** 工单列表接口路径。 */
    String ticketList = "/ticket/list";

    /**
     * With the trailing slash, an id can be appended directly: ticketSlash + 12 gives /ticket/12.
     */
    String ticketSlash = "/ticket/";

    /** 标记工单已读接口路径。 */
    String ticketRead = "/ticket/read";

    /** 兑换接口路径。 */
    String chargesRedeem = "/charges/redeem";

    /** 充值接口路径。 */
    String chargesPlay = "/charges/play";

    /** 注册接口路径。 */
    String userRegister = "/app/user/register";

    /** Kochava 设备上报接口路径。 */
    String kochavaDevice = "/app/kochava/device";

    String ipPath = "/ip";

    /** 日志接口路径。 */
    String logPath = "/log";

    /** 日志文件上传接口路径。 */
    String logFile = "/log/file";
}
