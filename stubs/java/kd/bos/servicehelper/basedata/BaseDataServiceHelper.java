// Stand-in for the Cosmic platform's kd.bos.servicehelper.basedata.BaseDataServiceHelper (written from this project's callers).
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Base data as seen by a using org, its control strategy, and exchange rates. This stand-in has no
 * assignment of base data to orgs: all base data is shared by every org (control strategy "5", global share).
 */
public class BaseDataServiceHelper {

    public static final String CTRL_GLOBAL_SHARE = "5";

    public static DynamicObjectCollection queryBaseData(String entityName, Long useOrgId, QFilter filter, String selectFields) {
        return QueryServiceHelper.query(entityName, selectFields, filter == null ? null : filter.toArray());
    }

    public static String getBdCtrlStrgy(String entityName, String orgId) {
        return CTRL_GLOBAL_SHARE;
    }

    public static BigDecimal getExchangeRate(Long exRateTableId, Long srcCurrencyId, Long tarCurrencyId, Date date) {
        throw new UnsupportedOperationException("data layer: see issue 3");
    }
}
