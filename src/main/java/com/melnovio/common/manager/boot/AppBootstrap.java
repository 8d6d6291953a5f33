package com.melnovio.common.manager.boot;

import android.content.Context;

import com.melnovio.common.api.BaseUrlManager;
import com.melnovio.common.utils.ThreadUtils;
import com.tordevio.core.util.DisplayUtils;

/**
 * Start steps every process needs before its first request: screen size and the API base URLs;
 * in the main process also the first DNS answer for the API host.
 */
public class AppBootstrap {
    private static final AppBootstrap INSTANCE = new AppBootstrap();

    public static AppBootstrap getInstance() {
        return INSTANCE;
    }

    public void start(Context context, boolean isMainProcess) {
        DisplayUtils.initScreenSize(context);
        BaseUrlManager.init(context);
        if (isMainProcess) {
            ThreadUtils.initOverwrite();
        }
    }
}
