package com.melnovio.common.report;

/**
 * The installed package list report builder that ReportManager hands out; nothing fills it yet.
 */
public class PackageListReport extends ReportBuilder {
}
