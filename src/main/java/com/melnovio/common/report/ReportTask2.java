/*
 * Declares a single no-argument send operation, the same shape as ReportSender but a separate
 * type.
 */
package com.melnovio.common.report;

public interface ReportTask2 {
    public void send();
}
