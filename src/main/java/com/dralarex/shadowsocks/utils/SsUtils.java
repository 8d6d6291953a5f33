package com.dralarex.shadowsocks.utils;

import android.os.Build;

public class SsUtils {
    /** Per-app VPN rules (Builder.addAllowedApplication) exist from Android 5.0. */
    public static boolean isLollipopOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
