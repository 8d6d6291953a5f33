package com.melnovio.common.app.entity;

import com.melnovio.common.api.base.BaseResponse;

/**
 * Answer of /ip: the caller's address as the server sees it.
 */
public class IpInfo extends BaseResponse {
    private String ip;
    private String country_code;

    public String getIp() {
        return ip;
    }

    public String getCountry_code() {
        return country_code;
    }
}
