/*
 * Formats millisecond values as local date and time strings or as hour and minute durations.
 */
package com.quadavan.privilege.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FormatDataUtil {

    /**
     * Date and time, e.g. "2017-03-08 14:05".
     */
    public static String getTimeStr(long millis) {
        // Each call makes a new SimpleDateFormat, since that class is not thread-safe. The default
        // time zone applies.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(millis));
    }

    /**
     * The day, e.g. "2017-03-08".
     */
    public static String getDateStr(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(millis));
    }

    /**
     * A remaining duration in hours and minutes, e.g. "2小时5分钟".
     */
    public static String getDurationStr(long millis) {
        // Example: 7500000 ms gives 2 hours, and 125 % 60 = 5 minutes, so "2小时5分钟". Seconds are
        // truncated, and under an hour only minutes show, so 59999 ms gives "0分钟".
        long hours = millis / (60 * 60 * 1000);
        long minutes = millis / (60 * 1000) % 60;
        return hours > 0 ? hours + "小时" + minutes + "分钟" : minutes + "分钟";
    }
}
