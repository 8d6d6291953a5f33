package com.tordevio.core.log;

import android.util.Log;

/**
 * Log front end. Every message goes to logcat; once LogHelper.init has enabled it, also to the
 * xlog files through XlogManager.
 * Forms: (msg), (throwable), (tag, msg), (tag, format, args...), (owner object, msg),
 * (tag, throwable), (throwable, msg).
 */
public class LogUtils {
    private static final String TAG = "LogUtils";
    private static volatile boolean logEnable;

    public static void setLogEnable(boolean enable) {
        logEnable = enable;
    }

    public static void v(Object first, Object... args) {
        log(Log.VERBOSE, XlogManager.activeDir, first, args);
    }

    public static void d(Object first, Object... args) {
        log(Log.DEBUG, XlogManager.activeDir, first, args);
    }

    public static void i(Object first, Object... args) {
        log(Log.INFO, XlogManager.activeDir, first, args);
    }

    public static void w(Object first, Object... args) {
        log(Log.WARN, XlogManager.activeDir, first, args);
    }

    public static void e(Object first, Object... args) {
        log(Log.ERROR, XlogManager.activeDir, first, args);
    }

    /** Logs msg under tag; toFile false keeps it out of the log files. */
    public static void iFormat(String tag, String msg, boolean toFile) {
        write(Log.INFO, tag, msg, toFile ? XlogManager.activeDir : null);
    }

    public static void dFormat(String tag, String msg, boolean toFile) {
        write(Log.DEBUG, tag, msg, toFile ? XlogManager.activeDir : null);
    }

    /** Written to its own file, so the crash stands apart from the normal log. */
    public static void uncaughtException(Throwable throwable) {
        write(Log.ERROR, TAG, Log.getStackTraceString(throwable), XlogManager.uncaughtDirName);
    }

    private static void log(int priority, String file, Object first, Object... args) {
        String tag = TAG;
        Object[] rest = args;
        if (args != null && args.length > 0 && !(first instanceof Throwable)) {
            tag = first instanceof String ? (String) first : first == null ? TAG : first.getClass().getSimpleName();
            first = args[0];
            rest = new Object[args.length - 1];
            System.arraycopy(args, 1, rest, 0, rest.length);
        }
        StringBuilder msg = new StringBuilder();
        if (first instanceof String && rest != null && rest.length > 0) {
            try {
                msg.append(String.format((String) first, rest));
            } catch (RuntimeException e) {
                append(msg, first, rest);
            }
        } else {
            append(msg, first, rest);
        }
        write(priority, tag, msg.toString(), file);
    }

    private static void append(StringBuilder msg, Object first, Object[] rest) {
        msg.append(first instanceof Throwable ? Log.getStackTraceString((Throwable) first) : String.valueOf(first));
        if (rest != null) {
            for (Object o : rest) {
                msg.append(' ').append(o instanceof Throwable ? Log.getStackTraceString((Throwable) o) : String.valueOf(o));
            }
        }
    }

    private static void write(int priority, String tag, String msg, String file) {
        Log.println(priority, tag, msg);
        if (logEnable && file != null) {
            XlogManager.logAsync(priority, msg, tag, file);
        }
    }
}
