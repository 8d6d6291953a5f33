/*
 * Holds the reply to a login as a BaseResponse: account fields, trial state, expiry and creation
 * times in epoch seconds, and a nested TokenInfo carrying the access token. Its one piece of
 * logic, isOverHalfHour, uses those two times to tell whether the current trial day is less than
 * half an hour old.
 */
package com.melnovio.common.user.entity;

import com.melnovio.common.api.base.BaseResponse;

import model.ReportEntity;

public class LoginInfo extends BaseResponse {
    public String user_id;
    public String nick;
    public boolean ads_free;
    public String ads_free_before;
    public String email;
    public boolean email_verified;
    public boolean password_setup;
    public TokenInfo token;
    public boolean is_trial;
    public long expire_at_time;
    private long created_at_time;

    public boolean isOverHalfHour() {
        double trialDay = (double) (expire_at_time - System.currentTimeMillis() / 1000) / 60.0 / 60.0;
        // d is the number of whole days elapsed: total days rounded, minus days left. For example,
        // a one-day trial (created 0, expire 86400) checked at 600 s has 23.83 hours left, so d =
        // (int)(1 - 0.993) = 0.
        int d = (int) (Math.round((expire_at_time - created_at_time) / 60L / 60L / 24.0) - trialDay / 24.0);
        if (d >= 1) {
            return false;
        }
        // 24 minus the remaining hours mod 24 gives the hours elapsed in the current day. At 600 s
        // this is 24 - 23.83 = 0.17, which is below 0.5, so the result is true; at 3600 s it is
        // 1.0, so the result is false.
        trialDay = 24 - trialDay % 24;
        return trialDay < 0.5;
    }

    @Override
    public String toString() {
        return "LoginInfo{" +
                "user_id='" + user_id + '\'' +
                ", nick='" + nick + '\'' +
                ", ads_free=" + ads_free +
                ", ads_free_before='" + ads_free_before + '\'' +
                ", email='" + email + '\'' +
                ", email_verified=" + email_verified +
                ", password_setup=" + password_setup +
                ", token=" + token +
                ", is_trial=" + is_trial +
                ", expire_at_time=" + expire_at_time +
                ", created_at_time=" + created_at_time +
                '}';
    }

    public static class TokenInfo implements ReportEntity {
        public String token_type;
        public String access_token;
        public Long exp;

        @Override
        public String toString() {
            return "TokenInfo{" +
                    "token_type='" + token_type + '\'' +
                    ", access_token='" + access_token + '\'' +
                    ", exp=" + exp +
                    '}';
        }
    }

}
