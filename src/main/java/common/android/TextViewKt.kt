/*
 * Write-only property that applies a text appearance style, using the context-taking setter before
 * Android M; reading it throws UnsupportedOperationException.
 */
package common.android

import android.os.Build
import android.widget.TextView

import androidx.annotation.StyleRes

@set:StyleRes
var TextView.textAppearance: Int
    get() = throw UnsupportedOperationException("set value only")
    @Suppress("DEPRECATION")
    set(value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setTextAppearance(value)
        } else {
            setTextAppearance(context, value)
        }
    }
