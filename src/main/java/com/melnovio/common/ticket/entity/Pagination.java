package com.melnovio.common.ticket.entity;

/**
 * Paging part of a ticket list answer.
 */
public class Pagination {
    public int page;
    public int page_size;
    public int total;
}
