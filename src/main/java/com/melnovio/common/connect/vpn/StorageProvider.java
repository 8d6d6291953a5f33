/*
 * Lazily creates one process-wide KeyValueStore backed by MMKV in multi-process mode, using a
 * holder class so the store is built on the first getStorage call. Every put and get is wrapped so
 * that an exception is printed and swallowed: a failed write does nothing, and a failed read
 * returns the caller's default.
 */
package com.melnovio.common.connect.vpn;

import android.content.Context;

import com.tordevio.core.FobApp;
import com.tencent.mmkv.MMKV;

import java.util.Set;

public class StorageProvider {

    public static KeyValueStore getStorage() {
        return InstanceHolder.instance;
    }

    /**
     * The JVM initializes this holder only on first access, and only once, so the store is created
     * lazily and without an explicit lock. FobApp.getAppContext must return a usable context by
     * then.
     */
    private static final class InstanceHolder {

        static final KeyValueStore instance = new MmkvStorage(FobApp.getAppContext());

    }

    private static class MmkvStorage implements KeyValueStore {

        /**
         * initMmkv checks this flag before and after taking the class lock, so MMKV.initialize
         * runs once per process even if several stores are built.
         */
        private static boolean initialized;

        private final MMKV mmkv;

        public MmkvStorage(Context context) {
            initMmkv(context);
            // MULTI_PROCESS_MODE lets other processes of the app read and write the same default
            // store.
            this.mmkv = MMKV.defaultMMKV(MMKV.MULTI_PROCESS_MODE, null);
        }

        private static void initMmkv(Context context) {
            if (!initialized) {
                synchronized (MmkvStorage.class) {
                    if (!initialized) {
                        // The application context is passed so MMKV never keeps a reference to an
                        // Activity.
                        MMKV.initialize(context.getApplicationContext());
                        initialized = true;
                    }
                }
            }
        }

        /**
         * Prints the stack trace and nothing more. The exception never reaches the caller, who
         * cannot tell that the operation failed.
         */
        private void logException(Exception e) {
            e.printStackTrace();
            final StringBuilder builder = new StringBuilder();
            builder.append(e.getClass()).append("@").append(e.getMessage());
        }

        @Override
        public void putDouble(String key, double val) {
            try {
                // A failed write leaves any earlier value under the key unchanged, and the caller
                // is not told.
                mmkv.encode(key, val);
            } catch (Exception e) {
                logException(e);
            }
        }

        @Override
        public void putBoolean(String key, boolean val) {
            try {
                mmkv.encode(key, val);
            } catch (Exception e) {
                logException(e);
            }
        }

        @Override
        public void putFloat(String key, float val) {
            try {
                mmkv.encode(key, val);
            } catch (Exception e) {
                logException(e);
            }
        }

        @Override
        public void putLong(String key, long val) {
            try {
                mmkv.encode(key, val);
            } catch (Exception e) {
                logException(e);
            }
        }

        @Override
        public double getDouble(String key, double defaultVal) {
            try {
                // The default is returned both when the key is missing and when decoding throws,
                // so callers cannot tell the two apart.
                return mmkv.decodeDouble(key, defaultVal);
            } catch (Exception e) {
                logException(e);
                return defaultVal;
            }
        }

        @Override
        public void putInt(String key, int val) {
            try {
                mmkv.encode(key, val);
            } catch (Exception e) {
                logException(e);
            }
        }

        @Override
        public boolean getBoolean(String key, boolean defaultVal) {
            try {
                return mmkv.decodeBool(key, defaultVal);
            } catch (Exception e) {
                logException(e);
                return defaultVal;
            }
        }

        @Override
        public float getFloat(String key, float defaultVal) {
            try {
                return mmkv.decodeFloat(key, defaultVal);
            } catch (Exception e) {
                logException(e);
                return defaultVal;
            }
        }

        @Override
        public int getInt(String key, int defaultVal) {
            try {
                // ProxyRegistry.getLocalPort relies on this: a missing local_port key returns the
                // 1080 default it passes in.
                return mmkv.decodeInt(key, defaultVal);
            } catch (Exception e) {
                logException(e);
                return defaultVal;
            }
        }

        @Override
        public long getLong(String key, long defaultVal) {
            try {
                return mmkv.decodeLong(key, defaultVal);
            } catch (Exception e) {
                logException(e);
                return defaultVal;
            }
        }

        @Override
        public String getString(String key, String defaultVal) {
            try {
                // ProxyRegistry passes an empty default for local_proxy and replaces an empty
                // result with the loopback address.
                return mmkv.decodeString(key, defaultVal);
            } catch (Exception e) {
                logException(e);
                return defaultVal;
            }
        }

        @Override
        public Set<String> getStringSet(String key, Set<String> defaultVal) {
            try {
                // The returned set comes straight from MMKV or is the caller's own default object.
                return mmkv.decodeStringSet(key, defaultVal);
            } catch (Exception e) {
                logException(e);
                return defaultVal;
            }
        }

        @Override
        public byte[] getBytes(String key, byte[] defaultVal) {
            try {
                // With a null default, a missing key yields null, so callers must handle null.
                return mmkv.decodeBytes(key, defaultVal);
            } catch (Exception e) {
                logException(e);
                return defaultVal;
            }
        }

        @Override
        public void putStringSet(String key, Set<String> val) {
            try {
                mmkv.encode(key, val);
            } catch (Exception e) {
                logException(e);
            }
        }

        @Override
        public void putString(String key, String val) {
            try {
                mmkv.encode(key, val);
            } catch (Exception e) {
                logException(e);
            }
        }

        @Override
        public void putBytes(String key, byte[] val) {
            try {
                mmkv.encode(key, val);
            } catch (Exception e) {
                logException(e);
            }
        }

        @Override
        public void remove(String key) {
            try {
                // If removal throws, the key may still exist, and later gets keep returning its
                // old value.
                mmkv.removeValueForKey(key);
            } catch (Exception e) {
                logException(e);
            }
        }
    }
}
