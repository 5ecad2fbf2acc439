/*
 * Runs the non-production allocation step of a settlement. It first checks that the current user
 * may add on the cad_nonprodalloc page for the context's org and app. It then sends that page's
 * import parameters as JSON to the MfgAllocService business service and maps the type/msg reply to
 * a CalcSettleResult. getSourcePageParam links back to the same page, filtered by the context's
 * org and cost account.
 */
package kd.macc.cad.business.settle.task;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.common.CalcSettleHelper;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleJumpPage;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.utils.CadPermissionUtil;

public class MfgNonProdAllocTask extends MfgSysImportBaseTask {

	@SuppressWarnings("unchecked")
	@Override
	public CalcSettleResult doExecute() {
		MfgFeeAllocImportParam importDto = this.getPageImportDto("cad_nonprodalloc");

		boolean canExecute = CadPermissionUtil.check(RequestContext.get().getCurrUserId(),
				String.valueOf(this.context.getOrgId()), false, this.context.getAppnum(), "cad_nonprodalloc",
				"47156aff000000ac");
		if (!canExecute) {
			return getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(),
					ResManager.loadKDString("无“非生产分配”的“新增”权限，请联系管理员。", "MfgNonProdAllocTask_2",
							"macc-cad-business", new Object[0]),
					null);
		}

		try {
			// A null reply fails at the get calls below and is caught, which gives a failed
			// result.
			Map<String, String> importResult = (Map<String, String>) DispatchServiceHelper.invokeBizService("macc",
					"cad", "MfgAllocService", "doImportMfgAlloc",
					new Object[] { JSON.toJSONString(importDto), "cad_nonprodalloc" });

			String type = importResult.get("type");
			String msg = importResult.get("msg");
			// Only a type of exactly "error" gives a confirm status; any other type, including a
			// missing one, counts as success. msg is passed as both the message and the detail.
			return getCalcSettleResult(
					"error".equals(type) ? CalcSettleEnum.SETTLESUB_CONFIRM.getValue()
							: CalcSettleEnum.SETTLESUB_SUCC.getValue(),
					msg, msg);
		} catch (Exception e) {
			// Any exception, from the service call or from reading the reply, ends the step as
			// failed, with e.toString() in the message and the extracted error info as the detail.
			return getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(),
					String.format(
							ResManager.loadKDString("操作失败：%s。", "MfgNonProdAllocTask_0", "macc-cad-business",
									new Object[0]),
							new Object[] { e.toString() }),
					CalcSettleHelper.getExceptionErrorInfo(e).t2);

		}

	}

	@Override
	public List<SettleJumpPage> getSourcePageParam() {
		SettleJumpPage page = new SettleJumpPage();
		page.setName(
				ResManager.loadKDString("非生产分配", "MfgNonProdAllocTask_1", "macc-cad-business", new Object[0]));
		page.setOpenType(CalcSettleEnum.OPTYPE_LIST.getValue());
		page.setSourcepage("cad_nonprodalloc");
		Map<String, Object> param = new HashMap<>(10);
		param.put("org", this.context.getOrgId());
		param.put("costaccount", this.context.getCostaccountId());
		param.put("source", "HyperLink");
		page.setParam(param);

		return Collections.singletonList(page);
	}

}
