/*
 * Static pass-throughs to DateUtils for the default effective date, the default expiry date and
 * date formatting, so algorithm code has one entry point.
 */
package kd.macc.cad.algox.function;

import java.util.Date;

import kd.macc.cad.common.utils.DateUtils;

/**
 * 算法侧时间工具，默认生/失效日期与DateUtils一致
 */
public class TimeUtils {

    public static Date getDefaultEffectDate() {
        return DateUtils.getDefaultEffectDate();
    }

    public static Date getDeFaultExpDate() {
        return DateUtils.getDeFaultExpDate();
    }

    public static String formatDate(Date date, String pattern) {
        return DateUtils.formatDate(date, pattern);
    }
}
