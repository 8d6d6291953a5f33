/*
 * Holds one helper that closes and swallows failures, so cleanup code needs no try block of its
 * own.
 */
package com.tordevio.core.util;

import java.io.Closeable;

public class IoUtils {

    /** Closes, ignoring null and any failure. */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }
}
