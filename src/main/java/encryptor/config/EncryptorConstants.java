/*
 * Compile-time build settings for a release, non-debug build; as static final constants, they are
 * inlined into the code that reads them.
 */
package encryptor.config;

public final class EncryptorConstants {
    public static final int API_LEVEL = 1;
    public static final String ASAN_MODE = "noasan";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String ENCRYPTOR_PACKAGE = "com.bytedance.frameworks.encryptor";
    public static final String VERSION = "1.0";
}
