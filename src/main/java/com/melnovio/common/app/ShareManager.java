/*
 * Keeps two lasting counters in the global prefs, one for connect successes and one for failures.
 * Each call of addConnectResult increments one of them and logs its new value.
 */
package com.melnovio.common.app;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.PrefsUtils;

/**
 * Counts the user's connect results (successes and failures) in the shared prefs.
 */
public class ShareManager {
    private static final String KEY_CONNECT_SUCCESS = "KEY_CONNECT_SUCCESS_COUNT";
    private static final String KEY_CONNECT_FAILURE = "KEY_CONNECT_FAILURE_COUNT";
    private static final ShareManager INSTANCE = new ShareManager();

    public static ShareManager getInstance() {
        return INSTANCE;
    }

    public void addConnectResult(boolean success) {
        String key = success ? KEY_CONNECT_SUCCESS : KEY_CONNECT_FAILURE;
        // A key that has never been written reads as 0, so the first success stores and logs 1.
        int count = PrefsUtils.getGlobalValue(key, 0) + 1;
        PrefsUtils.putGlobalValue(key, count);
        LogUtils.i("ShareManager", (success ? "connect success #" : "connect failure #") + count);
    }
}
