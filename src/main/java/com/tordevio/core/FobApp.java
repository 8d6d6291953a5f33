/*
 * Abstract Application base that, on creation, publishes itself as the static app context and
 * takes flavor and channel from the subclass. It gives each non-main process its own preferences
 * file name, installs the crash handler, mirrors activity lifecycle events into the ActivityStack
 * singleton and starts logging. The order in onCreate matters: appContext must be set before
 * isMainProcess, which reads its package name. CrashHandler and ActivityStack also reach the
 * context later through getAppContext.
 */
package com.tordevio.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Build;
import android.text.TextUtils;
import android.os.Bundle;

import com.tordevio.core.activity.ActivityStack;
import com.tordevio.core.crash.CrashHandler;
import com.tordevio.core.log.LogHelper;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.DeviceInfo;
import com.tordevio.core.util.PrefsUtils;

public abstract class FobApp extends Application {
    public static Context appContext;
    public static String flavor = AppConstants.FLAVOR;
    public static String channel;
    private final String logTag = getClass().getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, because isMainProcess below and later calls to getAppContext depend on it.
        appContext = this;
        flavor = getFlavor();
        channel = getChannel();
        // A process named "com.tordevio.core:push" gets preferences file
        // "share_com.tordevio.core:push". The main process, named exactly after the package, keeps
        // the default.
        if (!isMainProcess()) {
            PrefsUtils.setShareFileName("share_" + readProcessName());
        }
        // Wraps whatever default uncaught handler exists at this moment.
        CrashHandler.install();
        registerActivityCallbacks();
        LogHelper.init(this);
    }

    protected abstract String getFlavor();

    protected abstract String getChannel();

    /**
     * True only when the process name equals the package name, as it does for the main process.
     */
    protected boolean isMainProcess() {
        String processName = readProcessName();
        return processName.equals(appContext.getPackageName());
    }

    /**
     * /proc/<pid>/cmdline; where that can't be read (a host without procfs), the process name the
     * framework reports stands in.
     */
    private static String readProcessName() {
        String processName = DeviceInfo.getProcessName(android.os.Process.myPid());
        // On API levels below 28, an empty result is returned as is.
        if (TextUtils.isEmpty(processName) && Build.VERSION.SDK_INT >= 28) {
            processName = Application.getProcessName();
        }
        return processName;
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        // Exceptions from unbinding, such as a connection that is not bound, are logged and
        // dropped rather than crashing the caller.
        try {
            super.unbindService(conn);
        } catch (Exception e) {
            LogUtils.e("unbindService but throw Exception => " + e);
        }
    }

    private void registerActivityCallbacks() {
        // Created pushes and destroyed removes; resumed records and paused clears the current
        // activity; started and stopped adjust the count. A started count above zero thus means at
        // least one activity is between onStart and onStop.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                ActivityStack.getInstance().push(activity);
                LogUtils.i(logTag, "onCreate = %s", activity.getClass().getSimpleName());
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                ActivityStack.getInstance().remove(activity);
                LogUtils.i(logTag, "onDestroy = %s", activity.getClass().getSimpleName());
            }

            @Override
            public void onActivityPaused(Activity activity) {
                LogUtils.i(logTag, "onPaused = %s", activity.getClass().getSimpleName());
                // Clears the resumed reference only if this activity is the one recorded.
                ActivityStack.getInstance().removeResumed(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                LogUtils.i(logTag, "onResumed = %s", activity.getClass().getSimpleName());
                ActivityStack.getInstance().setResumed(activity);
            }

            // Saved state is not tracked.
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                LogUtils.i(logTag, "onStarted = %s", activity.getClass().getSimpleName());
                ActivityStack.getInstance().incrementStarted();
            }

            @Override
            public void onActivityStopped(Activity activity) {
                ActivityStack.getInstance().decrementStarted();
                LogUtils.i(logTag, "onStop = %s", activity.getClass().getSimpleName());
            }

        });
    }

    /**
     * Null until onCreate has run.
     */
    public static Context getAppContext() {
        return appContext;
    }
}
