/*
 * Wraps a single TicketInfo as the data payload of a BaseResponse, the typed body of a one-ticket
 * reply.
 */
package com.melnovio.common.ticket.entity;

import com.melnovio.common.api.base.BaseResponse;

public class TicketDetail extends BaseResponse {

    private TicketInfo data;

    public TicketInfo getData() {
        return data;
    }

    public void setData(TicketInfo data) {
        this.data = data;
    }
}
