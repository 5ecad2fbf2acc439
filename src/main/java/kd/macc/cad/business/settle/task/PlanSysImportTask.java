/*
 * Settle task that imports planned production output for the current org. doExecute checks the
 * current user's add permission on cad_plannedoutputbill and takes a per-org distributed lock. It
 * then calls the plannedOutputService importPlannedOut business service with the org's cost
 * centers and a new progress id. The returned map's type, msg and colReportId entries become the
 * settle result, which ends with the planned output list link from getSourcePageParam.
 */
package kd.macc.cad.business.settle.task;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleJumpPage;
import kd.macc.cad.common.utils.CadPermissionUtil;
import kd.macc.cad.common.utils.MsgUtils;

/**
 * 计划产量归集任务调度
 */
public class PlanSysImportTask extends DataSysImportBaseTask {

	protected static final Log logger = LogFactory.getLog(PlanSysImportTask.class);

	@SuppressWarnings("unchecked")
	@Override
	public CalcSettleResult doExecute() {
		Long orgId = this.context.getOrgId();
		String appnum = this.context.getAppnum();

		boolean canExecute = CadPermissionUtil.check(RequestContext.get().getCurrUserId(), String.valueOf(orgId), false,
				appnum, "cad_plannedoutputbill", "47156aff000000ac");
		// A user without the permission gets a failed result at once, before any lock is taken.
		if (!canExecute) {
			return getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(),
					ResManager.loadKDString("无“计划生产数量归集”的“新增”权限，请联系管理员。", "PlanSysImportTask_0",
							"macc-cad-business", new Object[0]),
					null);
		}

		Map<String, String> resultInfo = null;
		// The lock key includes the org id, so imports for different orgs do not block each other,
		// while a second import for the same org is turned away.
		String lockId = "PlannedOutputOperExecutor" + orgId;
		DLock lock = DLock.create(lockId,
				ResManager.loadKDString("成本核算工作台-计划生产数量归集引入", "PlanSysImportTask_5", "macc-cad-business",
						new Object[0]));
		try {
			boolean isLocked = lock.tryLock();
			// tryLock does not wait, and a busy lock returns a failed result that asks the user to
			// retry later.
			if (!isLocked) {
				return getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(),
						ResManager.loadKDString("当前组织正在进行计划生产数量归集引入，请稍候执行。", "PlanSysImportTask_2",
								"macc-cad-business", new Object[0]),
						null);
			}
			String progressId = generateProgressId();
			List<Long> costCenters = getCostCenterByOrg(orgId);
			// Positional arguments: org id at index 1, cost centers at 2, app number at 5 and
			// progress id at 6; the other slots are null.
			resultInfo = (Map<String, String>) DispatchServiceHelper.invokeBizService("macc", "cad",
					"plannedOutputService", "importPlannedOut",
					new Object[] { null, orgId, costCenters, null, null, appnum, progressId });
			// A null return from the service would throw here and be handled by the catch like any
			// other failure.
			logger.info("计划生产自动归集返回值：" + resultInfo.toString());

		} catch (Exception e) {
			logger.error("计划生产自动归集-引入", e);
			// Any failure replaces resultInfo with a new map that MsgUtils fills with an error
			// entry carrying the exception text, so the code below reads it like a
			// service-reported error.
			resultInfo = new HashMap<>(10);
			MsgUtils.putMsg2Map("error", String.format(
					ResManager.loadKDString("导入失败：%s。", "PlanSysImportTask_3", "macc-cad-business", new Object[0]),
					e.toString()), resultInfo);
		} finally {
			// Closing in finally releases the lock on every path, including the busy-lock return
			// and exceptions.
			lock.close();
		}

		String type = resultInfo.get("type");
		CalcSettleResult result = new CalcSettleResult();
		result.setRemarkTag(resultInfo.get("msg"));
		// Only "error" and "confirm" set a status; any other type leaves the status unset here.
		if ("error".equals(type)) {
			result.setStatus(CalcSettleEnum.SETTLESUB_FAIL.getValue());
		} else if ("confirm".equals(type)) {
			result.setStatus(CalcSettleEnum.SETTLESUB_CONFIRM.getValue());
		}
		String colReportId = resultInfo.get("colReportId");
		// When the service reports a collection report id, a link to that report is placed before
		// the list page link.
		if (colReportId != null) {
			result.getJumpPages().add(getColReportJumpPage(Long.valueOf(colReportId)));
		}
		result.getJumpPages().addAll(this.getSourcePageParam());

		return result;
	}

	@Override
	public List<SettleJumpPage> getSourcePageParam() {
		SettleJumpPage page = new SettleJumpPage();
		page.setName(
				ResManager.loadKDString("计划产量归集", "PlanSysImportTask_6", "macc-cad-business", new Object[0]));
		page.setOpenType(CalcSettleEnum.OPTYPE_LIST.getValue());
		page.setSourcepage("cad_plannedoutputbill");
		Map<String, Object> param = new HashMap<>(10);
		param.put("org", this.context.getOrgId());
		param.put("source", "HyperLink");
		page.setParam(param);

		return Collections.singletonList(page);
	}

}
