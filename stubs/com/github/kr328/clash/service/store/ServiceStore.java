// Stand-in for the Clash service's settings store (com.github.kr328.clash.service.store.ServiceStore):
// the settings the app writes before a start and the service reads, in a SharedPreferences file.
package com.github.kr328.clash.service.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.github.kr328.clash.service.model.AccessControlMode;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class ServiceStore {
    private final SharedPreferences prefs;

    public ServiceStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("service", Context.MODE_PRIVATE);
    }

    public UUID getActiveProfile() {
        String s = prefs.getString("active_profile", null);
        return s == null ? null : UUID.fromString(s);
    }

    public void setActiveProfile(UUID uuid) {
        prefs.edit().putString("active_profile", uuid == null ? null : uuid.toString()).commit();
    }

    public boolean getBypassPrivateNetwork() {
        return prefs.getBoolean("bypass_private_network", true);
    }

    public void setBypassPrivateNetwork(boolean value) {
        prefs.edit().putBoolean("bypass_private_network", value).commit();
    }

    public AccessControlMode getAccessControlMode() {
        return AccessControlMode.valueOf(prefs.getString("access_control_mode", AccessControlMode.AcceptAll.name()));
    }

    public void setAccessControlMode(AccessControlMode mode) {
        prefs.edit().putString("access_control_mode", mode.name()).commit();
    }

    public Set<String> getAccessControlPackages() {
        return new HashSet<>(prefs.getStringSet("access_control_packages", new HashSet<String>()));
    }

    public void setAccessControlPackages(Set<String> packages) {
        prefs.edit().putStringSet("access_control_packages", new HashSet<>(packages)).commit();
    }
}
