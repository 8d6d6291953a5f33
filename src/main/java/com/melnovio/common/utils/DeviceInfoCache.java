/*
 * Lazily caches the app version code, version name and a MacInfo instance in volatile statics, and
 * records how far the local clock is from a server Date header. The code and MacInfo use
 * double-checked locking on DeviceInfoCache.class, while the date-sync flag is checked and set
 * under the ServerTimeUtils.class lock. Once an offset is stored, later calls skip the work until
 * resetDateSync clears the flag.
 */
package com.melnovio.common.utils;

import android.content.Context;
import android.text.TextUtils;

import com.tordevio.core.entity.MacInfo;
import com.tordevio.core.util.DeviceInfo;
import com.tordevio.core.util.PrefsUtils;
import com.tordevio.core.util.ServerTimeUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;

public class DeviceInfoCache
{
    private static volatile MacInfo macInfo;
    private static volatile Integer deviceCode;
    private static volatile String deviceName;
    /**
     * True after an offset has been stored; syncServerDate returns at once while it holds.
     */
    private static volatile boolean dateSynced;
    
    public static void resetDateSync() {
        // Takes the same lock as syncServerDate, so a reset cannot land between that method's
        // inner check and its setting of the flag.
        synchronized (ServerTimeUtils.class) {
            DeviceInfoCache.dateSynced = false;
        }
    }
    
    /**
     * The version code is read only on the first call; later calls unbox the cached Integer.
     */
    public static int getDeviceCode(final Context context) {
        if (DeviceInfoCache.deviceCode == null) {
            synchronized (DeviceInfoCache.class) {
                if (DeviceInfoCache.deviceCode == null) {
                    DeviceInfoCache.deviceCode = DeviceInfo.getVersionCode(context);
                }
            }
        }
        return DeviceInfoCache.deviceCode;
    }
    
    public static String getDeviceName(final Context context) {
        // There is no second check inside the lock, so concurrent callers may each reload, and an
        // empty version name is reloaded on every call.
        if (TextUtils.isEmpty(DeviceInfoCache.deviceName)) {
            synchronized (DeviceInfoCache.class) {
                DeviceInfoCache.deviceName = DeviceInfo.getVersionName(context);
            }
        }
        return DeviceInfoCache.deviceName;
    }
    
    public static MacInfo getMacInfo() {
        if (DeviceInfoCache.macInfo == null) {
            synchronized (DeviceInfoCache.class) {
                if (DeviceInfoCache.macInfo == null) {
                    DeviceInfoCache.macInfo = MacInfo.getInstance();
                }
            }
        }
        return DeviceInfoCache.macInfo;
    }
    
    // Stores the offset between local time and the server's HTTP Date header once per sync cycle.
    public static void syncServerDate(final Response response, final String s) {
        // Unlocked fast path; the flag is checked again under the lock below.
        if (DeviceInfoCache.dateSynced) {
            return;
        }
        // Responses served wholly from cache have no network response, so their Date value is not
        // used.
        if (response.networkResponse() == null) {
            return;
        }
        if (TextUtils.isEmpty(s)) {
            return;
        }
        synchronized (ServerTimeUtils.class) {
            if (DeviceInfoCache.dateSynced) {
                return;
            }
            // A failure in ServerTimeUtils is printed and the local offset below is still
            // computed.
            ServerTimeUtils.setRangeSaved(false);
            try {
                ServerTimeUtils.saveServerTimeErrorRange(s);
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
            try {
                // HTTP date pattern with English day and month names, read in GMT. A value that
                // fails to parse throws, the exception is swallowed and dateSynced stays false, so
                // a later response retries.
                final DateFormat localeSaved = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
                localeSaved.setTimeZone(TimeZone.getTimeZone("GMT"));
                final Date parse = localeSaved.parse(s);
                if (parse == null) {
                    return;
                }
                final long receivedResponseAtMillis = response.receivedResponseAtMillis();
                final long currentTimeMillis = System.currentTimeMillis();
                long min;
                // Fall back to the current time when the receive timestamp is in the future or more than 10s off.
                if (receivedResponseAtMillis <= currentTimeMillis && Math.abs(receivedResponseAtMillis - currentTimeMillis) <= TimeUnit.SECONDS.toMillis(10L)) {
                    min = receivedResponseAtMillis;
                }
                else {
                    min = currentTimeMillis;
                }
                // Stores local minus server time: received at 100000, now 103000 (3000 ms apart,
                // so the receive time is kept), header parsed as 95000, gives 5000.
                PrefsUtils.putGlobalValue(ServerTimeUtils.ERROR_RANGE_KEY, min - parse.getTime());
                DeviceInfoCache.dateSynced = true;
            }
            catch (Exception ex) {}
        }
    }
    
    public static void syncDate(final Response response, final String s) {
        syncServerDate(response, s);
    }
}
