// Stand-in for the Clash library's service start helper: a foreground start from Android O on.
package compat;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ServiceStarter {
    public static void start(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
