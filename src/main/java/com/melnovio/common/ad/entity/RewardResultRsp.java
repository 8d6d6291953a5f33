/*
 * Response whose data field carries the reward result; data stays null unless assigned.
 */
package com.melnovio.common.ad.entity;

import com.melnovio.common.api.base.BaseResponse;

public class RewardResultRsp extends BaseResponse {

    public RewardInfo data;
}
