/*
 * Version code as a Long: the full long code from P, else the int widened.
 */
package common.android

import android.content.pm.PackageInfo
import android.os.Build

inline val PackageInfo.versionCodeCompat: Long
    get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) longVersionCode else versionCode.toLong()
