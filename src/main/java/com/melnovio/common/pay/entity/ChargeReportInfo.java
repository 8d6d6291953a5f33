/*
 * Response with a user id and an expiry time kept as text.
 */
package com.melnovio.common.pay.entity;

import com.melnovio.common.api.base.BaseResponse;

public class ChargeReportInfo extends BaseResponse {

    public int user_id;
    public String expire_at;
}
