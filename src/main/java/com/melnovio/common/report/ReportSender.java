/*
 * Declares the single send operation of the objects that the report builders' build methods
 * return.
 */
package com.melnovio.common.report;

public interface ReportSender {
    public void send();
}
