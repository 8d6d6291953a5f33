/*
 * Response for a multi-server connect. Gson fills configs from the "configs" key, with one
 * ConnectInfo.Config per server. hosts is marked with @Expose false in both directions.
 */
package com.melnovio.common.connect.entity;

import androidx.annotation.Keep;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.melnovio.common.api.base.BaseResponse;
import com.melnovio.common.connect.ConnectResponse;

import java.util.List;
import java.util.Map;

/**
 * 多服务器连接时返回的信息。
 */
@Keep
public class MultiConnectInfo extends BaseResponse implements ConnectResponse {

    @SerializedName("configs")
    public List<ConnectInfo.Config> configs;

    /**
     * 不参与gson序列化和反序列化
     */
    @Expose(deserialize = false, serialize = false)
    public Map<String, List<String>> hosts;
}
