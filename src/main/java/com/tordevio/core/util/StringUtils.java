package com.tordevio.core.util;

import android.text.TextUtils;
import android.webkit.URLUtil;

public class StringUtils {

    /** Null or zero length. */
    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    /** An http or https address with a host. */
    public static boolean isValidUrl(String url) {
        return !TextUtils.isEmpty(url) && (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url))
                && android.net.Uri.parse(url).getHost() != null;
    }
}
