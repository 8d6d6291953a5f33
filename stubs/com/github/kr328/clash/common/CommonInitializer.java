// Stand-in for the Clash library's common module start: keeps the Application the clash services
// and helpers use as their context.
package com.github.kr328.clash.common;

import android.app.Application;

public class CommonInitializer {
    private static Application application;

    public static void init(Application app) {
        application = app;
    }

    public static Application getApplication() {
        return application;
    }
}
