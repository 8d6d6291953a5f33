package com.melnovio.common.init;

import android.content.Context;

import com.melnovio.common.api.EvalConfigManager;
import com.melnovio.common.api.HttpClientHolder;
import com.tordevio.core.FobApp;

/**
 * SDK setup of the main process: remote config at start, the API host checks once the main
 * thread is free.
 */
public class SdkInitializer {

    public static void init(Context context) {
        EvalConfigManager.init();
    }

    public static void initDeferred() {
        HttpClientHolder.getInstance(FobApp.getAppContext()).startHostChecks();
    }
}
