/*
 * Moves a date to the first or the last millisecond of its own day, using the JVM's default time
 * zone and locale calendar.
 */
package kd.scmc.im.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

    /**
     * 当天 00:00:00.000
     */
    public static Date getDayStartTime(Date date) {
        return dayTime(date, 0, 0, 0, 0);
    }

    /**
     * 当天 23:59:59.999
     */
    public static Date getDayEndTime(Date date) {
        return dayTime(date, 23, 59, 59, 999);
    }

    /**
     * A null date makes Calendar.setTime throw NullPointerException.
     */
    private static Date dayTime(Date date, int hour, int minute, int second, int millis) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, second);
        c.set(Calendar.MILLISECOND, millis);
        return c.getTime();
    }
}
