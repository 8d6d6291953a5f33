/*
 * Holds the account state returned for a user as a BaseResponse with public fields: trial and
 * subscription flags, expiry times, contact details, and ad and video counters. Its helpers
 * normalise the expiry time to milliseconds and turn the private connect_mode string into a yes/no
 * check for each connection mode.
 */
package com.melnovio.common.user.entity;

import com.melnovio.common.api.base.BaseResponse;

public class UserInfo extends BaseResponse {
    public boolean free_trial;
    public boolean today_video_exchanged;
    public long today_video_seconds;
    public String expire_at;
    public long expire_at_time;
    public boolean expired;
    public String nick;
    public String ads_free_before;
    public boolean ads_free;
    public String email;
    public String cc;
    public String phone;
    public boolean email_verified;
    public boolean password_setup;
    public boolean is_pro_user;
    public int user_id;
    public int transocks_id;
    public boolean purchased;
    public boolean subscribed;
    public int ads_remaining_days;
    public int remaining_seconds;
    public @Deprecated
    long ads_expire_at_time;
    public long created_at_time;
    public String invitation_code;
    public boolean invited;
    public boolean is_video_ads_max;
    public boolean is_device_login;

    /**
     * Defaults to ssw, so isUseWs is true until a different mode is set. An unrecognised mode
     * makes every isUse check return false.
     */
    private String connect_mode = "ssw";

    /**
     * Treats a 10-digit value as epoch seconds and scales it, so 1700000000 becomes 1700000000000.
     * A value of any other length, such as a 13-digit millisecond value or 0, is returned
     * unchanged.
     */
    public long getExpireAtTimeOfMillis() {
        if (String.valueOf(expire_at_time).length() == 10) {
            return expire_at_time * 1000;
        }
        return expire_at_time;
    }

    public boolean isUseGts() {
        return "gts-all".equalsIgnoreCase(connect_mode);
    }

    public boolean isUseSs() {
        return "ss-all".equalsIgnoreCase(connect_mode);
    }

    public boolean isUseMpx() {
        return "ssw-mpx".equalsIgnoreCase(connect_mode);
    }

    /**
     * True for both ssw and ssw-mpx, so an ssw-mpx mode makes isUseMpx and isUseWs true at the
     * same time. Every mode check ignores case.
     */
    public boolean isUseWs() {
        return "ssw".equalsIgnoreCase(connect_mode) || "ssw-mpx".equalsIgnoreCase(connect_mode);
    }

    /**
     * Always returns 0, whatever the fields hold.
     */
    public @Deprecated
    long getAdsRewardedMilliseconds() {
        return 0;
    }

    /**
     * Leaves out today_video_exchanged, today_video_seconds, is_video_ads_max and
     * ads_expire_at_time, and labels connect_mode as connect_modes.
     */
    @Override
    public String toString() {
        return "UserInfo{" +
                "expire_at='" + expire_at + '\'' +
                ", expire_at_time=" + expire_at_time +
                ", expired=" + expired +
                ", nick='" + nick + '\'' +
                ", ads_free_before='" + ads_free_before + '\'' +
                ", ads_free=" + ads_free +
                ", email='" + email + '\'' +
                ", cc='" + cc + '\'' +
                ", phone='" + phone + '\'' +
                ", email_verified=" + email_verified +
                ", password_setup=" + password_setup +
                ", is_pro_user=" + is_pro_user +
                ", user_id=" + user_id +
                ", transocks_id=" + transocks_id +
                ", purchased=" + purchased +
                ", subscribed=" + subscribed +
                ", free_trial=" + free_trial +
                ", ads_remaining_days=" + ads_remaining_days +
                ", remaining_seconds=" + remaining_seconds +
                ", created_at_time=" + created_at_time +
                ", invitation_code='" + invitation_code + '\'' +
                ", invited=" + invited +
                ", is_device_login=" + is_device_login +
                ", connect_modes='" + connect_mode + '\'' +
                '}';
    }
}
