/*
 * Produces a settle sub-task result that waits for user confirmation and carries one jump page,
 * which opens the finished-cost transfer list filtered to the context's organization and cost
 * account. doExecute does no work of its own; it reuses getSourcePageParam, so the task result and
 * the source page request return the same page.
 */
package kd.macc.cad.business.settle.task;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.business.settle.AbstractSettleTask;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleJumpPage;

/**
 * <p>完工缴库结算任务：完工成本结转</p>
 */
public class FinishCostTranferVoucherTask extends AbstractSettleTask {

	@Override
	public CalcSettleResult doExecute() {
		CalcSettleResult result = new CalcSettleResult();

		// 设置为子任务确认状态
		result.setStatus(CalcSettleEnum.SETTLESUB_CONFIRM.getValue());
		// getSourcePageParam returns a list holding exactly one page, which is copied into the
		// result's own jump page list.
		List<SettleJumpPage> jumpPages = getSourcePageParam();
		result.getJumpPages().addAll(jumpPages);
		return result;
	}

	@Override
	public List<SettleJumpPage> getSourcePageParam() {
		
		SettleJumpPage page = new SettleJumpPage();
		// 任务名称
		page.setName(ResManager.loadKDString("完工成本结转单", "FinishCostTranferVoucherTask_0", "macc-cad-business", new Object[0]));
		// 打开方式为列表
		page.setOpenType(CalcSettleEnum.OPTYPE_LIST.getValue());
		// 列表页面标识
		page.setSourcepage("aca_finishcosttranfer");

		// 构建列表默认过滤条件
		Map<String, Object> param = new HashMap<String, Object>(10);
		// The list page receives these filter keys: adjustType START, the current org id, the
		// current cost account id, and source HyperLink.
		param.put("adjustType", "START");
		param.put("org", this.context.getOrgId());
		param.put("costaccount", this.context.getCostaccountId());
		param.put("source", "HyperLink");
		page.setParam(param);

		return Collections.singletonList(page);
	}
	
}
