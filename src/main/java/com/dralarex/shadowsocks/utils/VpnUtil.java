/*
 * Kills running processes of this app by name: it walks the process list from the activity manager
 * and kills each one whose name matches, using its pid.
 */
package com.dralarex.shadowsocks.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.List;

public class VpnUtil {
    /** Kills this app's process of the given name (e.g. "pkg:background") if it is running. */
    public static void killProcess(Context context, String processName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        // If there is no activity manager or no process list, there is nothing to kill, so the
        // method returns.
        if (processes == null) {
            return;
        }
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            // Every match is killed, not just the first; processName must not be null, because
            // equals is called on it.
            if (processName.equals(info.processName)) {
                Process.killProcess(info.pid);
            }
        }
    }
}
