/*
 * Converts between epoch timestamps and date strings with SimpleDateFormat. Formatting always uses
 * the China locale and the Asia/Shanghai zone, while both parse methods use the device's default
 * zone. Parse failures are printed and give 0 or null instead of throwing.
 */
package com.tordevio.core.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 时间转换工具类
 */
public class DateFormatUtils {

    /**
     * 格式化时间戳，10位（秒）会转换为13位（毫秒）<br>
     * 支持10、13位的时间戳（秒、毫秒），若是其他位数的时间戳，则会返回空字符串
     */
    public static String formatTimestamp(long timeStamp, String format) {
        // Only 10-digit (seconds) or 13-digit (milliseconds) values are formatted: 1700000000
        // becomes 1700000000000 and is formatted, while 0 or a 9-digit value such as 170000000
        // returns "".
        if (0 == timeStamp) {
            return "";
        }
        if (String.valueOf(timeStamp).length() == 10) {
            timeStamp = timeStamp * 1000;
        }
        if (String.valueOf(timeStamp).length() != 13) {
            return "";
        }
        Date date = new Date(timeStamp);
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.CHINA);
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return sdf.format(date);
    }

    /**
     * 转换{时间字符串 + 时间format}对为秒时间戳
     */
    public static long parseToSeconds(String dateStr, String format) {
        // Uses the default locale and zone, unlike formatTimestamp; an unparsable string returns
        // 0, which cannot be told apart from the epoch itself.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        long timeStamp = 0;
        try {
            Date date = sdf.parse(dateStr);
            timeStamp = date.getTime() / 1000;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return timeStamp;
    }

    /**
     * 重新格式化时间字符串
     */
    public static String reformatDate(String dateStr, String format) {
        // The same pattern parses and formats, so the result is the input normalised, e.g.
        // "2023-1-5" with "yyyy-MM-dd" becomes "2023-01-05"; null comes back on failure.
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.CHINA);
        Date date;
        try {
            date = sdf.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
        return sdf.format(date);
    }
}
