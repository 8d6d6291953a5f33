/*
 * Carries one page of tickets as a BaseResponse: a list of TicketInfo items and a Pagination
 * object for the page, both null until set.
 */
package com.melnovio.common.ticket.entity;

import com.melnovio.common.api.base.BaseResponse;

import java.util.List;

public class TicketList extends BaseResponse {

    private List<TicketInfo> list;

    public List<TicketInfo> getList() {
        return list;
    }

    public Pagination getPagination() {
        return pagination;
    }

    private Pagination pagination;

    public void setList(List<TicketInfo> list) {
        this.list = list;
    }

    public void setPagination(Pagination pagination) {
        this.pagination = pagination;
    }

}
