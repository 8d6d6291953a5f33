/*
 * Two Android version guards: one adjusts PendingIntent flags for Android 12 and later, the other
 * asks for the notification permission on Android 13 and later and does nothing otherwise.
 */
package com.melnovio.common.utils;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class NotificationUtils {
    /**
     * Passed to requestPermissions so the activity's permission result callback can tell this
     * request apart.
     */
    private static final int REQUEST_NOTIFICATION_PERMISSION = 0x1010;

    /** Android 12+ needs a mutability flag on every PendingIntent; adds FLAG_MUTABLE when none is set. */
    public static int addMutableFlagIfNeeded(int flags) {
        // E.g. FLAG_UPDATE_CURRENT on Android 12 comes back with FLAG_MUTABLE added; flags that
        // already name FLAG_IMMUTABLE, and any flags below Android 12, come back unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && (flags & (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_MUTABLE)) == 0) {
            return flags | PendingIntent.FLAG_MUTABLE;
        }
        return flags;
    }

    /** Android 13+: asks for POST_NOTIFICATIONS once it is not granted. */
    public static void requestNotificationPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(activity,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives later in the activity's own callback; nothing here waits for it.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    REQUEST_NOTIFICATION_PERMISSION);
        }
    }
}
