/*
 * Static helpers over a BoostService that ignore their arguments: isReady gives false,
 * getDefaultState gives -1, launch and shutdown do nothing.
 */
package app.boost;

import android.app.Application;

public final class BoostServiceUtil {

    public static boolean isReady(BoostService svc) {
        return false;
    }

    public static int getDefaultState(BoostService svc) {
        return -1;
    }

    public static void launch(BoostService svc, Application app, boolean flag, Object o) {}

    public static void shutdown(BoostService svc) {}
}
