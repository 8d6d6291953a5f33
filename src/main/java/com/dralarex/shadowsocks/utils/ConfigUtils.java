package com.dralarex.shadowsocks.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;

/**
 * Config files for the helper processes.
 */
public class ConfigUtils {
    /** ss-local / ss-tunnel JSON: server, server port, local port, password, method, timeout (s). */
    public static final String SHADOWSOCKS = "{\"server\": \"%s\", \"server_port\": %d, \"local_port\": %d, \"password\": \"%s\", \"method\":\"%s\", \"timeout\": %d}";

    /** A writer over the file, replacing what it held; the parent folder is made when missing. */
    public static PrintWriter printToFile(File file) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try {
            return new PrintWriter(file);
        } catch (FileNotFoundException e) {
            throw new IllegalStateException("cannot write " + file, e);
        }
    }

    /** A value escaped for a JSON string: quote, backslash and control characters. */
    public static String jsonEscape(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
