/*
 * Response holding a list of goods, plus three service type strings.
 */
package com.melnovio.common.pay.entity;

import com.melnovio.common.api.base.BaseResponse;

import java.util.List;

public class GoodListInfo extends BaseResponse {

    public List<GoodsInfo> goods;

    /**
     * Interface fields are implicitly public static final, so these are plain constants.
     */
    public interface ServiceType {
        public static final String SUBSCRIPTION = "subscription";
        //赞助
        public static final String SPONSOR = "sponsor";
        public static final String BOOST_SERVICE = "boost_service";
    }
}
