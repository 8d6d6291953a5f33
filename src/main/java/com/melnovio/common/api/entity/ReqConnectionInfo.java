/*
 * Records one connection attempt for reporting: DNS, HTTP and total durations, ICMP delay and
 * loss, bandwidth, the IPs and protocol used, and which checks succeeded.
 */
package com.melnovio.common.api.entity;

import model.ReportEntity;

public class ReqConnectionInfo implements ReportEntity {

    /**
     * This starts at -1 rather than 0, so an unmeasured DNS step stays distinct from one that took
     * no time.
     */
    public long dns_duration = -1;      //dns用时
    public long http_duration;          //http请求url用时
    public long total_duration;         //创建连接回到完成总用时
    public int icmp_delay;              //icmp请求延迟
    public float icmp_loss;             //icmp丢包率
    public long bandwidth;              //最大传输速率
    public String server_ip;            //建立连接的ip
    public String user_ip;
    public String proto;                //当前用的协议
    public boolean dns_success;
    public boolean http_success;
    public int server_id;
}
