package com.melnovio.common.line;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calvofen.colorvpn.AppLauncher;

import java.lang.reflect.Field;
import java.time.Duration;

import server.StandInServer;

/** Shared steps of the line tests: the stand-in server, waiting on the main looper, a restart. */
final class LineTests {
    private LineTests() {
    }

    static void startServer() throws Exception {
        StandInServer.start();
    }

    /**
     * Lets the app finish the work its start queued on the main looper (the EventBus poster's mark
     * cleared first: AppLauncher.clearEventBusPoster).
     */
    static void settle() throws Exception {
        AppLauncher.clearEventBusPoster();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Drops the LineManager singleton, as a new process would start without it. */
    static void forgetLineManager() throws Exception {
        Field instance = LineManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
