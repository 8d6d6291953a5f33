/*
 * Estimates the offset between the device clock and a server clock once per process from a server
 * date string, and persists it through PrefsUtils. getErrorRangeElapsed then turns the current
 * device time into an estimated server time.
 */
package com.tordevio.core.util;

import android.text.TextUtils;

import com.tordevio.core.log.LogUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ServerTimeUtils {
    public static String ERROR_RANGE_KEY = "ERROR_RANGE";

    /**
     * Set after the first successful save, so later server dates are ignored. A failed parse
     * leaves it false, so the next call tries again, and setRangeSaved(false) allows a fresh
     * measurement.
     */
    static volatile boolean isRangeSaved = false;

    public static void saveServerTimeErrorRange(String serverTime) {
        if (TextUtils.isEmpty(serverTime)) {
            return;
        }
        if (isRangeSaved) {
            return;
        }
        LogUtils.i("saveServerTimeErrorRange time " + serverTime);
        try {
            // Expects an RFC 1123 style date with English day and month names, parsed in GMT.
            DateFormat instance = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
            instance.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date date = instance.parse(serverTime);
            // The offset is positive when the device clock is ahead: device 1,010,000 ms against
            // server 1,000,000 ms stores 10,000.
            long errorRange = System.currentTimeMillis() - date.getTime();
            PrefsUtils.putGlobalValue(ERROR_RANGE_KEY, errorRange);
            isRangeSaved = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static long getErrorRangeElapsed() {
        // Subtracts the offset to estimate server time. With offset 10,000 and device time
        // 1,050,000 this returns 1,040,000; with nothing saved, the 0L default returns device time
        // unchanged.
        return System.currentTimeMillis() - (Long) PrefsUtils.getGlobalValue(ERROR_RANGE_KEY, 0L);
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static void setRangeSaved(boolean isRangeSaved) {
        ServerTimeUtils.isRangeSaved = isRangeSaved;
    }

}
