/*
 * Settle task that imports resource usage for the current org. doExecute checks the user's add
 * permission on sca_resourceuse and then calls the resourceUseService importResourceUse business
 * service with the org's cost centers and a new progress id. It turns the returned type, msg and
 * colReportId entries into the settle result, followed by the resource usage list link from
 * getSourcePageParam.
 */
package kd.macc.cad.business.settle.task;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleJumpPage;
import kd.macc.cad.common.utils.CadPermissionUtil;
import kd.macc.cad.common.utils.MsgUtils;

/**
 * 资源耗用量归集任务调度
 */
public class ResourceUseSysImportTask extends DataSysImportBaseTask {

	protected static final Log logger = LogFactory.getLog(ResourceUseSysImportTask.class);

	@SuppressWarnings("unchecked")
	@Override
	public CalcSettleResult doExecute() {
		Long orgId = this.context.getOrgId();
		String appnum = this.context.getAppnum();
		boolean canExecute = CadPermissionUtil.check(RequestContext.get().getCurrUserId(), String.valueOf(orgId), false,
				appnum, "sca_resourceuse", "47156aff000000ac");
		// Without the permission the task returns a failed result and the service is never called.
		if (!canExecute) {
			return getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(),
					ResManager.loadKDString("无“资源耗用量归集”的“新增”权限，请联系管理员。", "ResourceUseSysImportTask_0",
							"macc-cad-business", new Object[0]),
					null);
		}

		Map<String, String> resultInfo = null;
		try {
			String progressId = generateProgressId();
			List<Long> costCenters = getCostCenterByOrg(orgId);
			// The argument order differs from the planned output call: org id is at index 2, cost
			// centers at 3, app number at 5 and progress id at 6.
			resultInfo = (Map<String, String>) DispatchServiceHelper.invokeBizService("macc", "cad",
					"resourceUseService", "importResourceUse",
					new Object[] { null, null,orgId, costCenters, null, appnum, progressId });
			logger.info("资源耗用量自动归集返回值：" + resultInfo.toString());
		} catch (Exception e) {
			logger.error("资源耗用量自动归集-引入", e);
			// Failures, including a null return that throws at the log line above, become a map
			// with an error entry holding the exception text, so they are handled below like a
			// service-reported error.
			resultInfo = new HashMap<>(10);
			MsgUtils.putMsg2Map("error", String.format(
					ResManager.loadKDString("导入失败：%s。", "ResourceUseSysImportTask_3",
							"macc-cad-business", new Object[0]),
					e.toString()), resultInfo);
		}

		String type = resultInfo.get("type");
		CalcSettleResult result = new CalcSettleResult();
		result.setRemarkTag(resultInfo.get("msg"));
		// Types other than "error" and "confirm" leave the status unset here.
		if ("error".equals(type)) {
			result.setStatus(CalcSettleEnum.SETTLESUB_FAIL.getValue());
		} else if ("confirm".equals(type)) {
			result.setStatus(CalcSettleEnum.SETTLESUB_CONFIRM.getValue());
		}
		String colReportId = resultInfo.get("colReportId");
		if (colReportId != null) {
			// colReportId arrives as text and is parsed to Long, and the report link comes before
			// the list link.
			result.getJumpPages().add(getColReportJumpPage(Long.valueOf(colReportId)));
		}
		result.getJumpPages().addAll(this.getSourcePageParam());

		return result;
	}

	@Override
	public List<SettleJumpPage> getSourcePageParam() {
		SettleJumpPage page = new SettleJumpPage();
		page.setName(ResManager.loadKDString("资源耗用量归集", "ResourceUseSysImportTask_4", "macc-cad-business",
				new Object[0]));
		page.setOpenType(CalcSettleEnum.OPTYPE_LIST.getValue());
		page.setSourcepage("sca_resourceuse");
		Map<String, Object> param = new HashMap<>(10);
		// Only org and source are passed to the list page, so the list opens filtered by the
		// current org alone.
		param.put("org", this.context.getOrgId());
		param.put("source", "HyperLink");
		page.setParam(param);

		return Collections.singletonList(page);
	}

}
