// Stand-in for the inventory-accounting app's micro-service fi/cal CalCostPriceService (written from this project's callers).
package kd.fi.cal.mservice;

import java.util.Set;

import kd.bos.algo.impl.Sources;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Period-begin balances (cal_balance) handed over as a cached DataSet, read back by Algo.getCacheDataSet(id). */
public class CalCostPriceService {

    /** Rows material, costelement, costsubelement, baseqty, actualcost of the account/period, storage orgs and materials (always per element). */
    public String getPeriodBeginCostPriceByCache(Long costAccountId, Long periodId, Set<Long> storageOrgIds, Set<Long> materialIds,
                                                 Boolean byElement) {
        QFilter filter = new QFilter("costaccount", "=", costAccountId).and("period", "=", periodId).and("material", "in", materialIds);
        if (storageOrgIds != null && !storageOrgIds.isEmpty()) {
            filter.and("storageorgunit", "in", storageOrgIds);
        }
        return Sources.cache(QueryServiceHelper.queryDataSet(CalCostPriceService.class.getName(), "cal_balance",
                "material,costelement,costsubelement,periodbeginqty as baseqty,periodbeginactualcost as actualcost", filter.toArray(), null));
    }
}
