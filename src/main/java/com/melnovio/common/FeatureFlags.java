package com.melnovio.common;

import app.config.BuildConfig;

/**
 * Build-wide switches.
 */
public class FeatureFlags {

    /** True in a release build: real ad units, reports and uploads sent, the release org name. */
    public static boolean isVpnEnabled() {
        return !BuildConfig.DEBUG;
    }
}
