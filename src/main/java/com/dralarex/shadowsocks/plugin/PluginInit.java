/*
 * Loads the native gojni library through System.loadLibrary.
 */
package com.dralarex.shadowsocks.plugin;

public class PluginInit {

    public static void init() {
        System.loadLibrary("gojni");
    }

}
