package com.melnovio.common.api.host;

/**
 * Records why a host test ran; each constant's comment names its trigger.
 */
public enum TestReason {
    //启动或者恢复网络
    Startup,
    //后台切入前台
    BackApp,
    //手动连接
    Connect,
    //检测失败或者连接失败
    Failure,
    //手动检测点击
    Manually
}
