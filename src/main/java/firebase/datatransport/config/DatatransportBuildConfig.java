/*
 * Compile-time build constants: release build type, a version name, debug disabled, and a library
 * package name.
 */
package firebase.datatransport.config;

public final class DatatransportBuildConfig {
  public static final String BUILD_TYPE = "release";

  public static final String VERSION_NAME = "18.1.7";
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.google.firebase.datatransport";
}
