package com.melnovio.clash;

import android.content.Context;

import com.github.kr328.clash.service.store.ServiceStore;
import com.tordevio.core.FobApp;

/**
 * The settings the app hands to the Clash service before a start: the service store (profile,
 * per-app mode and packages) and the name of the profile in use.
 */
public class ClashSettings {
    private static volatile ClashSettings instance;
    private final Context context;
    private final ServiceStore serviceStore;

    private ClashSettings(Context context) {
        this.context = context.getApplicationContext();
        this.serviceStore = new ServiceStore(this.context);
    }

    public static ClashSettings getInstance() {
        if (instance == null) {
            synchronized (ClashSettings.class) {
                if (instance == null) {
                    instance = new ClashSettings(FobApp.getAppContext());
                }
            }
        }
        return instance;
    }

    public ServiceStore getServiceStore() {
        return serviceStore;
    }

    public void setSelectedProfileName(String name) {
        context.getSharedPreferences("clash_conf", Context.MODE_PRIVATE).edit().putString("selected_profile_name", name).apply();
    }
}
