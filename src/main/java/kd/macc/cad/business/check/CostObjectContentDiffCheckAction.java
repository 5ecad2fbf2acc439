/*
 * Fails the check when LogarithmHelper.getCostObjectLogarithm returns any row for the accounting
 * org and period. The filter limits rows to audited cost objects whose bookdate lies in the period
 * and whose manuorg is among the allowed production orgs. It also applies the context's cost
 * centers when there are any, along with the check's cost object scope. The allowed production
 * orgs feed both the filter and the logarithm parameters, and the cost centers in those parameters
 * come from CostCenterHelper for the org.
 */
package kd.macc.cad.business.check;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.constants.LogarithmParam;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.LogarithmHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 子成本对象内容
 */
public class CostObjectContentDiffCheckAction extends AbstractSingleCalcCheckAction {

    @Override
    protected void doCheck() {

        //组织是否启用多工厂属性
        CalcCheckContext context=getContext();
        Long org=context.getOrgId();
        boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(org);

        List<Long> permProOrgsByAccOrg = new ArrayList<>(10);
        // Without the multi-factory setting, the allowed orgs are those the user may view for
        // cad_costobjectlogarithm. With it, the context's manufacturing orgs are used.
        if(orgEnableMultiFactory ==false){
            // 获取用户有权限查看的成本中心工厂
            permProOrgsByAccOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(context.getOrgId(), "cad_costobjectlogarithm", context.getAppNum());
        }else {
            // 成本中心范围内的核算到成本对象的工序的工厂内容页面需要控制物料工厂的权限，只能显示核算组织下该有权限查看的工厂范围内的内容
            permProOrgsByAccOrg.addAll(context.getManuOrgIds());
        }

        //控制成本中心，生产组织必须传值
        QFilter filter = new QFilter("org", "=", context.getOrgId());
        filter.and(new QFilter("billstatus", "=", "C"));//单据状态为已审核
        filter.and(new QFilter("manuorg", "in", permProOrgsByAccOrg));
        filter.and(new QFilter("bookdate",">=",context.getPeriodStartDate()));//成本对象子表账簿日期
        filter.and(new QFilter("bookdate","<=",context.getPeriodEndDate()));
        // An empty cost center list in the context means the filter does not restrict by cost
        // center.
        if (!CadEmptyUtils.isEmpty(context.getCostCenterIds())) {
            filter.and(new QFilter("costcenter", "in", context.getCostCenterIds()));
        }
        filter.and(getCheckCostobjectQFilter(context, "id"));

        //实际数据对数库
        LogarithmParam logarithmParam = new LogarithmParam();
        logarithmParam.setOrgId(org);
        logarithmParam.setAppnum(context.getAppNum());
        logarithmParam.setStartDate(context.getPeriodStartDate());
        logarithmParam.setEndDate(context.getPeriodEndDate());
        logarithmParam.setBizorgIds(permProOrgsByAccOrg);
        //核算组织下的成本中心
        List<Long> costCenterIds = CostCenterHelper.getCostCenterByOrg(logarithmParam.getOrgId(), new Long[]{4L});
        logarithmParam.setCostCenterIds(costCenterIds);
        DataSet dataSet = LogarithmHelper.getCostObjectLogarithm(logarithmParam, filter,getAlgoKey("queryData"));
        // No detail rows are added; a non-empty result only sets the fail state and the summary
        // text.
        if (!dataSet.isEmpty()) {
            String detailDesc =ResManager.loadKDString("查看详情", "CostObjectContentDiffCheckAction_0", "macc-cad-business", new Object[0]);
            this.getSingleCheckContext().setPass(false);
            this.getSingleCheckContext().setCheckResult(detailDesc);
        }

    }
}
