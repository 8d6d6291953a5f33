/*
 * Keeps app broadcasts inside the app. Each send is addressed to the app's own package, and each
 * registration requires one per-app permission: the package name plus permissionSuffix. sendAction
 * is the short form for an intent that has only an action.
 */
package broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public class BroadcastUtils {

    public static final String permissionSuffix = ".permission.RECEIVE_BROADCASTS";

    /**
     * This sets the package on the caller's own intent. Receivers must also hold the permission
     * built from that package name.
     */
    public static void sendBroadcastIntent(Context context, Intent intent) {
        intent.setPackage(context.getApplicationContext().getPackageName());
        context.sendBroadcast(intent, buildPermission(context));
    }

    /**
     * Any Throwable is swallowed, such as the error from unregistering a receiver that was never
     * registered.
     */
    public static void unregisterQuietly(Context context, BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (Throwable ignore) {}
    }

    /**
     * The overload that takes exported flags exists only from API 26, so older devices register
     * without them. The null scheduler runs onReceive on the main thread.
     */
    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, int exported) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return context.registerReceiver(receiver, filter, buildPermission(context), null, exported);
        return context.registerReceiver(receiver, filter, buildPermission(context), null);
    }

    /**
     * For package p this returns p.permission.RECEIVE_BROADCASTS.
     */
    private static String buildPermission(Context context) {
        return context.getApplicationContext().getPackageName() + permissionSuffix;
    }

    public static void sendAction(Context context, String action) {
        sendBroadcastIntent(context, new Intent(action));
    }
}
