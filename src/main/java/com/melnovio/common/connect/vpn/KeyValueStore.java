/*
 * Typed key-value storage. Each put stores a value under a string key, each get returns the stored
 * value or the given default, and remove deletes the key. StorageProvider supplies the MMKV-backed
 * instance, and ProxyRegistry uses it to keep the local port and the proxy address.
 */
package com.melnovio.common.connect.vpn;

import java.util.Set;

public interface KeyValueStore {

    void putDouble(String key, double val);

    void putBoolean(String key, boolean val);

    void putFloat(String key, float val);

    void putLong(String key, long val);

    double getDouble(String key, double defaultVal);

    void putInt(String key, int val);

    boolean getBoolean(String key, boolean defaultVal);

    float getFloat(String key, float defaultVal);

    int getInt(String key, int defaultVal);

    long getLong(String key, long defaultVal);

    String getString(String key, String defaultVal);

    Set<String> getStringSet(String key, Set<String> defaultVal);

    byte[] getBytes(String key, byte[] defaultVal);

    void putStringSet(String key, Set<String> val);

    void putString(String key, String val);

    void putBytes(String key, byte[] val);

    void remove(String key);

}
