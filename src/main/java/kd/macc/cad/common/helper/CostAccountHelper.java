/*
 * Looks up cost accounts in cal_bd_costaccount. One method picks an accounting org's default
 * enabled account; the other follows an account to its org and asks OrgHelper whether that org
 * runs multiple factories.
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CostAccountHelper {

    /** The main enabled cost account of the accounting org (the first one by number if none is main), or null. */
    public static Long getCostAccountByOrg(Long orgId, String appnum) {
        QFilter filter = new QFilter("calorg", "=", orgId);
        filter.and("enable", "=", Boolean.TRUE);
        // Sorting by number makes the fallback deterministic. With A01 (not main) and A02 (main),
        // A02 is returned; if neither is main, A01 is returned.
        DynamicObjectCollection accounts = QueryServiceHelper.query("cal_bd_costaccount", "id,ismainaccount",
                filter.toArray(), "number asc");
        Long result = null;
        for (DynamicObject account : accounts) {
            if (account.getBoolean("ismainaccount")) {
                return account.getLong("id");
            }
            if (result == null) {
                result = account.getLong("id");
            }
        }
        return result;
    }

    public static Boolean isEnableMulFactory(Long costAccountId) {
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "calorg",
                new QFilter("id", "=", costAccountId).toArray());
        // An unknown account gives false, not null, so callers can unbox the result.
        return account != null && OrgHelper.isOrgEnableMultiFactory(account.getLong("calorg"));
    }
}
