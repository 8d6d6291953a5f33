/*
 * Compile-time build constants: a release build type, version name, debug flag off, and a library
 * package name.
 */
package cct.config;

public final class CctBuildConfig {
  public static final String BUILD_TYPE = "release";

  public static final String VERSION_NAME = "3.1.8";
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.google.android.datatransport.backend.cct";
}
