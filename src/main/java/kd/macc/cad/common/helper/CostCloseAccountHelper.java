/*
 * Answers whether a period is closed with a single exists query for an sca_closeaccount row that
 * matches all four keys and has isclose set to true.
 */
package kd.macc.cad.common.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Period closing per accounting org + production org + cost account + period. */
public class CostCloseAccountHelper {

    public static boolean checkIsCloseAccount(Long orgId, Long manuOrgId, Long costAccountId, Long periodId) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("manuorg", "=", manuOrgId);
        filter.and("costaccount", "=", costAccountId);
        filter.and("period", "=", periodId);
        // Rows that exist but are not flagged as closed count as open.
        filter.and("isclose", "=", Boolean.TRUE);
        return QueryServiceHelper.exists("sca_closeaccount", filter.toArray());
    }
}
