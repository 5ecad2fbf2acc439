/*
 * Compares non-production allocation amounts with the data set from
 * CalcCheckHelper.getMfgDataSet("A"), matching rows by cost center number and expense item number.
 * Two left joins are made, one from each side, so a difference is found whichever side holds the
 * row, and only rows whose amounts differ are kept. The two results are combined and grouped so
 * each cost center and expense item pair is reported once. Each pair becomes a detail tagged with
 * its cost center id, and any detail marks the check as failed.
 */
package kd.macc.cad.business.check;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.check.CalcCheckHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;

/**
 * @Description 校验非生产分配单数据
 * 1.* 非生产分配单费用项目与源单数据存在没有差异
 */
public class NnoProdAllocCostDiffCheckAction extends AbstractSingleCalcCheckAction {

    @Override
    protected void doCheck() {
        // 非生产分配单与源单数据存在差异
        CalcCheckContext context = getContext();
        DataSet mfgDataSet = CalcCheckHelper.getMfgDataSet("A", context);
        DataSet nonProdDataSet = getNonProdDataSet(context);

        // Each non-production row takes the matching "amount" from the manufacturing side, and
        // only rows where it differs from "nonamount" are kept.
        DataSet resultDataSet = nonProdDataSet.leftJoin(mfgDataSet)
                .on("centerNumber", "centerNumber")
                .on("expNumber", "expNumber")
                .select(nonProdDataSet.getRowMeta().getFieldNames(), new String[]{"amount"})
                .finish()
                .filter("amount != nonamount");
        // The reverse join finds manufacturing rows whose amount differs from the non-production
        // total for the same cost center and expense item.
        mfgDataSet = mfgDataSet.leftJoin(nonProdDataSet)
                .on("centerNumber", "centerNumber")
                .on("expNumber", "expNumber")
                .select(mfgDataSet.getRowMeta().getFieldNames(), new String[]{"nonamount"})
                .finish()
                .filter("amount != nonamount");

        resultDataSet = resultDataSet.union(mfgDataSet);
        // Grouping on the five display fields with no aggregate removes pairs found by both joins,
        // so each mismatch gives one detail.
        resultDataSet = resultDataSet.groupBy(new String[]{"centerId", "centerNumber", "centerName", "expNumber", "expName"})
                .finish();

        // With no mismatched pair the check returns and leaves its pass state unchanged.
        if (resultDataSet.isEmpty()) {
            return;
        }

        String checkDesc = ResManager.loadKDString("请检查非生产分配单数据是否正确。",
                "NnoProdAllocCostDiffCheckAction_0",
                "macc-cad-business", new Object[0]);

        String detailDesc = ResManager.loadKDString("非生产分配单下，“%1$s/%2$s”下“%3$s/%4$s”费用导入与源单金额不一致。",
                "NnoProdAllocCostDiffCheckAction_2",
                "macc-cad-business", new Object[0]);
        Iterator<Row> iterator = resultDataSet.iterator();
        while (iterator.hasNext()) {
            Row next = iterator.next();

            CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
            info.setCostCenter(next.getLong("centerId"));
            info.setCheckDetailResult(String.format(detailDesc, next.getString("centerNumber"), next.getString("centerName"),
                    next.getString("expNumber"), next.getString("expName")));
            getSingleCheckContext().getCheckDetailResult().add(info);
        }
        getSingleCheckContext().setPass(false);
        getSingleCheckContext().setCheckResult(checkDesc);
    }

    private DataSet getNonProdDataSet(CalcCheckContext context) {
        QFilter filter = new QFilter("org", "=", context.getOrgId());
        filter.and("costaccount", "=", context.getCostAccountId());
        filter.and("period", "=", context.getPeriodId());
        filter.and("appnum", "=", context.getAppNum());
        // When the context names manufacturing orgs, rows are limited to cost centers of the
        // manufacturing orgs the user has permission on for cad_nonprodalloc.
        if (!context.getManuOrgIds().isEmpty()) {
            // 获取有权限的生产组织
            List<Long> manuOrgIds = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(context.getOrgId(),
                    "cad_nonprodalloc", context.getAppNum());
            Set<Long> centerIds = OrgHelper.getCenterIdsByManuOrgIds(context.getOrgId(),
                    manuOrgIds, context.getAppNum());
            filter.and("costcenter", "in", centerIds);
        }

        DataSet dataSet = QueryServiceHelper.queryDataSet("NnoProdAllocCostDiffCheckAction_getNonProdDataSet", "cad_nonprodalloc",
                "costcenter.id as centerId,costcenter.number as centerNumber,costcenter.name as centerName,expenseitem,expenseitem.number as expNumber,expenseitem.name as expName,amount as nonamount",
                new QFilter[]{filter}, null);
        // Allocation rows are summed per cost center and expense item, so several rows of 30 and
        // 70 are compared as one total of 100 against the manufacturing amount.
        dataSet = dataSet.groupBy(new String[]{"centerId", "centerNumber", "centerName", "expenseitem", "expNumber", "expName"})
                .sum("nonamount")
                .finish();
        return dataSet;
    }
}
