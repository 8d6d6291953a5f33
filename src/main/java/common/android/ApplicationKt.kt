/*
 * Version-aware helpers. One resolves the running process's name, using the public API on Android
 * P and later and the hidden ActivityThread call before that. The other unwraps adaptive icons
 * that have no background.
 */
package common.android

import android.app.ActivityThread
import android.app.Application
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.Drawable
import android.os.Build

import com.tordevio.core.log.LogUtils

inline val Application.currentProcessName: String
    get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        Application.getProcessName()
    } else {
        // The hidden call can fail on some builds, so any Throwable falls back to the package
        // name, and callers still get a name.
        try {
            ActivityThread.currentProcessName()
        } catch (e: Throwable) {
            LogUtils.w("Resolve process name: $e")
            packageName
        }
    }

// An adaptive icon without a background is replaced by its foreground layer.
fun Drawable.adaptiveForeground(): Drawable {
    // Adaptive icons exist only from Android O, so below that the drawable is returned unchanged.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && this is AdaptiveIconDrawable) {
        if (background == null) foreground else this
    } else {
        this
    }
}
