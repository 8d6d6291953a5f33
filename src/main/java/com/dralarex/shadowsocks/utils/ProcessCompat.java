package com.dralarex.shadowsocks.utils;

/**
 * Stops a helper process; a null process is ignored.
 */
public class ProcessCompat {
    public static void destroy(Process process) {
        if (process == null) {
            return;
        }
        try {
            process.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
