package me.drakeet.support.toast;

public final class BuildConfig {

  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "me.drakeet.support.toast";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "";

  public static final int VERSION_CODE = 5;

  public static final String VERSION = "1.1.0";
}
