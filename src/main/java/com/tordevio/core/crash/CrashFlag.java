/*
 * Persists a global preference flag recording that the app last ended in a crash, false by
 * default.
 */
package com.tordevio.core.crash;

import com.tordevio.core.util.PrefsUtils;

public class CrashFlag {

    private static final String LAST_CRASH_KEY = "crashproxy_last_crash";

    public static boolean wasLastCrash() {
        return (boolean) PrefsUtils.getGlobalValue(LAST_CRASH_KEY, false);
    }

    public static void setLastCrash(boolean lastCrash) {
        PrefsUtils.putGlobalValue(LAST_CRASH_KEY, lastCrash);
    }
}
