/*
 * Tracks whether data collection is enabled and persists the setting in SharedPreferences named by
 * a fixed prefix plus persistenceKey. The constructor takes its starting value from a stored
 * preference, else from the manifest meta-data flag, else true. setConfiguredEnabled either stores
 * an explicit value or clears it and falls back to the manifest. It publishes a
 * DataCollectionDefaultChange event through the Publisher only when the effective value changes.
 * Reads and writes of the flag are synchronized on the instance.
 */
package app.firebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.VisibleForTesting;
import androidx.core.content.ContextCompat;

import com.google.firebase.DataCollectionDefaultChange;

import com.google.firebase.events.Event;
import com.google.firebase.events.Publisher;

/**
 * 数据收集状态管理
 */
public class DataCollectionState {
    @VisibleForTesting public static final String DATA_COLLECTION_DEFAULT_ENABLED_KEY = "firebase_data_collection_default_enabled";
    private static final String PREFS_NAME_PREFIX = "com.google.firebase.common.prefs:";

    // 是否开启数据收集，默认值为true
    private boolean dataCollectionEnabled;

    private final Context appContext;

    private final SharedPreferences prefs;

    private final Publisher eventPublisher;

    public DataCollectionState(Context context, String persistenceKey, Publisher publisher) {
        this.appContext = getSafeContext(context);
        // Mode 0 is Context.MODE_PRIVATE.
        this.prefs = this.appContext.getSharedPreferences(PREFS_NAME_PREFIX + persistenceKey, 0);
        eventPublisher = publisher;
        dataCollectionEnabled = readPersistedDataCollectionEnabled();
    }

    private synchronized void setDataCollectionEnabled(boolean enabled) {
        if (dataCollectionEnabled != enabled) {
            dataCollectionEnabled = enabled;
            eventPublisher.publish(new Event<DataCollectionDefaultChange>(DataCollectionDefaultChange.class,
                    new DataCollectionDefaultChange(enabled)));
        }
    }

    // 安全获取当前上下文
    private static Context getSafeContext(Context context) {
        // Below API 24 there is no device-protected storage, so the given context is used as is;
        // from 24 on, the prefs live in device-protected storage and can be read before the user
        // unlocks.
        if (Build.VERSION.SDK_INT < 24) {
            return context;
        }

        return ContextCompat.createDeviceProtectedStorageContext(context);
    }

    // 从共享参数中读取数据
    private boolean readPersistedDataCollectionEnabled() {
        if (prefs.contains(DATA_COLLECTION_DEFAULT_ENABLED_KEY)) {
            // The default of true is never used, because contains was checked first.
            return prefs.getBoolean(DATA_COLLECTION_DEFAULT_ENABLED_KEY, true);
        }
        // 如果不存在，则从Manifest文件中读取
        return readManifestDataCollectionEnabled();
    }

    // 读取Manifest文件中的数据
    private boolean readManifestDataCollectionEnabled() {
        try {
            PackageManager pm = appContext.getPackageManager();
            if (pm != null) {
                ApplicationInfo ai = pm.getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
                if (ai != null && ai.metaData != null && ai.metaData.containsKey(DATA_COLLECTION_DEFAULT_ENABLED_KEY)) {
                    return ai.metaData.getBoolean(DATA_COLLECTION_DEFAULT_ENABLED_KEY);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        // A missing package, absent meta-data or a missing key all fall back to enabled.
        return true;
    }

    public synchronized boolean isDataCollectionEnabled() {
        return dataCollectionEnabled;
    }

    public synchronized void setConfiguredEnabled(Boolean configuredEnabled) {
        if (configuredEnabled == null) {
            prefs.edit().remove(DATA_COLLECTION_DEFAULT_ENABLED_KEY).apply();

            // For example, with false stored and no manifest key, clearing yields true, which
            // differs from false, so one change event is published.
            setDataCollectionEnabled(readManifestDataCollectionEnabled());
        } else {
            boolean enabled = Boolean.TRUE.equals(configuredEnabled);
            prefs.edit().putBoolean(DATA_COLLECTION_DEFAULT_ENABLED_KEY, enabled).apply();
            setDataCollectionEnabled(enabled);
        }
    }
}
