/*
 * Wraps a TicketUploadFile as the data payload of a BaseResponse, giving the reply to a picture
 * upload a typed body.
 */
package com.melnovio.common.ticket.entity;

import com.melnovio.common.api.base.BaseResponse;

public class RspPicFile extends BaseResponse {

    private TicketUploadFile data;

    public TicketUploadFile getData() {
        return data;
    }

    public void setData(TicketUploadFile data) {
        this.data = data;
    }
}
