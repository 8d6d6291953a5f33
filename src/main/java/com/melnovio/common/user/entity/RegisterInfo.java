/*
 * Holds a username and a password as public fields of a BaseResponse, with no logic.
 */
package com.melnovio.common.user.entity;

import com.melnovio.common.api.base.BaseResponse;

public class RegisterInfo extends BaseResponse {
    public String username;
    public String password;
}
