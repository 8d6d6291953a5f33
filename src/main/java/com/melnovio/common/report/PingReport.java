package com.melnovio.common.report;

/**
 * The ping report builder that ReportManager hands out; nothing fills it yet.
 */
public class PingReport extends ReportBuilder {
}
