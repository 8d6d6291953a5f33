package com.melnovio.common.line;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;

import org.greenrobot.eventbus.EventBus;

import server.StandInServer;

/** Shared steps of the line tests: the stand-in server, waiting on the main looper, a restart. */
final class LineTests {
    private LineTests() {
    }

    static void startServer() throws Exception {
        StandInServer.start();
    }

    /**
     * Lets the app finish the work its start queued on the main looper. Robolectric empties the
     * main looper between tests; an EventBus main-thread delivery that was queued then leaves the
     * bus's poster marked active, so it never queues another: that mark is cleared first.
     */
    static void settle() throws Exception {
        Field posterField = EventBus.class.getDeclaredField("mainThreadPoster");
        posterField.setAccessible(true);
        Object poster = posterField.get(EventBus.getDefault());
        Field active = poster.getClass().getDeclaredField("handlerActive");
        active.setAccessible(true);
        synchronized (poster) {
            active.setBoolean(poster, false);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Drops the LineManager singleton, as a new process would start without it. */
    static void forgetLineManager() throws Exception {
        Field instance = LineManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
