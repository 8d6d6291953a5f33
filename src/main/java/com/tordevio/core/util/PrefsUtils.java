/*
 * Wraps one SharedPreferences file to store primitives, strings and whole serializable objects,
 * and every static method shares one lazily cached instance of it. Primitive values go through
 * putValue and getValue, where the runtime type of the value or of the default picks the typed
 * editor call or getter. Objects are Java-serialized and kept as Base64 text by putObject, and
 * getObject reads them back. The global variants use the application context from FobApp. The file
 * name must be set before the first access, because the cached instance is never replaced.
 */
package com.tordevio.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

public class PrefsUtils {
    public final static String SHARE_DATA_NAME = "share_data";

    /**
     * Read only when the instance is first created in getPreferences, so changing it afterwards
     * does not switch files.
     */
    private static String shareFileName = SHARE_DATA_NAME;

    /**
     * Created on first access and reused by every method, so the context passed on later calls is
     * not used.
     */
    private static SharedPreferences sharedPreferences;

    private static class EditorCompat {
        /**
         * apply updates the in-memory values at once and writes to disk in the background, so a
         * read right after this call already sees the new value.
         */
        public static void applyEditor(SharedPreferences.Editor editor) {
            editor.apply();
        }
    }

    /**
     * Returns null when the key is missing or holds an empty string, or when the stored text fails
     * to decode or deserialize; such errors are only logged. It expects text written by putObject.
     */
    public static Object getObject(Context context, String key) {
        Object obj = null;

        String stringBase64 = getPreferences(context).getString(key, "");
        if (TextUtils.isEmpty(stringBase64)) {
            return obj;
        }

        ByteArrayInputStream bais = null;
        ObjectInputStream ois = null;
        try {
            // 将base64格式字符串还原成byte数组
            byte[] base64Byte = Base64.decode(stringBase64.getBytes(), Base64.DEFAULT);
            bais = new ByteArrayInputStream(base64Byte);
            ois = new ObjectInputStream(bais);  // 将byte数组转换成对象
            obj = ois.readObject();   // 读取对象
        } catch (Exception ex) {
            LogUtils.e("DBUtil", ex.toString());
        } finally {
            // Closing the object stream also closes the wrapped byte stream, and closing a
            // byte-array stream a second time has no effect.
            try {
                if (ois != null)
                    ois.close();
                if (bais != null)
                    bais.close();
            } catch (IOException e) {
                LogUtils.e("FileUtil", e.toString());
            }
        }

        return obj;
    }

    public static void removeValue(Context context, String key) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.remove(key);
        EditorCompat.applyEditor(editor);
    }

    /**
     * A null object removes the key, so getObject later returns null. If serialization fails, for
     * example with NotSerializableException (a subclass of IOException), the error is logged and
     * any old value stays in place.
     */
    public static void putObject(Context context, String key, Object obj) {
        SharedPreferences preferences = getPreferences(context);

        if (null != obj) {
            ByteArrayOutputStream baos = null;
            ObjectOutputStream oos = null;
            try {
                //序列化对象
                baos = new ByteArrayOutputStream();
                oos = new ObjectOutputStream(baos);
                oos.writeObject(obj);
                //转换成base64字符串
                String objBase64 = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));

                //存入SP
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(key, objBase64);
                editor.apply();
            } catch (IOException ex) {
                LogUtils.e("DBUtil", ex.toString());
            } finally {
                try {
                    if (oos != null)
                        oos.close();
                    if (baos != null)
                        baos.close();
                } catch (IOException e) {
                    LogUtils.e("FileUtil", e.toString());
                }
            }
        } else {
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(key);
            editor.apply();
        }
    }

    /**
     * Removes every key in the file, including the server time offset saved through
     * putGlobalValue, since both go through the same cached instance.
     */
    public static void clearAll(Context context) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.clear();
        EditorCompat.applyEditor(editor);
    }

    public static final String IS_REVIEW_KEY = "is_review";

    /**
     * Returns true when the flag was never stored, because the Boolean default makes getValue call
     * getBoolean.
     */
    public static boolean isReview(Context context) {
        return (boolean) getValue(context, IS_REVIEW_KEY, true);
    }

    public static void setReview(Context context, boolean isReview) {
        putValue(context, IS_REVIEW_KEY, isReview);
    }


    /**
     * The type of defaultObject chooses the typed getter, so it must match the type stored under
     * the key. A null default or any other type returns null without reading. For example, a
     * default of 0 reads an int, while 0L reads a long.
     */
    public static Object getValue(Context context, String key, Object defaultObject) {
        if (context == null) {
            LogUtils.e("context null");
        }
        SharedPreferences sp = getPreferences(context);

        if (defaultObject instanceof String) {
            return sp.getString(key, (String) defaultObject);
        } else if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (Float) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        } else {
            return null;
        }
    }

    /**
     * The context is needed only on the first call, when the file is opened with MODE_PRIVATE.
     */
    private static SharedPreferences getPreferences(Context context) {
        if (sharedPreferences == null) {
            LogUtils.i("shareFileName ===> " + shareFileName);
            sharedPreferences = context.getSharedPreferences(shareFileName, Context.MODE_PRIVATE);
        }
        return sharedPreferences;
    }

    public static boolean containsKey(Context context, String key) {
        SharedPreferences sp = getPreferences(context);
        return sp.contains(key);
    }


    /**
     * A null value is stored as an empty string. Any type other than String, Integer, Boolean,
     * Float and Long is stored as its toString text, so it can only be read back as a string.
     */
    public static void putValue(Context context, String key, Object object) {
        if (object == null) {
            object = "";
        }
        SharedPreferences.Editor editor = getPreferences(context).edit();

        if (object instanceof String) {
            editor.putString(key, (String) object);
        } else if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else {
            editor.putString(key, object.toString());
        }
        EditorCompat.applyEditor(editor);
        LogUtils.d("put key => " + key + " | object => " + object.toString());
    }

    /**
     * Returns every entry of the file, keyed by name.
     */
    public static Map<String, ?> getAll2(Context context) {
        SharedPreferences sp = getPreferences(context);
        return sp.getAll();
    }


    public static void putGlobalValue(String key, Object object) {
        putValue(FobApp.getAppContext(), key, object);
    }

    /**
     * Takes effect only if called before the first access, since getPreferences caches the
     * instance.
     */
    public static void setShareFileName(String shareFileName) {
        PrefsUtils.shareFileName = shareFileName;
    }

    /**
     * Typed by the default, so callers need no cast.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getGlobalValue(String key, T defaultObject) {
        // The cast is unchecked. If the default is not one of the five supported types, getValue
        // returns null and so does this method.
        return (T) getValue(FobApp.getAppContext(), key, defaultObject);
    }

}
