package com.melnovio.common.manager;

import com.melnovio.common.ad.AdManager;

/**
 * Loads ahead what the app shows when the user comes back.
 */
public class PreloadManager {
    private static final PreloadManager INSTANCE = new PreloadManager();

    public static PreloadManager getInstance() {
        return INSTANCE;
    }

    /** Starts a main ad load unless one is loaded or showing. */
    public void preload() {
        AdManager.getInstance().canPreloadAd();
    }
}
