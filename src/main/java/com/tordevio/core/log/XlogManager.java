/*
 * Routes log lines through one low-priority handler thread into a native Xlog appender, reopening
 * the appender whenever the requested file name changes. logAsync posts writeLog onto that thread,
 * and writeLog compares the name with openedFile and calls openAppender, which closes any current
 * appender and opens one under rootPath plus logSubDir. flushLogs and flushAndClose post work to
 * the same thread and wait up to flushTimeoutMs, then flush or close on the caller's thread
 * anyway, so they return even if the thread is busy. openedFile is the shared state that tells
 * each path whether an appender is open.
 */
package com.tordevio.core.log;

import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;

import com.tencent.mars.xlog.Log;
import com.tencent.mars.xlog.Xlog;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class XlogManager {
    public static final String activeDir = "active";
    public static final String uncaughtDirName = "uncaught_exception";
    public static final String crashDirName = "crash";
    public static final String feedbackDir = "feedback";
    static final String logsDirName = "logs";

    static {
        // Runs once, when the class initializes; any Throwable is swallowed so that class
        // initialization itself does not fail here.
        try {
            System.loadLibrary("c++_shared");
            System.loadLibrary("marsxlog");
        } catch (Throwable e) {
            //can't use log -_-b
        }

        // The single thread handles, in post order, every appender open, write and flush posted
        // through logHandler, so they never overlap with each other.
        HandlerThread thread = new HandlerThread("LogThread");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
        logHandler = new Handler(thread.getLooper());
    }

    /**
     * Assigned by the static block above; because this declaration has no initializer, that value
     * is kept.
     */
    static Handler logHandler;
    /**
     * Longest time, 3000 ms, that flushLogs and flushAndClose wait for the log thread before
     * acting on the caller's thread.
     */
    private static long flushTimeoutMs = 3000;

    /**
     * Runs on the log thread; flushes synchronously only when an appender is open, then counts
     * down so the waiting caller wakes early.
     */
    private static void flushThenRelease(final CountDownLatch done) {
        if (openedFile != null) {
            Log.appenderFlush(true);
        }
        done.countDown();
    }

    public static void flushLogs() {
        try {
            final CountDownLatch done = new CountDownLatch(1);
            logHandler.post(() -> flushThenRelease(done));
            // The timeout result is ignored, so a timeout or interrupt simply falls through to the
            // finally block.
            done.await(flushTimeoutMs, TimeUnit.MILLISECONDS);
        } catch (final InterruptedException ignored) {
        } finally {
            Log.appenderFlush(false);
        }
    }


    //输出到控制台 false 不输出
    static boolean consoleEnabled;
    public static String logFileName;
    public static String logRootPath;
    /**
     * Volatile and appended to both rootPath and the cache directory; with rootPath "/data/app"
     * the log path becomes "/data/app/logs".
     */
    public static volatile String logSubDir = '/' + logsDirName;
    public static String rootPath = "/";
    static String cachePath = "/";
    private static File logDirFile;
    /**
     * Name given to the last openAppender, or null when closed; written on the log thread and also
     * by closeAppender on the caller's thread in flushAndClose.
     */
    private static volatile String openedFile;

    public static void flushAndClose() {
        try {
            final CountDownLatch done = new CountDownLatch(1);
            logHandler.post(() -> closeAndRelease(done));
            done.await(flushTimeoutMs, TimeUnit.MILLISECONDS);
        } catch (final InterruptedException ignored) {
        } finally {
            // If the posted close already ran, openedFile is null and this does nothing; after a
            // timeout it closes here instead.
            closeAppender();
        }
    }

    private static void closeAndRelease(final CountDownLatch done) {
        closeAppender();
        done.countDown();
    }

    /**
     * Takes effect only when the next appender opens; an open one keeps its directory until the
     * file name changes.
     */
    static void setRootPath(final String path) {
        logDirFile = new File(path);
        rootPath = path;
    }

    static void setLogSubDir(String s) {
        logSubDir = s;
    }

    private static void openAppender(final String file) {
        // Closing first keeps at most one appender open at a time.
        closeAppender();
        final String logPath = rootPath + logSubDir;
        cachePath = resolveCacheDir() + logSubDir;
        new StringBuilder().append("logPath = ").append(logPath).append(" | file = ").append(file)
                .append(" | cache = ").append(cachePath);
        // arguments: level, appender mode, cache dir, log dir, name prefix, cache days, public key
        if (consoleEnabled) {
            // The two branches differ only in the first argument and the console flag.
            Xlog.appenderOpen(
                    1,
                    1,
                    "",
                    logPath, file,
                    30,
                    "");
            Xlog.setConsoleLogOpen(true);
        } else {
            Xlog.appenderOpen(
                    2,
                    1,
                    "",
                    logPath,
                    file,
                    30,
                    "");
            Xlog.setConsoleLogOpen(false);
        }
        // Makes the Log.v to Log.e calls in printLog reach the newly opened appender.
        Log.setLogImp(new Xlog());
        // Set last, so writeLog reuses this appender for later lines with the same name.
        openedFile = file;
    }

    /**
     * Static synchronized, like writeLog, so a close from the caller's thread cannot interleave
     * with a write on the log thread.
     */
    private static synchronized void closeAppender() {
        if (openedFile != null) {
            Log.appenderClose();
            openedFile = null;
        }
    }


    /**
     * Reads LogHelper.context, which must be set before the first appender opens.
     */
    private static File resolveCacheDir() {
        return LogHelper.context.getCacheDir() != null ?
                LogHelper.context.getCacheDir() :
                new File(Environment.getExternalStorageState());
    }

    /**
     * Also overwrites logDirFile as a side effect.
     */
    private static File resolveFilesDir() {
        final File dir;

        if (LogHelper.context.getFilesDir() != null) {
            dir = LogHelper.context.getFilesDir();
        } else {
            dir = new File(Environment.getExternalStorageState());
        }

        logDirFile = dir;
        return logDirFile;
    }

    /**
     * Returns at once; with names "a" then "b", the second write closes "a" and opens "b". newFile
     * must be non-null because writeLog calls equals on it.
     */
    public static void logAsync(int priority, String message, String tag, String newFile) {
        logHandler.post(() -> writeLog(newFile, priority, message, tag));
    }

    private static synchronized void writeLog(String newFile, int priority, String message, String tag) {
        if (newFile.equals(openedFile)) {
            printLog(priority, message, tag);
        } else {
            openAppender(newFile);
            printLog(priority, message, tag);
        }
    }

    /**
     * Priorities other than the five handled levels, such as android.util.Log.ASSERT, are dropped
     * without output.
     */
    private static void printLog(int priority, String message, String tag) {
        switch (priority) {
            case android.util.Log.VERBOSE:
                Log.v(tag, message);
                break;
            case android.util.Log.DEBUG:
                Log.d(tag, message);
                break;
            case android.util.Log.INFO:
                Log.i(tag, message);
                break;
            case android.util.Log.WARN:
                Log.w(tag, message);
                break;
            case android.util.Log.ERROR:
                Log.e(tag, message);
                break;
        }
    }
}
