/*
 * Wraps PrefsUtils global values so that writes never throw and reads fall back to a default.
 * Every write goes through putValue, which rejects null and drops any storage error. putString
 * stores text Base64-encoded and getString decodes it, so the two must be used as a pair for a
 * given key.
 */
package com.melnovio.common.utils;

import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tordevio.core.util.PrefsUtils;

import java.nio.charset.StandardCharsets;

public class SafePreferences {

    private static class UnexpectedNullException extends IllegalArgumentException {
        public UnexpectedNullException(String message) {
            super(message);
        }
    }

    /**
     * A null value is logged with its stack trace and not stored. Any other exception from
     * PrefsUtils is dropped without a log.
     */
    private static void putValue(String key, Object value) {
        try {
            checkNotNull(value);
            PrefsUtils.putGlobalValue(key, value);
        } catch (UnexpectedNullException e) {
            e.printStackTrace();
        } catch (Exception ignored) {
        }
    }

    private static void checkNotNull(Object value){
        if (value == null){
            throw new UnexpectedNullException("value cannot be null");
        }
    }

    /**
     * A null default is logged and returned as is, and any failure during the read also yields
     * defaultValue. The cast to T is unchecked.
     */
    public static <T> T getObject(String key, T defaultValue) {
        try {
            checkNotNull(defaultValue);
            return (T) PrefsUtils.getGlobalValue(key, defaultValue);
        }catch (UnexpectedNullException e){
            e.printStackTrace();
            return defaultValue;
        }catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    public static void putString(String key, String value) {
        if (TextUtils.isEmpty(value)){
            putValue(key, "");
        }else {
            // Base64.DEFAULT wraps long lines and adds a trailing newline, so hi is stored as aGk=
            // followed by a newline. Base64.decode accepts that form.
            byte[] b = Base64.encode(value.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
            putValue(key, new String(b, StandardCharsets.UTF_8));
        }
    }

    @Nullable
    public static String getString(String key) {
        String value = getObject(key, "");
        // A missing key and a stored empty string both come back as null, so putString with an
        // empty value reads back as null.
        if (TextUtils.isEmpty(value)){
            return null;
        }
        try {
            byte[] temp = Base64.decode(value.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
            return new String(temp, StandardCharsets.UTF_8);
        } catch (Throwable t){
            return null;
        }
    }

    /**
     * Stores the raw text, not Base64, so read it back with getObject(key, "") rather than
     * getString.
     */
    public static void putStringOrEmpty(@NonNull String key, @Nullable String value) {
        putValue(key, value != null ? value: "");
    }

    public static void putObject(String key, Object value) {
        putValue(key, value);
    }

    public static void putLong(@NonNull String key, long value) {
        putValue(key, value);
    }

    public static void putInt(@NonNull String key, int value) {
        putValue(key, value);
    }

    public static void putBoolean(@NonNull String key, boolean value) {
        putValue(key, value);
    }

    public static void putDouble(@NonNull String key, double value) {
        putValue(key, value);
    }
}
