package com.melnovio.common.connect;

/**
 * 连接返回的公共接口：
 * 1、单个服务器连接，返回的是ConnectInfo对象。
 * 2、多个服务器连接时，返回的是MultiConnectInfo对象。
 */
public interface ConnectResponse {


}
