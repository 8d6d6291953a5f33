/*
 * Static date helpers over epoch milliseconds, Date and Calendar. The formatting methods go
 * through formatMillis and then formatDate(Date, String), which fixes the China locale and the
 * Asia/Shanghai zone. The day, week and month boundary methods and the day counts use
 * Calendar.getInstance(), so they work in the device's default zone. getYear, getMonth and
 * getDayOfMonth also read that default zone, and getDayStartByDate, getWeekStart and getMonthStart
 * are built on them. The private constructor throws, so the class is never instantiated.
 */
package com.tordevio.core.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 日期格式化工具类
 */
public class DateTimeUtils {

    private DateTimeUtils() {
        throw new AssertionError();
    }

    public static final String FORMAT_DATE_TIME_MINUTE = "yyyy-MM-dd HH:mm";
    public static final String FORMAT_DATE = "yyyy-MM-dd";
    public static final String FORMAT_DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    public static final String FORMAT_TIME = "HH:mm";
    public static final String FORMAT_MONTH_DAY = "MM-dd";
    public static final String FORMAT_YEAR_MONTH = "yyyy-MM";
    public static final String FORMAT_YEAR = "yyyy";

    public static final String FORMAT_YMD_HM_UNDERSCORE = "yyyy-MM-dd_HH_mm";
    public static final String FORMAT_YMD_HMS_MILLIS = "yyyy_MM_dd_HH_mm_ss_SSS";
    /**
     * 86,400,000 fits in an int; divisions below cast to double first so the fraction is not lost
     * before rounding.
     */
    public static final int MILLIS_PER_DAY = 24 * 60 * 60 * 1000;

    /**
     * Date 按东八区格式化为字符串
     *
     * @param date
     * @param dateFormat
     * @return
     */
    public static String formatDate(Date date, String dateFormat) {
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.CHINA);
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return sdf.format(date);
    }

    public static String formatDate(long timeInMillis) {
        return formatMillis(timeInMillis, FORMAT_DATE);
    }

    /**
     * Shifts the instant back by (target raw offset − default raw offset). For example, with a UTC
     * default zone and "Asia/Shanghai" (+28,800,000 ms), 28,800,000 is subtracted. Raw offsets
     * ignore daylight saving, and an unknown id resolves to GMT.
     */
    public static long adjustToTimeZone(String zoneId, long timeInMillis) {
        TimeZone tz = TimeZone.getDefault();
        int curTimeZoneOffset = tz.getRawOffset();
        TimeZone destTz = TimeZone.getTimeZone(zoneId);
        int newTimeZoneOffset = destTz.getRawOffset();
        // 减去目标时区与本地时区的偏移差
        int timeZoneOffset = newTimeZoneOffset - curTimeZoneOffset;
        Date adjustedTime = new Date(timeInMillis - (long) timeZoneOffset);
        return adjustedTime.getTime();
    }

    public static String formatDate(Date date) {
        return formatDate(date, FORMAT_DATE);
    }

    public static String formatTime(long timeInMillis) {
        return formatMillis(timeInMillis, FORMAT_TIME);
    }

    public static String formatDateTime(long timeInMillis) {
        return formatMillis(timeInMillis, FORMAT_DATE_TIME);
    }

    public static String formatDateTimeMinute(long timeInMillis) {
        return formatMillis(timeInMillis, FORMAT_DATE_TIME_MINUTE);
    }

    public static String formatMonthDay(long timeInMillis) {
        return formatMillis(timeInMillis, FORMAT_MONTH_DAY);
    }

    /**
     * 格式化时间（长整型转 String 类型）
     *
     * @param timeInMillis
     * @return
     */
    public static String formatMillis(long timeInMillis, String dateFormat) {

        // Applies the same digit rule as DateFormatUtils.formatTimestamp: 0 or any length other
        // than 10 or 13 digits gives "", and a 10-digit value is multiplied by 1000 first.
        if (0 == timeInMillis) {
            return "";
        }
        if (String.valueOf(timeInMillis).length() == 10) {
            timeInMillis = timeInMillis * 1000;
        }
        if (String.valueOf(timeInMillis).length() != 13) {
            return "";
        }
        Date date = new Date(timeInMillis);
        return formatDate(date, dateFormat);
    }

    /**
     * 时间（String -- Millis）
     *
     * @param sDate
     * @param sFormatString
     * @return
     */
    public static long parseDateMillis(String sDate, String sFormatString) {
        // Parses in the default locale and zone; a failure returns 0.
        SimpleDateFormat sdf = new SimpleDateFormat(sFormatString);
        long millis = 0;
        try {
            Date date = sdf.parse(sDate);
            millis = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return millis;
    }

    public static String formatYear(long timemStamp) {
        return formatMillis(timemStamp, FORMAT_YEAR);
    }


    /**
     * 获得当前时间戳（精确到毫秒）
     */
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /***
     * 毫秒时间戳转换为秒（四舍五入）
     *
     */
    public static long toSeconds(long second) {
        // The argument is in milliseconds despite its name. Division by 1000d keeps the fraction
        // for Math.round: 1499 gives 1 and 1500 gives 2.
        return Math.round(second / 1000d);
    }

    /**
     * 格式化当前时间
     */
    public static String formatNow() {
        // Goes through formatDate(long), so only the FORMAT_DATE part "yyyy-MM-dd" is produced,
        // with no time.
        return formatDate(currentTimeMillis());
    }

    /**
     * 格式化当前时间
     */
    public static String formatNow(String dateFormat) {
        return formatMillis(currentTimeMillis(), dateFormat);
    }

    /**
     * 是否是同一天
     */
    public static boolean isSameDay(Date startDate,
                                    Date endDate) {
        // Compares year, month and day-of-month in the default zone, so 23:59 and 00:01 on the
        // next day are different days.
        Calendar startDay = Calendar.getInstance();
        startDay.setTime(startDate);
        Calendar endDay = Calendar.getInstance();
        endDay.setTime(endDate);
        return startDay.get(Calendar.YEAR) == endDay.get(Calendar.YEAR)
                && startDay.get(Calendar.MONTH) == endDay.get(Calendar.MONTH)
                && startDay.get(Calendar.DAY_OF_MONTH) == endDay.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 获取时间毫秒值（获取某一天的零时）
     */
    public static long getDayStartByDate(long timeInMillis) {
        // The year, month and day are read through SimpleDateFormat strings in the default zone.
        // Month − 1 is needed because Calendar months are zero-based, so "10" becomes 9 (October).
        // set(y, m, d) keeps the current time of day, which the following lines zero.
        Calendar calendar = Calendar.getInstance();
        calendar.set(getYear(timeInMillis), getMonth(timeInMillis) - 1, getDayOfMonth(timeInMillis));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis();
    }

    /**
     * 获取给定日期所在日期的起始时间
     * 例如：2017-10-11 20:20:20 -> 2017-10-11 00:00:00
     * @param timeInMillis
     * @return
     */
    public static long getDayStart(long timeInMillis) {
        // Keeps the calendar date of the input in the default zone and zeroes every time field,
        // e.g. 2017-10-11 20:20:20.500 becomes 2017-10-11 00:00:00.000.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * 获取给定日期所在日期的结束时间
     * @param timeInMillis
     * @return
     */
    public static long getDayEnd(long timeInMillis) {
        // Sets 23:59:59 but leaves the millisecond field as it was in the input, so the result
        // falls between 23:59:59.000 and 23:59:59.999.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MINUTE, 59);
        return calendar.getTimeInMillis();
    }

    /**
     * 计算两日期之间的天数
     *
     * @param startDate
     * @param endDate
     * @return
     */
    public static long daysBetween(Date startDate, Date endDate) {
        // 设置开始时间为0点
        Calendar cal = Calendar.getInstance();
        // Both dates are truncated to local midnight, and the difference is divided by a 24 h day
        // and rounded. A 23 h daylight-saving day (82,800,000 ms ≈ 0.96) therefore still counts as
        // 1. The result is negative when endDate is before startDate.
        cal.setTime(startDate);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        startDate = cal.getTime();
        // 设置结束时间为0点
        cal.setTime(endDate);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        endDate = cal.getTime();

        long days = 0;
        days = Math.round((double) (endDate.getTime() - startDate.getTime()) / MILLIS_PER_DAY);
        return days;
    }

    /**
     * 获取日期的天
     *
     * @param timeInMillis
     * @return
     */
    public static int getDayOfMonth(long timeInMillis) {
        // SimpleDateFormat.format accepts a Number as epoch milliseconds, so the long is boxed and
        // formatted in the default zone; "05" parses to 5.
        SimpleDateFormat sdf = new SimpleDateFormat("dd");
        String date = sdf.format(timeInMillis);
        return Integer.parseInt(date);
    }

    /**
     * 获取日期的月
     *
     * @param timeInMillis
     * @return
     */
    public static int getMonth(long timeInMillis) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM");
        String date = sdf.format(timeInMillis);
        return Integer.parseInt(date);
    }

    /**
     * 获取日期的年
     *
     * @param timeInMillis
     * @return
     */
    public static int getYear(long timeInMillis) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        String date = sdf.format(timeInMillis);
        return Integer.parseInt(date);
    }

    /**
     * 某天所在周的起始日期（周一零时）
     *
     * @param libDate
     * @return
     */
    public static long getWeekStart(long libDate) {
        Calendar calTime;
        Date date = new Date(libDate);
        calTime = Calendar.getInstance();
        calTime.setTime(date);

        // 获取那天是一周中的第几天
        int dayOfWeek;
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. Sunday is mapped to 8 so that 2 − 8 =
        // −6 steps back to the previous Monday; Monday (2) moves 0 days and Wednesday (4) moves
        // −2. getDayStartByDate then zeroes the time.
        if ((dayOfWeek = calTime.get(Calendar.DAY_OF_WEEK)) == 1) {
            dayOfWeek = 7 + dayOfWeek;
        }
        // 在日期月加加减天数即可
        calTime.add(Calendar.DAY_OF_MONTH, 2 - dayOfWeek);

        return getDayStartByDate(calTime.getTimeInMillis());
    }

    /**
     * 某天所在月的起始日期（1号零时）
     *
     * @param libDate
     * @return
     */
    public static long getMonthStart(long libDate) {
        Calendar calTime;
        Date date = new Date(libDate);
        calTime = Calendar.getInstance();
        calTime.setTime(date);

        // Moves to day 1 of the input's month, using month − 1 for Calendar's zero-based months;
        // the time is zeroed by getDayStartByDate.
        calTime.set(getYear(libDate), getMonth(libDate) - 1, 1);

        return getDayStartByDate(calTime.getTimeInMillis());
    }

    /**
     * 创建Calendar实例对象
     * @param timeMills 毫秒值
     * @return
     */
    public static Calendar toCalendar(long timeMills) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMills);
        return calendar;
    }

    /**
     * 获取两日期天数差值---闭区间，无时间差
     * @param startDate
     * @param endDate
     * @return
     */
    public static int countDaysInclusive(long startDate,long endDate) {
        // Returns −1 when endDate is not later than startDate, even on the same day. Otherwise it
        // counts both end days: Oct 11 23:00 to Oct 13 01:00 truncates to a 2-day gap and returns
        // 3, and 10:00 to 11:00 on one day returns 1.
        if (endDate <= startDate) {
            return -1;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startDate);
        calendar.set(Calendar.HOUR_OF_DAY,0);
        calendar.set(Calendar.MINUTE,0);
        calendar.set(Calendar.SECOND,0);
        calendar.set(Calendar.MILLISECOND,0);

        long tempStartDate = calendar.getTimeInMillis();

        calendar.setTimeInMillis(endDate);
        calendar.set(Calendar.HOUR_OF_DAY,0);
        calendar.set(Calendar.MINUTE,0);
        calendar.set(Calendar.SECOND,0);
        calendar.set(Calendar.MILLISECOND,0);

        long tempEndDate = calendar.getTimeInMillis();

        return (int) Math.round((double) (tempEndDate - tempStartDate) / MILLIS_PER_DAY) + 1;
    }

    public static String getTimeZoneName() {
        // Short name of the default zone's standard time, with daylight saving not applied.
        return TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
    }

}
