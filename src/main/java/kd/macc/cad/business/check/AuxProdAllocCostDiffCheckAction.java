/*
 * Flags expense items whose amounts on auxiliary production allocation bills differ from the
 * amounts produced by their source data. doCheck builds per-item source totals from a
 * manufacturing set and a non-production set, and getAuxProdDataSet builds per-item bill totals.
 * The two sides are joined in both directions and kept where the amounts differ. Each differing
 * item becomes one detail line, and the single-check context is then marked as failed.
 */
package kd.macc.cad.business.check;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.check.CalcCheckHelper;
import kd.macc.cad.common.helper.OrgHelper;

/**
 * 辅助生产生成费用比较检查
 */
public class AuxProdAllocCostDiffCheckAction extends AbstractSingleCalcCheckAction {
    @Override
    protected void doCheck() {
        CalcCheckContext context = getContext();

        DataSet mfgDataSet = CalcCheckHelper.getMfgDataSet("B", context);
        DataSet nonProdDataSet = CalcCheckHelper.getNonProdDataSet(context, 5L);
        // Each union input is grouped by expense item number and name and its amount summed,
        // giving one source total per item.
        DataSet billDataSet = mfgDataSet.union(nonProdDataSet).groupBy(new String[]{"expNumber", "expName"}).sum("amount").finish();
        // 生成分配单的金额
        billDataSet = billDataSet.filter("amount != 0");
        // 辅助生产分配单的金额
        DataSet auxDataSet = getAuxProdDataSet(context);
        // 将生成的金额更新到分配单上，便于对比
        DataSet auxDs = auxDataSet.leftJoin(billDataSet).on("expNumber", "expNumber").select(auxDataSet.getRowMeta().getFieldNames(),
                new String[]{"amount"}).finish().filter("auxamount != amount");
        // 将分配单的金额更新到生产的金额上，便于对比
        DataSet billDs = billDataSet.leftJoin(auxDataSet).on("expNumber", "expNumber").select(billDataSet.getRowMeta().getFieldNames(), new String[]{"auxamount"}).finish().filter("auxamount != amount");
        // 两个数据集合并，查出不匹配的费用项目
        billDataSet = billDs.union(auxDs).groupBy(new String[]{"expNumber", "expName"}).finish();
        // When no item differs, the method returns without touching the single-check context, so
        // its pass state stays as it was.
        if (billDataSet.isEmpty()) {
            return;
        }

        String checkDesc = ResManager.loadKDString("请检查辅助生产分配单数据是否正确。", "AuxProdAllocCostDiffCheckAction_0", "macc-cad-business", new Object[0]);
        String detailDesc = ResManager.loadKDString("辅助生产分配单下，“%1$s/%2$s”费用导入与源单金额不一致。", "AuxProdAllocCostDiffCheckAction_2", "macc-cad-business", new Object[0]);
        // Each remaining row is one distinct mismatched item, because the final groupBy merges
        // rows found from both join directions; the detail text fills %1$s with the item number
        // and %2$s with its name.
        Iterator<Row> iterator = billDataSet.iterator();
        while (iterator.hasNext()) {
            Row next = iterator.next();
            CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
            info.setCheckDetailResult(String.format(detailDesc, next.getString("expNumber"), next.getString("expName")));
            getSingleCheckContext().getCheckDetailResult().add(info);
        }
        // Failure and the summary text are set only after every detail entry has been added.
        getSingleCheckContext().setPass(false);
        getSingleCheckContext().setCheckResult(checkDesc);

    }

    /**
     * Sums allocated amounts per expense item, as auxamount, over bills of the context's org, cost
     * account, period and app. Non-public bills read entry-level amounts. Public bills read
     * sub-entry amounts.
     */
    private DataSet getAuxProdDataSet(CalcCheckContext context) {
        QFilter filter0 = new QFilter("org", QCP.equals, context.getOrgId());
        filter0.and("costaccount", QCP.equals, context.getCostAccountId());
        filter0.and("period", QCP.equals, context.getPeriodId());
        filter0.and("appnum", QCP.equals, context.getAppNum());

        // filter1 selects non-public bills, while filter2 selects public bills whose allocstatus
        // is "2"; each is paired with filter0 in its own query.
        QFilter filter1 = new QFilter("publicaux", QCP.equals, false);

        QFilter filter2 = new QFilter("publicaux", QCP.equals, true);
        filter2.and("allocstatus", QCP.equals, "2");

        // The cost-center restriction is added to filter0 before either query runs, so it narrows
        // both the non-public and the public results.
        if (!context.getManuOrgIds().isEmpty()) {
            Set<Long> centerIds = OrgHelper.getCenterIdsByManuOrgIds(context.getOrgId(), new ArrayList(context.getManuOrgIds()), context.getAppNum());
            filter0.and("costcenter", QCP.in, centerIds);
        }

        DataSet nonPubDataSet = QueryServiceHelper.queryDataSet("AuxProdAllocCostDiffCheckAction_getAuxProdDataSet", "cad_auxprodalloc",
                "parallelentity.parexpenseitem.number as expNumber,parallelentity.parexpenseitem.name as expName,parallelentity.parallocamount as auxamount",
                new QFilter[]{filter0, filter1}, null);

        // filter0 is changed only after the non-public query has been built, so this orgduty
        // exclusion applies to the public sub-entry query alone; moving it earlier would also
        // filter non-public bills.
        filter0.and("parallelentity.parallelsubentity.parsubcostcenter.orgduty.number", QCP.not_equals, "5");

        DataSet pubDataSet = QueryServiceHelper.queryDataSet("AuxProdAllocCostDiffCheckAction_getAuxProdDataSet_2", "cad_auxprodalloc",
                "parallelentity.parallelsubentity.parsubexpenseitem.number as expNumber,parallelentity.parallelsubentity.parsubexpenseitem.name as expName,parallelentity.parallelsubentity.parsubamt as auxamount",
                new QFilter[]{filter0, filter2}, null);

        // An item present in both queries ends up as a single row whose auxamount is the sum of
        // both parts.
        return nonPubDataSet.union(pubDataSet).groupBy(new String[]{"expNumber", "expName"}).sum("auxamount").finish();

    }


}
