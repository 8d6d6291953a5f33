/*
 * Fixed build metadata: version code and name, the release build type with debug off, an empty
 * flavor, and the application id, which a deprecated packageName repeats.
 */
package app.buildinfo;

public final class AppConstants {
  public static final int versionCode = 1;
  public static final boolean debug = false;
  public static final String versionName = "1.2.2";
  @Deprecated
  public static final String packageName = "com.tordevio.billingclient";

  public static final String applicationId = "com.tordevio.billingclient";
  public static final String buildType = "release";
  public static final String flavor = "";
}
