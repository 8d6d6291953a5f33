package com.calvofen.colorvpn;

public final class BuildConfig {
    public static final boolean DEBUG            = false;
    public static final String  APPLICATION_ID   = "com.calvofen.colorvpn";
    public static final String  BUILD_TYPE       = "release";
    public static final int     VERSION_CODE     = 513;
    public static final String  VERSION_NAME     = "2.9.7";
    public static final String  CHANNEL          = "google";
}
