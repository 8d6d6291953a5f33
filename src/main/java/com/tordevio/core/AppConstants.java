/*
 * Fixed build settings for a release build with debug off, version 1 ("1.0"), an empty flavor, and
 * the application id.
 */
package com.tordevio.core;

public final class AppConstants {
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "1.0";
    public static final int VERSION_CODE = 1;

    @Deprecated
    public static final String APPLICATION_ID_LEGACY = "com.tordevio.core";
    
    /**
     * Always "com.tordevio.core"
     */
    public static final String APPLICATION_ID = "com.tordevio.core";
    public static final String BUILD_TYPE = "release";
    /**
     * FobApp.flavor starts from this empty value until onCreate replaces it with getFlavor().
     */
    public static final String FLAVOR = "";
}
