package com.tordevio.core.util;

/**
 * Cleans text before it is shown in a toast.
 */
public class TextSanitizer {

    /** Null becomes ""; surrounding blanks are dropped. */
    public static String sanitize(String text) {
        return text == null ? "" : text.trim();
    }
}
