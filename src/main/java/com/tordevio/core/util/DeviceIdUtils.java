package com.tordevio.core.util;

import android.content.Context;
import android.text.TextUtils;

import java.util.UUID;

/**
 * The app's own device id: a random UUID made on first use and kept in the prefs, so it stays the
 * same across starts (a reinstall makes a new one).
 */
public class DeviceIdUtils {
    private static final String KEY_DEVICE_ID = "KEY_DEVICE_UUID";

    public static synchronized String getOrCreateDeviceId(Context context) {
        String id = (String) PrefsUtils.getValue(context, KEY_DEVICE_ID, "");
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            PrefsUtils.putValue(context, KEY_DEVICE_ID, id);
        }
        return id;
    }
}
