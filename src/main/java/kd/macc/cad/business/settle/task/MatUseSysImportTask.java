/*
 * Collects material consumption for the context's organization as a settle sub-task by calling the
 * dispatched importMatUse service, then maps the returned type and msg into status, remark tag and
 * jump pages. After the add-permission check, it gathers the permitted production orgs when
 * multi-factory is enabled, plus the org's cost centers. It passes them to the service along with
 * the app number, entity and a progress id. An exception is turned into a result map as well, so
 * one mapping path handles both outcomes.
 */
package kd.macc.cad.business.settle.task;

import java.util.ArrayList;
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
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadPermissionUtil;
import kd.macc.cad.common.utils.MsgUtils;

/**
 * <p>记录智能结算任务：材料耗用自动归集</p>
 */
public class MatUseSysImportTask extends DataSysImportBaseTask {

	protected final static Log logger = LogFactory.getLog(MatUseSysImportTask.class);


	/**
	 * "sca" selects sca_matusecollect; any other app number, including null, selects
	 * aca_matusecollect.
	 */
	private String getEntity() {
		String entity = "aca_matusecollect";
		if ("sca".equals(this.context.getAppnum())) {
			entity = "sca_matusecollect";
		}
		return entity;
	}

	@Override
	public CalcSettleResult doExecute() {
		Long orgId = this.context.getOrgId();
		String appnum = this.context.getAppnum();
		// 没有新增权限，不允许导入
		if (!CadPermissionUtil.check(RequestContext.get().getCurrUserId(), String.valueOf(orgId), false, appnum,
				getEntity(), "47156aff000000ac")) {
			// Fails at once when the user lacks the add permission on the collection entity for
			// this org.
			return getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(),
					ResManager.loadKDString("无“材料耗用归集”的“新增”权限，请联系管理员。",
							"MatUseSysImportTask_0", "macc-cad-business", new Object[0]),
					null);
		}
		// 判断组织是否启用多工厂，启用时只引入用户有权限的生产组织
		Boolean isOrgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(this.context.getOrgId());
		// Stays empty when multi-factory is off, so the service then receives an empty production
		// org list.
		List<Long> manuOrgs = new ArrayList<>(10);
		if (isOrgEnableMultiFactory) {
			List<Long> userHasPermManuOrgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(this.context.getOrgId(),
					getEntity(), this.context.getAppnum());
			manuOrgs.addAll(userHasPermManuOrgs);
		}
		Map<String, String> resultInfo = null;
		try {
			String progressId = generateProgressId();
			// The service arguments are positional: two nulls, org, cost centers, production orgs,
			// app number, entity and progress id. This order must match what importMatUse expects.
			List<Long> costCenters = getCostCenterByOrg(orgId);
			// 调用后台引入业务。
			Object result = DispatchServiceHelper.invokeBizService("macc", "cad", "matUseService", "importMatUse",
					new Object[] { null, null, orgId, costCenters, manuOrgs, appnum, getEntity(), progressId });
			resultInfo = (Map<String, String>) result;
			logger.info("材料耗用自动归集返回值：" + resultInfo.toString());
		} catch (Exception e) {
			logger.error("材料耗用自动归集-引入", e);
			// On any exception a fresh map is filled through MsgUtils.putMsg2Map with the "error"
			// key and the failure text, so the code below reads a map in both cases.
			resultInfo = new HashMap<String, String>(10);
			MsgUtils.putMsg2Map("error",
					String.format(
							ResManager.loadKDString("导入失败：%s。", "MatUseSysImportTask_3", "macc-cad-business",
									new Object[0]),
							e.toString()),
					resultInfo);
		}
		// Type "error" gives fail and "confirm" gives confirmation; any other type, including
		// null, leaves the status unset on the new result.
		String type = resultInfo.get("type");
		CalcSettleResult result = new CalcSettleResult();
		result.setRemarkTag(resultInfo.get("msg"));
		if ("error".equals(type)) {
			result.setStatus(CalcSettleEnum.SETTLESUB_FAIL.getValue());
		} else if ("confirm".equals(type)) {
			result.setStatus(CalcSettleEnum.SETTLESUB_CONFIRM.getValue());
		} 
		// A returned colReportId string is parsed with Long.valueOf, and its report page is placed
		// before the list page.
		String colReportId = resultInfo.get("colReportId");
		if (colReportId != null) {
			result.getJumpPages().add(getColReportJumpPage(Long.valueOf(colReportId)));
		}
		result.getJumpPages().addAll(getSourcePageParam());
		return result;
	}

	@Override
	public List<SettleJumpPage> getSourcePageParam() {
		String entity = getEntity();
		SettleJumpPage page = new SettleJumpPage();
		// 任务名称
		page.setName(ResManager.loadKDString("材料耗用归集", "MatUseSysImportTask_4", "macc-cad-business",
				new Object[0]));
		// 打开方式为列表
		page.setOpenType(CalcSettleEnum.OPTYPE_LIST.getValue());
		// 列表页面标识
		page.setSourcepage(entity);

		// 构建列表默认过滤条件
		Map<String, Object> param = new HashMap<String, Object>(10);
		// Unlike the allocation task, this list filter carries only the org, not the cost account.
		param.put("org", this.context.getOrgId());
		param.put("source", "HyperLink");
		page.setParam(param);

		return Collections.singletonList(page);
	}

}
