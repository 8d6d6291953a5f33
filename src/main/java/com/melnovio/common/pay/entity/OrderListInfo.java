/*
 * Response with one list of orders and the total page count.
 */
package com.melnovio.common.pay.entity;

import com.melnovio.common.api.base.BaseResponse;

import java.util.List;

public class OrderListInfo extends BaseResponse {

    public int total_pages;
    public List<OrderInfo> orders;

}
