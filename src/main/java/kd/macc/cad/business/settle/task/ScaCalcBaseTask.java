/*
 * Gathers the shared steps that standard-cost settlement tasks use to call the cost calculation
 * service and to report on their runs. A subclass stores taskRecordId once its run has a task
 * record. getProgress then polls that record. For the four task classes named by the class-name
 * constants, it also finds the newest matching calculation report and writes a jump link to it
 * into the settlement report row for the current task. The setReport flag limits that write to
 * once per instance. getCalcRange and buildFactJSONParam both read organization, cost account and
 * period from the settle context, and both narrow production organizations through getManuorgIds.
 */
package kd.macc.cad.business.settle.task;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.business.settle.AbstractSettleTask;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleJumpPage;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

import net.sf.json.JSONObject;

/**
 * @description: 标准成本结算调用的基础任务类。
 */
public abstract class ScaCalcBaseTask extends AbstractSettleTask {

	protected static final Log logger = LogFactory.getLog(ScaCalcBaseTask.class);

	/**
	 * Id of the sca_taskrecord row that getProgress reads; while it is unset, progress reports 0.
	 * It is volatile so a value written by the running task is visible to the thread that polls
	 * progress.
	 */
	protected volatile long taskRecordId = 0;

	/**
	 * Becomes true after setCalReport has stored the report jump link, so later progress polls
	 * skip both the report query and the update.
	 */
	protected volatile boolean setReport = false;

	// 权限点：计算
	protected static final String CALC_PERM = "4730fc9f000025ae";
	protected static final String CHECK_PERM = "0K6+MBJCKDS2";

	/**
	 * Source page entity ids; getSourcePageParamFromEntity chooses the completed-product title
	 * only for FACT_PAGE.
	 */
	protected static final String FACT_PAGE = "sca_finishcalwizards";

	protected static final String PERIODEND_PAGE = "sca_wipcalwizards";

	/**
	 * Fully qualified class names that setCalReport compares with getClass().getName(); only these
	 * task classes write a calculation report link.
	 */
	protected static final String SCA_CALC = "kd.macc.cad.business.settle.task.ScaPeriodEndCalcTask";

	protected static final String ACA_CALC = "kd.macc.cad.business.settle.task.AcaTerminalCalcTask";

	protected static final String FACTNED_OUT = "kd.macc.cad.business.settle.task.FactnedOutputSysImportTask";

	protected static final String SCA_RESTORE_CALC = "kd.macc.cad.business.settle.task.ScaRestoreCalcTask";

	/**
	 * 调用成本计算服务获取计算范围
	 * 
	 * @param entity   用于取生产组织权限的实体
	 * @param calcType 计算类型
	 * @return 计算范围
	 */
	protected Set<Long> getCalcRange(String entity, String calcType) {
		// 核算组织
		JSONObject jsonObj = new JSONObject();
		// The request goes to the service as a JSON string; the cost account is put under both
		// costAcctId and costAccountId, and costCenterIds is always an empty list.
		jsonObj.put("orgId", this.context.getOrgId());
		// 核算体系
		jsonObj.put("costAcctId", this.context.getCostaccountId());
		jsonObj.put("costAccountId", this.context.getCostaccountId());
		// 期间
		jsonObj.put("periodId", this.context.getPeriodId());
		// 成本中心
		jsonObj.put("costCenterIds", new ArrayList<>(1));

		// Without multiple factories manuorgSet stays empty; with them, an empty permitted list
		// stops the call with a business exception instead of sending an empty set.
		boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory(this.context.getOrgId());

		Set<Long> manuorgSet = new HashSet<>(10);
		if (enableMulFactory) {
			List<Long> ids = getManuorgIds(entity);
			if (CadEmptyUtils.isEmpty(ids)) {
				throw new KDBizException(ResManager.loadKDString(
						"核算组织在开启多工厂情况下，当前用户未获取有权限的生产组织。", "ScaCalcBaseTask_0", "macc-cad-business"));
			}
			manuorgSet.addAll(ids);
		}
		// 生产组织
		jsonObj.put("manuorgSet", manuorgSet);
		// Remote call into the sca app's CostCalcService, passing the JSON text and the
		// calculation type; its result is returned directly as the set of ids in range.
		Set<Long> importResult = (Set<Long>) DispatchServiceHelper.invokeBizService("macc", "sca", "CostCalcService",
				"getCalcRange", new Object[] { jsonObj.toString(), calcType });
		return importResult;
	}

	/**
	 * Production organizations under the context's accounting organization for which the current
	 * user holds CALC_PERM on the given entity in the sca app.
	 */
	protected List<Long> getManuorgIds(String entity) {
		// 当前用户在核算组织下有计算权限的生产组织
		List<Long> ids = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(context.getOrgId(), entity, CALC_PERM, "sca");
		return ids;
	}

	@Override
	protected CalcSettleResult getCalcSettleResult(String status, String remark, String remarkTag) {
		// Builds the base result, then appends the source page jump pages so the settlement result
		// links back to the page that started the task.
		CalcSettleResult result = super.getCalcSettleResult(status, remark, remarkTag);
		// 追加来源页面的跳转参数
		result.getJumpPages().addAll(this.getSourcePageParam());
		return result;

	}

	@Override
	public boolean enableProgress() {
		return true;
	}

	/**
	 * 从执行记录中取进度，同时回写计算报告的跳转参数。
	 */
	@Override
	public int getProgress() {
		// With no task record id, and also when the record cannot be loaded, progress is 0.
		if (!CadEmptyUtils.isEmpty(taskRecordId)) {
			DynamicObject taskRecord = BusinessDataServiceHelper.loadSingle(taskRecordId, "sca_taskrecord",
					"progress");
			if (taskRecord == null) {
				return 0;
			}
			// Writing the report link is best effort: any exception is logged at info level and
			// the progress value is still returned.
			try {
				setCalReport(taskRecord.getInt("progress"));
			} catch (Exception e) {
				logger.info(e.getMessage());
			}
			return taskRecord.getInt("progress");
		}
		return 0;
	}

	/**
	 * 刷新进度时，为期末计算、终端计算、产量导入及还原计算任务回写计算报告的跳转参数。
	 * 
	 * @param progress 当前进度
	 */
	private void setCalReport(int progress) {
		String name = this.getClass().getName();
		if (SCA_CALC.equals(name) || SCA_RESTORE_CALC.equals(name)
				|| ACA_CALC.equals(name) || FACTNED_OUT.equals(name)) {
			// Runs only while progress is below 100 and before a link has been written; a task
			// first polled at 100 gets no link from this path.
			if (!setReport && progress < 100) {
				QFilter filter = new QFilter("costaccount", QCP.equals, this.context.getCostaccountId());
				filter.and("costaccount", QCP.equals, this.context.getCostaccountId());
				String entityName = "sca_calcreport";
				// Restore calculation reports live in a separate entity keyed by org, while the
				// other tasks filter sca_calcreport by accountorg.
				if (SCA_RESTORE_CALC.equals(name)) {
					// 反向成本级结算计算报告单为org
					filter.and("org", QCP.equals, this.context.getOrgId());
					entityName = "sca_restore_calcreport";
				} else {
					filter.and("accountorg", QCP.equals, this.context.getOrgId());
				}
				filter.and("period", QCP.equals, this.context.getPeriodId());
				// Only reports modified at or after the task time count, so reports from earlier
				// runs are ignored; legality-check reports are excluded by task name, and the
				// query keeps just the newest by modifytime.
				filter.and("modifytime", QCP.large_equals, this.context.getTaskTime());
				filter.and("taskname", QCP.not_like, ResManager.loadKDString("%合法性检查%", "ScaCalcBaseTask_3",
						"macc-cad-business"));
				DynamicObjectCollection createTimeDesc = QueryServiceHelper.query(entityName, "id", 
						new QFilter[] { filter }, "modifytime desc", 1);
				if (createTimeDesc != null && !createTimeDesc.isEmpty()) {
					long reportId = (createTimeDesc.get(0)).getLong("id");
					Long taskId = this.context.getTaskId();
					CalcSettleResult result = new CalcSettleResult();
					if (!CadEmptyUtils.isEmpty(reportId)) {
						SettleJumpPage jumpPage = new SettleJumpPage();
						jumpPage.setOpenType(CalcSettleEnum.OPTYPE_BILL.getValue());
						jumpPage.setName(ResManager.loadKDString("计算报告", "ScaCalcBaseTask_4",
								"macc-cad-business"));
						jumpPage.setSourcepage(entityName);
						jumpPage.getParam().put("id", reportId);
						result.getJumpPages().add(jumpPage);
						// The whole result, holding one jump page, is serialized with fastjson and
						// stored in fjumpparam_tag of the settlement report sub-row whose
						// fdetailid equals the context task id.
						String jumpparamTag = JSON.toJSONString(result);
						DB.execute(new DBRoute("cal"), "update t_cad_settlereportsub set fjumpparam_tag = ? where fdetailid = ?",
								new Object[] { jumpparamTag, taskId });
						setReport = true;
					}
				}
			}
		}
	}

	/**
	 * 返回计算状态
	 * @param calcReportId
	 * @param taskRecordId
	 * @return 计算状态
	 */
	protected String getCalStatus(Long calcReportId, Long taskRecordId) {
		// Uses the calculation report's type when a report id is given and the report loads;
		// otherwise it falls back to the task record's status, and it returns null when neither
		// row loads.
		if (!CadEmptyUtils.isEmpty(calcReportId)) {
			DynamicObject reportRecord = BusinessDataServiceHelper.loadSingle(calcReportId, "sca_calcreport", "type");
			if (reportRecord != null) {
				return reportRecord.getString("type");
			}
		}
		DynamicObject reportRecord = BusinessDataServiceHelper.loadSingle(taskRecordId, "sca_taskrecord", "status");
		if (reportRecord != null) {
			return reportRecord.getString("status");
		}
		return null;
	}

	/**
	 * 构造标准成本完工结算参数
	 * 
	 * @param calcRangeIds 选定的成本对象ID
	 * @param entity       用于取生产组织权限的实体
	 * @param checkway     检查方式
	 * @return JSONObject
	 */
	protected JSONObject buildFactJSONParam(Set<Long> calcRangeIds, String entity, String checkway) {
		// 构建接口所需的json参数
		JSONObject calcParamJs = new JSONObject();
		// 核算组织
		calcParamJs.put("org", context.getOrgId());
		// 核算体系
		calcParamJs.put("costaccount", this.context.getCostaccountId());
		// 计算版本
		calcParamJs.put("calcVersion", "2");
		// 期间
		calcParamJs.put("period", this.context.getPeriodId());
		// 期间起止日期
		calcParamJs.put("startDate", DateUtils.formatDate(context.getStartDate(), "yyyy-MM-dd HH:mm:ss"));
		calcParamJs.put("endDate", DateUtils.formatDate(context.getEndDate(), "yyyy-MM-dd HH:mm:ss"));
		// 币别
		calcParamJs.put("currencyId", this.context.getCurrencyId());
		// 生产组织（根据是否开启多工厂判断）
		// 此处逻辑取 计算组织的生产组织进行查询
		List<Long> manuOrgIds = getManuorgIds(entity);

		// manuOrgIds carries the permitted organizations only when multiple factories are enabled
		// and is an empty list otherwise; manuOrgList always carries the permitted list.
		boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory(this.context.getOrgId());
		// 开启多工厂时传入有权限的生产组织
		if (enableMulFactory) {
			calcParamJs.put("manuOrgIds", manuOrgIds);
		} else {
			manuOrgIds = new ArrayList<>(0);
			calcParamJs.put("manuOrgIds", manuOrgIds);
		}
		calcParamJs.put("manuOrgList", this.getManuorgIds(entity));
		// 勾选成本中心
		calcParamJs.put("costcenters", new HashSet<>(1));
		// 基础分摊用的成本中心
		calcParamJs.put("entrycostcenters", new HashSet<>(1));
		// 成本对象
		calcParamJs.put("costobjects", calcRangeIds);
		// 成本中心和下面的成本对象数量
		calcParamJs.put("ccAndCoInfos", this.getCCAndCoInfos(calcRangeIds));
		// 检查方式
		calcParamJs.put("checkway", checkway);
		// 材料尾差处理方式
		calcParamJs.put("matCalType", "3");
		// 制造尾差处理方式
		calcParamJs.put("mfgCalType", "4");
		// 成本类型
		calcParamJs.put("costtypeid", 0L);
		// 百分比上下限
		calcParamJs.put("maxDiffRate", -0.1D);
		calcParamJs.put("minDiffRate", 0.1D);
		calcParamJs.put("appNum", "sca");
		return calcParamJs;
	}

	/**
	 * Counts the given cost objects per cost center by querying cad_costobject, keyed by the cost
	 * center id read as a string. Example: ids 1, 2 and 3, where 1 and 2 belong to cost center 10
	 * and 3 belongs to 20, give {10=2, 20=1}.
	 */
	protected Map<String, Long> getCCAndCoInfos(Set<Long> costobjectIds) {
		Map<String, Long> ccAndcoInfos = new HashMap<>(10);
		QFilter filter = new QFilter("id", QCP.in, costobjectIds);
		DataSet ds = QueryServiceHelper.queryDataSet("costobject", "cad_costobject", "costcenter,id",
				filter.toArray(), null);
		for (Row row : ds) {
			String costcenter = row.getString("costcenter");
			// The first object seen for a cost center starts its count at 1; each later one adds 1
			// to the stored count.
			if (!ccAndcoInfos.containsKey(costcenter)) {
				ccAndcoInfos.put(costcenter, 1L);
			} else {
				Long costObjectCount = ccAndcoInfos.get(costcenter);
				costObjectCount = costObjectCount + 1;
				ccAndcoInfos.put(costcenter, costObjectCount);
			}
		}
		return ccAndcoInfos;
	}

	/**
	 * 构造来源页面的跳转参数。
	 */
	protected List<SettleJumpPage> getSourcePageParamFromEntity(String entity) {
		// FACT_PAGE gets the completed-product settlement title, and any other entity,
		// PERIODEND_PAGE included, gets the period-end calculation title. Both open as a form
		// whose only parameter is the accounting org id.
		SettleJumpPage page = new SettleJumpPage();
		if (FACT_PAGE.equals(entity)) {
			page.setName(ResManager.loadKDString("完工产品结算", "ScaCalcBaseTask_1",
					"macc-cad-business"));
			page.setOpenType(CalcSettleEnum.OPTYPE_FORM.getValue());
			page.setSourcepage(entity);
			Map<String, Object> param = new HashMap<>(10);
			param.put("orgId", context.getOrgId());
			page.setParam(param);
		} else {
			page.setName(ResManager.loadKDString("期末成本计算", "ScaCalcBaseTask_2",
					"macc-cad-business"));
			page.setOpenType(CalcSettleEnum.OPTYPE_FORM.getValue());
			page.setSourcepage(entity);
			Map<String, Object> param = new HashMap<>(10);
			param.put("orgId", context.getOrgId());
			page.setParam(param);
		}
		// Collections.singletonList returns an immutable one-element list, so callers must copy it
		// before adding pages, as getCalcSettleResult does with addAll.
		return Collections.singletonList(page);
	}

}
