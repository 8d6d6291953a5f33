/*
 * Parses HTML into styled text, in compact mode on Android N and later and with the legacy parser
 * before.
 */
package common.android

import android.os.Build
import android.text.Html
import android.text.Spanned

fun fromHtml(content: String): Spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
    Html.fromHtml(content, Html.FROM_HTML_MODE_COMPACT)
} else {
    Html.fromHtml(content)
}
