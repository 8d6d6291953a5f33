package com.melnovio.clash;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.melnovio.clash";
  public static final String BUILD_TYPE = "release";
}
