/*
 * Color and drawable lookups delegate to ContextCompat, which picks the right framework call for
 * each API level, so callers need no version checks of their own.
 */
package common.android

import android.content.Context
import android.graphics.drawable.Drawable

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

inline fun Context.getColor(@ColorRes id: Int): Int {
    return ContextCompat.getColor(this, id)
}

inline fun Context.getDrawable(@DrawableRes id: Int): Drawable? {
    return ContextCompat.getDrawable(this, id)
}
