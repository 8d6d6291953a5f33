package com.melnovio.common.report;

/**
 * The host racing report builder that ReportManager hands out; nothing fills it yet.
 */
public class HostRacingReport extends ReportBuilder {
}
