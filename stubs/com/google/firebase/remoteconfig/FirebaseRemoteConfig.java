// Stand-in for Firebase Remote Config. No config server is reachable here: the values a test sets with
// setTestValue stand for the server's; fetchAndActivate activates them, and getString returns the
// active value or the default "" for a key never set.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();
    private static final Map<String, String> server = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();
    private FirebaseRemoteConfigSettings settings;

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    /** Test hook: the config server now holds value for key. */
    public static void setTestValue(String key, String value) {
        synchronized (server) {
            server.put(key, value);
        }
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    public Task<Boolean> fetchAndActivate() {
        boolean changed;
        synchronized (server) {
            changed = !active.equals(server);
            active.clear();
            active.putAll(server);
        }
        return Tasks.forResult(changed);
    }

    public String getString(String key) {
        synchronized (server) {
            String v = active.get(key);
            return v == null ? "" : v;
        }
    }
}
