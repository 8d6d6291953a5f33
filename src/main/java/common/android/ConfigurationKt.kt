/*
 * Returns the top-priority locale: the first entry of the locale list from Android N, else the
 * single deprecated locale field.
 */
package common.android

import android.content.res.Configuration
import android.os.Build

import java.util.Locale

inline val Configuration.preferredLocale: Locale
    get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        locales[0]
    else
        @Suppress("DEPRECATION")
        locale
