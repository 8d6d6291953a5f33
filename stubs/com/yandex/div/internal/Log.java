// Stand-in for the Div library's Log (not served): writes to android.util.Log when the tag is loggable.
package com.yandex.div.internal;

public final class Log {
    private static final String TAG = "Div";

    private Log() {
    }

    public static boolean isEnabled() {
        return android.util.Log.isLoggable(TAG, android.util.Log.ERROR);
    }

    public static void e(String tag, String message, Throwable throwable) {
        android.util.Log.e(tag, message, throwable);
    }
}
