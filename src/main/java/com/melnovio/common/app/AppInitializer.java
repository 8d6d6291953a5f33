package com.melnovio.common.app;

import com.melnovio.common.ad.AdManager;

/**
 * Set-up the main screen runs when its services start.
 */
public class AppInitializer {
    private static final AppInitializer INSTANCE = new AppInitializer();

    public static AppInitializer getInstance() {
        return INSTANCE;
    }

    /** Closes ad screens left over from an earlier visit. */
    public void init() {
        AdManager.getInstance().registerActivityAdListener();
    }
}
