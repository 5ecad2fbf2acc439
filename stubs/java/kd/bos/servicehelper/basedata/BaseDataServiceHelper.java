// Stand-in for the Cosmic platform's kd.bos.servicehelper.basedata.BaseDataServiceHelper (written from this project's callers).
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Base data as seen by a using org, its control strategy, and exchange rates. This stand-in has no
 * assignment of base data to orgs: all base data is shared by every org (control strategy "5", global share).
 * Exchange rates: bd_exrate rows (exratetable, orgcur source currency, cur target currency, excval, effectdate, expirydate).
 */
public class BaseDataServiceHelper {

    public static final String CTRL_GLOBAL_SHARE = "5";

    public static DynamicObjectCollection queryBaseData(String entityName, Long useOrgId, QFilter filter, String selectFields) {
        return QueryServiceHelper.query(entityName, selectFields, filter == null ? null : filter.toArray());
    }

    public static String getBdCtrlStrgy(String entityName, String orgId) {
        return CTRL_GLOBAL_SHARE;
    }

    /** Rate from source to target currency on the date (1 for the same currency; a reverse rate inverted); null when none is kept. */
    public static BigDecimal getExchangeRate(Long exRateTableId, Long srcCurrencyId, Long tarCurrencyId, Date date) {
        if (srcCurrencyId.equals(tarCurrencyId)) {
            return BigDecimal.ONE;
        }
        BigDecimal rate = rate(exRateTableId, srcCurrencyId, tarCurrencyId, date);
        if (rate == null) {
            BigDecimal reverse = rate(exRateTableId, tarCurrencyId, srcCurrencyId, date);
            rate = reverse == null || reverse.signum() == 0 ? null : BigDecimal.ONE.divide(reverse, 10, RoundingMode.HALF_UP);
        }
        return rate;
    }

    private static BigDecimal rate(Long exRateTableId, Long orgCur, Long cur, Date date) {
        Date day = DateUtils.truncate(date, java.util.Calendar.DATE);
        QFilter filter = new QFilter("exratetable", "=", exRateTableId).and("orgcur", "=", orgCur).and("cur", "=", cur)
                .and("effectdate", "<=", day).and("expirydate", ">=", day);
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_exrate", "excval", filter.toArray(), "effectdate desc", 1);
        return rows.isEmpty() ? null : rows.get(0).getBigDecimal("excval");
    }
}
