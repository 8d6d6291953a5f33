/*
 * Source of success, failure and total counts, offered both as LiveData streams and plain getters,
 * with an initialize/cleanup lifecycle and connect requests that carry a CounterRecord. Two
 * default methods derive reward-time figures from the current successes value, and nested
 * annotation types group int constants for sync state and priority.
 */
package app.data;

import android.content.Context;

import androidx.lifecycle.LiveData;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface CounterSource {

    void cleanup();
    LiveData<Long> observeSuccesses();
    LiveData<Long> observeFailures();
    LiveData<Long> observeTotal();
    long getSuccessCount();
    long getFailureCount();
    void initialize(Context context, boolean debugMode);
    void requestConnect(String name, CounterRecord record);

    /** Length of the rewarded time the counter holds, in millis (what observeSuccesses shows). */
    default long getAdsExpireTime() {
        // getValue is null until the LiveData has been given a value, so that case maps to 0.
        Long left = observeSuccesses().getValue();
        return left == null ? 0L : left;
    }

    /** Wall-clock end of that rewarded time; 0 when none is left. */
    default long getAdsRewardExpireTime() {
        long left = getAdsExpireTime();
        // Example: 30000 left at time T gives T+30000; zero or a negative amount gives 0, never a
        // past time.
        return left <= 0 ? 0L : System.currentTimeMillis() + left;
    }

    public static class CounterRecord {
        public String name;
        public Object payload;
        public String message;
        public long timestamp;
        public String path;
        public String url;
        public int code;
        public int size;
        public int priority;
        public int retries;
    }

    /**
     * SOURCE retention: the annotation is dropped from class files, leaving only its constants for
     * compile-time use.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface SyncState {
        int STATE_IDLE = 1;
        int STATE_SYNCING = 2;
        int STATE_PAUSED = 3;
        int STATE_DONE = 4;
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface SyncPriority {
        int PRIORITY_LOW = 1;
        int PRIORITY_NORMAL = 2;
        int PRIORITY_HIGH = 3;
    }
}
