// Stand-in for Tencent Mars xlog's Log facade (no native code): each line goes to the installed
// LogImp (Xlog), which writes it to the open log file; without one, to android.util.Log.
package com.tencent.mars.xlog;

/**
 * Each call passes the level, tag and message to the installed LogImp; when none is installed, the
 * line goes to android.util.Log at the matching priority.
 */
public class Log {
    public static final int LEVEL_VERBOSE = 0;
    public static final int LEVEL_DEBUG = 1;
    public static final int LEVEL_INFO = 2;
    public static final int LEVEL_WARNING = 3;
    public static final int LEVEL_ERROR = 4;

    public interface LogImp {
        void log(int level, String tag, String msg);

        void appenderClose();

        void appenderFlush(boolean isSync);
    }

    private static volatile LogImp logImp;

    public static void setLogImp(LogImp imp) {
        logImp = imp;
    }

    public static LogImp getImpl() {
        return logImp;
    }

    public static void appenderClose() {
        LogImp imp = logImp;
        if (imp != null) imp.appenderClose();
    }

    public static void appenderFlush(boolean isSync) {
        LogImp imp = logImp;
        if (imp != null) imp.appenderFlush(isSync);
    }

    private static void log(int level, int androidPriority, String tag, String msg) {
        LogImp imp = logImp;
        if (imp != null) {
            imp.log(level, tag, msg);
        } else {
            android.util.Log.println(androidPriority, tag, String.valueOf(msg));
        }
    }

    public static void v(String tag, String msg) {
        log(LEVEL_VERBOSE, android.util.Log.VERBOSE, tag, msg);
    }

    public static void d(String tag, String msg) {
        log(LEVEL_DEBUG, android.util.Log.DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        log(LEVEL_INFO, android.util.Log.INFO, tag, msg);
    }

    public static void w(String tag, String msg) {
        log(LEVEL_WARNING, android.util.Log.WARN, tag, msg);
    }

    public static void e(String tag, String msg) {
        log(LEVEL_ERROR, android.util.Log.ERROR, tag, msg);
    }
}
