package com.melnovio.common.app;

import com.melnovio.common.ad.AdManager;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Set-up the main screen runs when its services start.
 */
public class AppInitializer {
    private static final AppInitializer INSTANCE = new AppInitializer();
    private final CompositeDisposable serverData = new CompositeDisposable();

    public static AppInitializer getInstance() {
        return INSTANCE;
    }

    /** Closes ad screens left over from an earlier visit; loads the server's app data and rules. */
    public void init() {
        AdManager.getInstance().registerActivityAdListener();
        AppSettings.getInstance().subscribeAppInfo(serverData);
    }
}
