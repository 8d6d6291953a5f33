/*
 * Each answer is computed fresh on every call from static Build fields, from system settings read
 * through the FobApp application context, or from file checks, so nothing is cached. getAndroidId
 * and isAdbEnabled need that context to be available.
 */
package com.tordevio.core.util;

import android.os.Build;
import android.provider.Settings;

import com.tordevio.core.FobApp;

import java.io.File;

/**
 * Device facts the connect reports carry: Android id, root, adb and emulator.
 */
public class DeviceCheck {
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sd/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/su/bin/su"};

    public static String getAndroidId() {
        return Settings.Secure.getString(FobApp.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** A test-keys build or an su binary on the usual paths. */
    public static boolean isRooted() {
        // Build.TAGS can be null, so it is checked before contains is called.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        // Stops at the first listed path that exists; if none exists, the method falls through to
        // false.
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAdbEnabled() {
        // A missing setting reads as the default 0, which gives false.
        return Settings.Global.getInt(FobApp.getAppContext().getContentResolver(), Settings.Global.ADB_ENABLED, 0) > 0;
    }

    public static boolean isEmulator() {
        // Any single match among the fingerprint, model, hardware and product strings gives true;
        // startsWith tests only the prefix, contains matches anywhere.
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu")
                || Build.PRODUCT.startsWith("sdk") || Build.PRODUCT.contains("emulator");
    }
}
