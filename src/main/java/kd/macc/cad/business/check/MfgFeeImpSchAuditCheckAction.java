/*
 * Fails the check when any actual fee import scheme bill for the context's org and cost account is
 * still in status "A" or "B", optionally limited to the context's cost centers. Each returned row
 * is added as a detail with its bill number and cost center, and a summary with the detail count
 * is always set.
 */
package kd.macc.cad.business.check;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;

/**
 * 校验费用引入方案是否全部审核。
 */
public class MfgFeeImpSchAuditCheckAction extends AbstractSingleCalcCheckAction {
    @Override
    public void doCheck() {
        CalcCheckContext context = getContext();
        List<Long> costCenterIds = context.getCostCenterIds();

        List<QFilter> filters = new ArrayList<>();
        QFilter orgCostAccountFilter = getOrgCostAccountFilter(context);
        filters.add(orgCostAccountFilter);
        if (!CadEmptyUtils.isEmpty(costCenterIds)) {
            // An empty cost center list adds no cost center condition, so bills for every cost
            // center are checked.
            filters.add(new QFilter("entryentity.costcenter","in", costCenterIds));
        }
        filters.add(new QFilter("billstatus","in", new String[] { "A", "B" }));
        // The query reads one row per entry, so a bill with several cost center entries yields one
        // detail per entry.
        DataSet unAuditBills = QueryServiceHelper.queryDataSet(super.getAlgoKey("doCheck"), "sca_mfgfeeimpsch", "billno,entryentity.costcenter costcenter",
                filters.toArray(new QFilter[0]), null);
        String detailDesc = ResManager.loadKDString("单据“%s”未审核。",
                "MfgFeeImpSchAuditCheckAction_0",
                "macc-cad-business", new Object[0]);
        if (!unAuditBills.isEmpty()) {
            while (unAuditBills.hasNext()) {
                Row row = unAuditBills.next();
                String billno = row.getString("billno");
                CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
                info.setCostCenter(row.getLong("costcenter"));
                info.setCheckDetailResult(String.format(detailDesc, billno));
                getSingleCheckContext().getCheckDetailResult().add(info);
            }
            getSingleCheckContext().setPass(false);
        }

        // The count is the size of the detail list, which counts entry rows rather than distinct
        // bills; when nothing is found it reports zero while the check stays passed.
        String checkDesc = String.format(ResManager.loadKDString("存在%s张“实际费用引入方案”未审核。",
                "MfgFeeImpSchAuditCheckAction_2",
                "macc-cad-business", new Object[0]), getSingleCheckContext().getCheckDetailResult().size());
        getSingleCheckContext().setCheckResult(checkDesc);
    }
}
