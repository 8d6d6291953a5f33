/*
 * Response carrying one LinkInfo of account and payment link strings, null until set.
 */
package com.melnovio.common.pay.entity;

import com.melnovio.common.api.base.BaseResponse;

public class OfficalPaymentInfo extends BaseResponse {
    private LinkInfo links;


    public LinkInfo getLinks() {
        return links;
    }

    public void setLinks(LinkInfo links) {
        this.links = links;
    }
}
