/*
 * Date helpers for parsing and formatting, comparing dates by day, and shifting a date by seconds
 * or days. Parsing goes through one private method that turns format errors into a KDBizException,
 * and the day-based methods first cut the time to midnight in the JVM's default time zone.
 */
package kd.macc.cad.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 日期工具
 */
public class DateUtils {

    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /** 默认生效日期 */
    private static final String DEFAULT_EFFECT_DATE = "1900-01-01";
    /** 默认失效日期(永不失效) */
    private static final String DEFAULT_EXP_DATE = "2099-12-31";

    public static Date getDefaultEffectDate() {
        return parse(DEFAULT_EFFECT_DATE, DATE_FORMAT);
    }

    public static Date getDeFaultExpDate() {
        return parse(DEFAULT_EXP_DATE, DATE_FORMAT);
    }

    public static String formatDate(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        // A new SimpleDateFormat is built on every call, because that class is not thread-safe and
        // must not be shared between threads.
        return new SimpleDateFormat(pattern).format(date);
    }

    public static Date parseDate(String dateStr) {
        return parse(dateStr, DATETIME_FORMAT);
    }

    public static Date parseShortDate(String dateStr) {
        return parse(dateStr, DATE_FORMAT);
    }

    /**
     * 按天比较：date1不早于date2时返回true
     */
    public static boolean compareDate(Date date1, Date date2) {
        // Both dates are cut to midnight first, so the time of day is ignored: late on one day
        // compared with early on the same day is still true.
        return getDayStartTime(date1).compareTo(getDayStartTime(date2)) >= 0;
    }

    /**
     * 价格取数日期：优先审核日期，无审核日期取记账日期
     */
    public static Date getPriceDate(Date auditDate, Date bookDate) {
        return auditDate != null ? auditDate : bookDate;
    }

    public static Date getCurrentSystemTime() {
        return new Date();
    }

    /**
     * Unlike getCurrentSystemTime, which reads the local JVM clock, this takes the current time
     * from the platform's time service.
     */
    public static Date getTimeServiceNow() {
        return TimeServiceHelper.now();
    }

    public static Date getDayStartTime(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    public static Date getDayEndTime(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * 往前推seconds秒，负数则往后推
     */
    public static Date getLastSecond(Date date, int seconds) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // The sign is flipped, so positive seconds move the date earlier; for example 60 gives one
        // minute before.
        cal.add(Calendar.SECOND, -seconds);
        return cal.getTime();
    }

    /**
     * 往前推days天的当天开始时间，-1为明天开始时间
     */
    public static Date getPreSeveralBeginDay(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(getDayStartTime(date));
        // For example, days 1 gives the start of yesterday and days 0 the start of today.
        cal.add(Calendar.DAY_OF_MONTH, -days);
        return cal.getTime();
    }

    private static Date parse(String dateStr, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(dateStr);
        } catch (ParseException e) {
            // The checked ParseException becomes a business exception that names the bad input, so
            // callers need no try block.
            throw new KDBizException(String.format(ResManager.loadKDString("日期格式错误：%s", "DateUtils_0", "macc-cad-common"), dateStr));
        }
    }
}
