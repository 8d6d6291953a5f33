/*
 * Adapts the EventBus Logger to android.util.Log: each call maps a java.util.logging Level to an
 * Android priority and prints under one fixed tag, skipping Level.OFF. A static probe records once
 * whether the Log class can be loaded.
 */
package app.logging;

import android.util.Log;

import java.util.logging.Level;

import org.greenrobot.eventbus.Logger;

public class AndroidLogger implements Logger {
    private final String tag;
    private static final boolean ANDROID_LOG_AVAILABLE;
    static {
        boolean available;
        try {
            Class.forName("android.util.Log");  // Check if Log is available
            available = true;
        } catch (ClassNotFoundException e) {
            available = false;
        }
        ANDROID_LOG_AVAILABLE = available;
    }
    public AndroidLogger(String tag) {
        this.tag = tag;
    }

    @Override
    public void log(Level level, String msg, Throwable th) {
        // OFF has the highest intValue, so without this check it would be printed as ERROR.
        if (level != Level.OFF) {
            // The stack trace follows a newline, so the message stays on its own first line.
            Log.println(toAndroidPriority(level), tag,
                    msg + "\n" + Log.getStackTraceString(th));
        }
    }

    @Override
    public void log(Level level, String msg) {
        if (level != Level.OFF) {
            Log.println(toAndroidPriority(level), tag, msg);
        }
    }

    public static boolean isAndroidLogAvailable() {
        return ANDROID_LOG_AVAILABLE;
    }
    /**
     * Thresholds on intValue: FINEST and FINER (below 500) give VERBOSE, FINE and CONFIG (500 to
     * 799) give DEBUG, INFO (800) gives INFO, WARNING (900) gives WARN, SEVERE (1000) and above
     * give ERROR.
     */
    private int toAndroidPriority(final Level level) {
        int val = level.intValue();
        if (val < 800) {
            return val < 500 ? Log.VERBOSE : Log.DEBUG;
        }
        if (val < 900) {
            return Log.INFO;
        }
        if (val < 1000) {
            return Log.WARN;
        }
        return Log.ERROR;
    }
}
