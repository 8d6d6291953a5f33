/*
 * Keeps the SDK's process-wide state: the application context, two caller-supplied classes and the
 * data and native library paths, and loads the native library and plugins once per process.
 */
package com.dralarex.shadowsocks;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.RestrictTo;

import com.getkeepsafe.relinker.ReLinker;
import com.dralarex.shadowsocks.plugin.PluginInit;

import java.util.concurrent.atomic.AtomicBoolean;

import app.executor.ExecutorUtils;

/**
 * @describe sdk init
 */
public class FobSs {

    /**
     * compareAndSet lets only the first caller of initDefault, from init or startToolsProcess on
     * any thread, set sContext, load the library and run PluginInit; later calls skip all three.
     */
    private static final AtomicBoolean init = new AtomicBoolean(false);
    @SuppressLint("StaticFieldLeak")
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    static Context sContext = null;
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    static Class<?> sMainCls = null;
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    static Class<?> sBootCls = null;

    /**
     * Unlike the one-time setup, the classes and paths are overwritten on every call.
     */
    public static void init(Context content, Class<?> mainClass, Class<?> bootCls) {
        initDefault(content.getApplicationContext());
        sMainCls = mainClass;
        sBootCls = bootCls;
        Constants.Path.BASE = content.getApplicationInfo().dataDir;
        Constants.Path.EXE = content.getApplicationInfo().nativeLibraryDir;
    }

    private static void initDefault(Context context) {
        if (init.compareAndSet(false, true)) {
            sContext = context.getApplicationContext();
            ReLinker.loadLibrary(context, "ss-init");
            PluginInit.init();
        }
    }

    public static void startToolsProcess(Context context) {
        initDefault(context.getApplicationContext());
        // FastTaskReceiver is started 500 ms later on a background thread, after the one-time
        // setup has run.
        ExecutorUtils.postDelayedBackground(() -> {
            FastTaskReceiver.startToolsProcess(context);
        }, 500);
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public static Context getContext() {
        return sContext;
    }

}
