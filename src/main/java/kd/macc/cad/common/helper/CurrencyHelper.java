/*
 * Reads currency data for a cost account through its accounting policy. Each method runs one
 * cal_bd_costaccount query with a dotted path to the field.
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The currency of a cost account: the currency of its accounting policy. */
public class CurrencyHelper {

    public static Long getCurrency(Long costAccountId) {
        DynamicObject row = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.currency currency",
                new QFilter("id", "=", costAccountId).toArray());
        // An unknown account gives 0L, not null.
        return row == null ? 0L : row.getLong("currency");
    }

    public static Integer getAmtprecision(Long costAccountId) {
        DynamicObject row = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.currency.amtprecision amtprecision",
                new QFilter("id", "=", costAccountId).toArray());
        // Here an unknown account gives null instead, so unboxing the result straight into an int
        // would throw.
        return row == null ? null : row.getInt("amtprecision");
    }
}
