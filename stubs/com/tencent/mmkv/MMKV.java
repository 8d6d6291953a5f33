// Stand-in for Tencent MMKV (a native, memory-mapped key-value store): the members the app calls,
// kept in a SharedPreferences file per store id. One instance per id and process, as MMKV does;
// changes made by other processes are noticed by a version counter kept in the same file.
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Each store id maps to one cached instance over the SharedPreferences file of that name; every
 * write raises a hidden version key, so checkContentChangedByOuterProcess can notice writes it did
 * not make.
 */
public class MMKV {
    public static final int SINGLE_PROCESS_MODE = 1;
    public static final int MULTI_PROCESS_MODE = 2;
    private static final String DEFAULT_ID = "mmkv.default";
    private static final String VERSION_KEY = "__mmkv_version";

    private static Context context;
    private static MMKVContentChangeNotification notification;
    private static final Map<String, MMKV> instances = new HashMap<>();

    private final String id;
    private final SharedPreferences prefs;
    private long seenVersion;

    private MMKV(String id, SharedPreferences prefs) {
        this.id = id;
        this.prefs = prefs;
        this.seenVersion = prefs.getLong(VERSION_KEY, 0);
    }

    public static String initialize(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        return context.getFilesDir().getAbsolutePath() + "/mmkv";
    }

    public static MMKV defaultMMKV() {
        return mmkvWithID(DEFAULT_ID, SINGLE_PROCESS_MODE);
    }

    /** The crypt key only encrypts the file in MMKV; the store is the default one either way. */
    public static MMKV defaultMMKV(int mode, String cryptKey) {
        return mmkvWithID(DEFAULT_ID, mode);
    }

    /**
     * mode is ignored here, while MMKV uses it to choose single- or multi-process access; every id
     * gets one plain SharedPreferences file.
     */
    public static synchronized MMKV mmkvWithID(String id, int mode) {
        if (context == null) {
            throw new IllegalStateException("You should Call MMKV.initialize() first.");
        }
        MMKV kv = instances.get(id);
        if (kv == null) {
            kv = new MMKV(id, context.getSharedPreferences(id, Context.MODE_PRIVATE));
            instances.put(id, kv);
        }
        return kv;
    }

    public static void registerContentChangeNotify(MMKVContentChangeNotification n) {
        notification = n;
    }

    public String mmapID() {
        return id;
    }

    private boolean commit(SharedPreferences.Editor editor) {
        synchronized (this) {
            seenVersion = prefs.getLong(VERSION_KEY, 0) + 1;
            editor.putLong(VERSION_KEY, seenVersion);
        }
        return editor.commit();
    }

    public boolean encode(String key, boolean value) {
        return commit(prefs.edit().putBoolean(key, value));
    }

    public boolean encode(String key, int value) {
        return commit(prefs.edit().putInt(key, value));
    }

    public boolean encode(String key, long value) {
        return commit(prefs.edit().putLong(key, value));
    }

    public boolean encode(String key, float value) {
        return commit(prefs.edit().putFloat(key, value));
    }

    public boolean encode(String key, double value) {
        // Doubles are kept as their raw long bits, so only decodeDouble reads them back as
        // numbers.
        return commit(prefs.edit().putLong(key, Double.doubleToRawLongBits(value)));
    }

    public boolean encode(String key, String value) {
        return commit(value == null ? prefs.edit().remove(key) : prefs.edit().putString(key, value));
    }

    public boolean encode(String key, Set<String> value) {
        return commit(value == null ? prefs.edit().remove(key) : prefs.edit().putStringSet(key, new HashSet<>(value)));
    }

    public boolean encode(String key, byte[] value) {
        return commit(value == null ? prefs.edit().remove(key)
                : prefs.edit().putString(key, Base64.encodeToString(value, Base64.NO_WRAP)));
    }

    public boolean decodeBool(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public int decodeInt(String key, int def) {
        return prefs.getInt(key, def);
    }

    public long decodeLong(String key, long def) {
        return prefs.getLong(key, def);
    }

    public float decodeFloat(String key, float def) {
        return prefs.getFloat(key, def);
    }

    public double decodeDouble(String key, double def) {
        return prefs.contains(key) ? Double.longBitsToDouble(prefs.getLong(key, 0)) : def;
    }

    public String decodeString(String key, String def) {
        return prefs.getString(key, def);
    }

    /**
     * This returns the set SharedPreferences itself holds, which callers must not modify, while
     * MMKV returns a new set.
     */
    public Set<String> decodeStringSet(String key, Set<String> def) {
        return prefs.getStringSet(key, def);
    }

    public byte[] decodeBytes(String key, byte[] def) {
        String s = prefs.getString(key, null);
        return s == null ? def : Base64.decode(s, Base64.NO_WRAP);
    }

    public void removeValueForKey(String key) {
        commit(prefs.edit().remove(key));
    }

    public MMKV remove(String key) {
        removeValueForKey(key);
        return this;
    }

    /** Tells the registered listener when another process has written this store since we last did. */
    public void checkContentChangedByOuterProcess() {
        long version = prefs.getLong(VERSION_KEY, 0);
        boolean changed;
        synchronized (this) {
            changed = version != seenVersion;
            seenVersion = version;
        }
        if (changed && notification != null) {
            notification.onContentChangedByOuterProcess(id);
        }
    }
}
