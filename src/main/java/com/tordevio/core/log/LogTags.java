/*
 * Joins tags into bracketed text, e.g. ("net", 3) gives "[net][3]"; null or empty gives
 * "EmptyTags".
 */
package com.tordevio.core.log;

public class LogTags {
    public final Object[] tags;

    public LogTags(Object... tags) {
        this.tags = tags;
    }

    @Override
    public String toString() {
        if (this.tags == null || this.tags.length == 0) {
            return "EmptyTags";
        }

        StringBuilder builder = new StringBuilder();

        for (Object tag : this.tags) {
            builder.append('[');
            // A null tag appears as "[null]".
            builder.append(tag);
            builder.append(']');
        }

        return builder.toString();
    }
}
