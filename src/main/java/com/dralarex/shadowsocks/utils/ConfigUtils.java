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
}
