// Stand-in for the Clash service's launcher helper: starts the service the intent names.
package com.github.kr328.clash.service.util;

import android.content.Context;
import android.content.Intent;

public class ServiceLauncher {
    public static void launch(Context context, Intent intent) {
        context.startService(intent.setPackage(context.getPackageName()));
    }
}
