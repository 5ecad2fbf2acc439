/*
 * Reads custom cost driver entries in status C for one org, cost account, app number and the
 * period's bookdate range, and sums their quantities per cost centre, driver and cost object.
 */
package kd.macc.cad.algox.mfgfee.helper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本动因标准值：取自定义成本动因单（sca_diycostdriver）在期间内（记账日期）已审核的动因数量
 */
public class MfgfeeAllocHelper {

    /**
     * 按成本中心、成本动因、成本对象汇总动因标准值
     *
     * @param sumByCostCenter true 时汇总到成本中心（costobject 为 0）
     * @return DataSet(costcenter, costdriver, costobject, value)
     */
    public DataSet getCostdriverStdVal(Long orgId, Long costAccountId, Long periodId, String appnum,
                                       List<Long> costDriverIds, boolean sumByCostCenter) {
        // The period must exist, because its begin and end dates are read without a null check;
        // both bounds are inclusive.
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,enddate",
                new QFilter("id", QCP.equals, periodId).toArray());
        QFilter filter = new QFilter("org", QCP.equals, orgId);
        filter.and("costaccount", QCP.equals, costAccountId);
        filter.and("appnum", QCP.equals, appnum);
        filter.and("billstatus", QCP.equals, "C");
        filter.and("costdriver", QCP.in, costDriverIds);
        filter.and("bookdate", ">=", period.getDate("begindate"));
        filter.and("bookdate", "<=", period.getDate("enddate"));
        DataSet ds = QueryServiceHelper.queryDataSet(MfgfeeAllocHelper.class.getName() + ".getCostdriverStdVal",
                "sca_diycostdriver", "entryentity.costcenter costcenter,costdriver,entryentity.costobject costobject,entryentity.qty value",
                filter.toArray(), null);
        if (sumByCostCenter) {
            // Replacing costobject with 0 before grouping merges every cost object of a centre
            // into one row per centre and driver.
            ds = ds.select("costcenter,costdriver,0L as costobject,value");
        }
        // The caller owns the returned DataSet and must close it, as getDriverValues does with
        // try-with-resources.
        return ds.groupBy(new String[]{"costcenter", "costdriver", "costobject"}).sum("value").finish();
    }
}
