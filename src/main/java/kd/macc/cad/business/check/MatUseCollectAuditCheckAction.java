/*
 * Fails the check when unaudited material usage collection bills exist for the context's cost
 * objects. It adds one detail per bill, with the bill number and cost center, and a summary
 * holding the bill count. When no bills are returned, the method exits without adding details or
 * changing the pass flag.
 */
package kd.macc.cad.business.check;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class MatUseCollectAuditCheckAction extends AbstractSingleCalcCheckAction{
	@Override
	public void doCheck() {
		CalcCheckContext context = this.getContext();
		String querySql = "sca_matusecollect";
		// Only the app number "aca" switches the queried entity to aca_matusecollect; every other
		// app, including null, queries sca_matusecollect.
		if("aca".equals(context.getAppNum())){
			querySql = "aca_matusecollect";
		}
		// 根据成本对象过滤
		DynamicObject[] unAuditBills = getUnAuditCollectBills(querySql,context, getCheckCostobjectQFilter(context,"entryentity.costobject"));
		if(unAuditBills==null || CadEmptyUtils.isEmpty(unAuditBills)) return;
		String checkDesc = ResManager.loadKDString("存在%s张材料耗用归集单未审核。", "MatUseCollectAuditCheckAction_0",
				"macc-cad-business");
		checkDesc = String.format(checkDesc, unAuditBills == null ? 0 : unAuditBills.length);
		String detailDesc = ResManager.loadKDString("单据“%s”未审核。", "MatUseCollectAuditCheckAction_1",
				"macc-cad-business");
		// If three bills come back, the summary shows 3 and three detail entries are appended, one
		// per bill.
		for(DynamicObject matuseColl:unAuditBills){
			String billno = matuseColl.getString("billno");
			CalcCheckDetailResultInfo resultInfo = new CalcCheckDetailResultInfo();
			resultInfo.setCostCenter(matuseColl.getLong("costcenter.id"));
			resultInfo.setCheckDetailResult(String.format(detailDesc,billno));
			this.getSingleCheckContext().getCheckDetailResult().add(resultInfo);
		}
		// The summary and failure are recorded only after the loop has filled the detail list.
		this.getSingleCheckContext().setCheckResult(checkDesc);
		this.getSingleCheckContext().setPass(false);
	}
}
