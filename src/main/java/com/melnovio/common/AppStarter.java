package com.melnovio.common;

import android.content.Context;

import account.SessionManager;

import com.melnovio.common.line.LineManager;

/**
 * Runs once the main process has finished onCreate: restores the saved session and the region
 * chosen last time.
 */
public class AppStarter {
    private static final AppStarter INSTANCE = new AppStarter();

    public static AppStarter getInstance() {
        return INSTANCE;
    }

    public void start(Context context) {
        SessionManager.getInstance();
        LineManager.getInstance();
    }
}
