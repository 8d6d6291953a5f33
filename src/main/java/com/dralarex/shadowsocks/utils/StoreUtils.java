/*
 * Static wrappers for reading and writing typed values by key in one lazily created MMKV store
 * opened in multi-process mode. init should run first, because MMKV must be initialized before
 * defaultMMKV is used and getInstance does not do that itself. Each wrapper catches any Exception
 * and passes it to throwIfDebugging, then carries on. Getters then return the caller's default,
 * while setters and deleteKey simply drop the change.
 */
package com.dralarex.shadowsocks.utils;

import android.content.Context;

import com.tordevio.core.log.LogUtils;
import com.tencent.mmkv.MMKV;

import java.util.Set;

@SuppressWarnings("unused")
public class StoreUtils {
    /**
     * Null until the first getInstance call, after which every method works on this same store.
     */
    private static MMKV instance = null;

    public static void deleteKey(String k) {
        try {
            getInstance().removeValueForKey(k);
        } catch (Exception e) {
            throwIfDebugging(e);
        }
    }

    /**
     * Returns d both when the key is absent and when MMKV throws, so the caller cannot tell these
     * cases apart. The other getters follow the same pattern.
     */
    public static byte[] getBytes(String k, byte[] d) {
        try {
            return getInstance().decodeBytes(k, d);
        } catch (Exception e) {
            throwIfDebugging(e);
            return d;
        }
    }

    public static double getDouble(String k, double d) {
        try {
            return getInstance().decodeDouble(k, d);
        } catch (Exception e) {
            throwIfDebugging(e);
            return d;
        }
    }

    public static float getFloat(String k, float d) {
        try {
            return getInstance().decodeFloat(k, d);
        } catch (Exception e) {
            throwIfDebugging(e);
            return d;
        }
    }

    /**
     * Double-checked locking means concurrent first callers create only one store, and later calls
     * return without taking the lock.
     */
    private static MMKV getInstance() {
        if (instance == null) {
            synchronized (StoreUtils.class) {
                if (instance == null) {
                    // MULTI_PROCESS_MODE lets several processes of the app share this default
                    // store, and the null second argument opens it without an encryption key.
                    instance = MMKV.defaultMMKV(MMKV.MULTI_PROCESS_MODE, null);
                }
            }
        }
        return instance;
    }

    public static int getInt(String k, int d) {
        try {
            return getInstance().decodeInt(k, d);
        } catch (Exception e) {
            throwIfDebugging(e);
            return d;
        }
    }

    public static long getLong(String k, long d) {
        try {
            return getInstance().decodeLong(k, d);
        } catch (Exception e) {
            throwIfDebugging(e);
            return d;
        }
    }

    public static String getString(String k, String d) {
        try {
            return getInstance().decodeString(k, d);
        } catch (Exception e) {
            throwIfDebugging(e);
            return d;
        }
    }

    /**
     * On absence or failure this returns the caller's own set d.
     */
    public static Set<String> getStringSet(String k, Set<String> d) {
        try {
            return getInstance().decodeStringSet(k, d);
        } catch (Exception e) {
            throwIfDebugging(e);
            return d;
        }
    }

    /**
     * Initializes MMKV with the application context taken from ctx, and must run before any get,
     * put or delete.
     */
    public static void init(Context ctx) {
        MMKV.initialize(ctx.getApplicationContext());
    }

    /**
     * Each put replaces any earlier value for k. A failure is only logged, so the caller is not
     * told the write was lost.
     */
    public static void putBool(String k, boolean v) {
        try {
            getInstance().encode(k, v);
        } catch (Exception e) {
            throwIfDebugging(e);
        }
    }

    public static void putBytes(String k, byte[] v) {
        try {
            getInstance().encode(k, v);
        } catch (Exception e) {
            throwIfDebugging(e);
        }
    }

    public static void putDouble(String k, double v) {
        try {
            getInstance().encode(k, v);
        } catch (Exception e) {
            throwIfDebugging(e);
        }
    }

    public static void putFloat(String k, float v) {
        try {
            getInstance().encode(k, v);
        } catch (Exception e) {
            throwIfDebugging(e);
        }
    }

    public static void putInt(String k, int v) {
        try {
            getInstance().encode(k, v);
        } catch (Exception e) {
            throwIfDebugging(e);
        }
    }

    public static void putLong(String k, long v) {
        try {
            getInstance().encode(k, v);
        } catch (Exception e) {
            throwIfDebugging(e);
        }
    }

    public static void putString(String k, String v) {
        try {
            getInstance().encode(k, v);
        } catch (Exception e) {
            throwIfDebugging(e);
        }
    }

    public static void putStringSet(String k, Set<String> v) {
        try {
            getInstance().encode(k, v);
        } catch (Exception e) {
            throwIfDebugging(e);
        }
    }

    /**
     * Nothing is rethrown here. It prints the stack trace and logs the exception's class and
     * message, so each caller falls through to its default or no-op.
     */
    private static void throwIfDebugging(Exception e) {
        e.printStackTrace();
        LogUtils.e(e.getClass() + "@" + e.getMessage());
    }
}
