// Stand-in for Firebase Crashlytics. No crash service is reachable here: recorded exceptions, the user
// id and custom keys are kept in memory so a test can read them back.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();
    private final List<Throwable> recorded = new ArrayList<>();
    private final Map<String, String> keys = new HashMap<>();
    private String userId;
    private boolean collectionEnabled;

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public synchronized void recordException(Throwable throwable) {
        if (collectionEnabled) recorded.add(throwable);
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public synchronized void setCustomKey(String key, String value) {
        keys.put(key, value);
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    /** Test hook: the exceptions recorded so far. */
    public synchronized List<Throwable> getRecordedExceptions() {
        return new ArrayList<>(recorded);
    }

    /** Test hook: the user id and custom keys set so far. */
    public synchronized Map<String, String> getKeys() {
        Map<String, String> m = new HashMap<>(keys);
        m.put("userId", userId);
        return m;
    }
}
