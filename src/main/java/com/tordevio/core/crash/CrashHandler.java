/*
 * Installs a process-wide uncaught-exception handler that chains to the previous default one. On a
 * crash it sets the persisted crash flag. For a non-null throwable it logs running processes, the
 * resumed activity and the throwable. It then closes the log and passes the same thread and
 * throwable to the earlier handler.
 */
package com.tordevio.core.crash;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import com.tordevio.core.FobApp;
import com.tordevio.core.activity.ActivityStack;
import com.tordevio.core.log.LogHelper;
import com.tordevio.core.log.LogUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

/**
 * 代理 App 异常，并设置异常标识 {@link com.tordevio.core.crash.CrashFlag#LAST_CRASH_KEY}
 */

public class CrashHandler {
    public static void install() {
        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler());
    }

    private static class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {
        private Thread.UncaughtExceptionHandler defaultHandler = null;
        /**
         * 日志TAG
         */
        private final String TAG = "MyUEH";

        /**
         * 构造方法
         */
        public DefaultExceptionHandler() {
            super();
            // Captured when install constructs this handler, so it is whichever handler was
            // default before install.
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }

        private void dumpDiagnostics() {
            // Depends on FobApp.onCreate having set the app context.
            ActivityManager am = ((ActivityManager) FobApp.getAppContext().getSystemService(Context.ACTIVITY_SERVICE));
            if (am != null) {
                List<RunningAppProcessInfo> infos = am.getRunningAppProcesses();
                if (infos != null && !infos.isEmpty()) {
                    for (RunningAppProcessInfo info : infos) {
                        LogUtils.i(TAG, info.processName);
                    }
                }
            }
            Activity activity = ActivityStack.getInstance().getResumedActivity();
            if (activity != null) {
                LogUtils.e("Exception occur currentActivity is == " + activity.getClass().getSimpleName());
            }
        }

        /**
         * @param thread    崩溃线程
         */
        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            // Set before the diagnostics, so the flag is already stored if a later step throws.
            CrashFlag.setLastCrash(true);
            if (throwable != null) {
                dumpDiagnostics();
                StringWriter writer = new StringWriter();
                PrintWriter printWriter = new PrintWriter(writer);
                throwable.printStackTrace(printWriter);
                LogUtils.uncaughtException(throwable);
            }
            // Closed before delegating, since the default handler may end the process.
            LogHelper.closeLog();
            defaultHandler.uncaughtException(thread, throwable);
        }
    }
}
