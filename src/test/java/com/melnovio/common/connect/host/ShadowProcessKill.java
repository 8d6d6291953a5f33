package com.melnovio.common.connect.host;

import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

/** Process.killProcess of one of the app's service processes ends the services there (see ShadowServiceHost). */
@Implements(Process.class)
public class ShadowProcessKill extends ShadowProcess {
    @Implementation
    protected static void killProcess(int pid) {
        ShadowProcess.killProcess(pid);
        ShadowServiceHost.killed(pid);
    }
}
