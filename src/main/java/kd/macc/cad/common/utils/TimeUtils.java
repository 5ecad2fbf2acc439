/*
 * Delegates to DateUtils to get the start of the given date's day.
 */
package kd.macc.cad.common.utils;

import java.util.Date;

/**
 * 时间工具
 */
public class TimeUtils {

    public static Date getDayStartTime(Date date) {
        return DateUtils.getDayStartTime(date);
    }
}
