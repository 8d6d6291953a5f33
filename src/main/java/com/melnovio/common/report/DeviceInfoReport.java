package com.melnovio.common.report;

/**
 * The device info report builder that ReportManager hands out; nothing fills it yet.
 */
public class DeviceInfoReport extends ReportBuilder {
}
