package com.melnovio.common.api;

/**
 * Fixed values sent with requests and reports.
 */
public class ApiParams {
    public static final String DEVICE = "android";
    public static String device = DEVICE;
    public static String org = "default";
    public static String logPrefix = "log";
}
