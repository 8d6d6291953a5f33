/*
 * Holds a single mailing flag as the body of a BaseResponse, with no logic.
 */
package com.melnovio.common.user.entity;

import com.melnovio.common.api.base.BaseResponse;

public class VerifyEmailInfo extends BaseResponse {
    public boolean mailing;
}
