/*
 * Runs the finished-product settlement calculation as one step of a settlement wizard. It checks
 * the user's calculation permission, then loads the cost objects in range and checks that no
 * production org has its period closed. It then takes a mutex lock and creates a task record
 * before it dispatches the remote finishCalc service. The JSON reply becomes a CalcSettleResult
 * carrying jump pages. setFactJumpPage adds the same two follow-up pages on both the empty-range
 * exit and normal completion.
 */
package kd.macc.cad.business.settle.task;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.algox.calc.helper.CalcMutexHelper;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleJumpPage;
import kd.macc.cad.common.helper.CostCloseAccountHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadPermissionUtil;
import kd.macc.cad.common.utils.TaskHelper;

import net.sf.json.JSONObject;

public class ScaFinishCalcTask extends ScaCalcBaseTask {

	/**
	 * Task definition id given to TaskHelper.initTaskRecord; the resulting record id is sent to
	 * the service and later used to read back the calculation status.
	 */
	public static final Long CALCTASKID = 878361641283008512L;
	/**
	 * Sent to the service as checkConfigId in the request parameters.
	 */
	public static final Long CALCCHECKCONFIGID = 886829597906225152L;

	@Override
	public CalcSettleResult doExecute() {
		// 检查当前用户是否有完工结算向导的计算权限。
		if (!CadPermissionUtil.check(RequestContext.get().getCurrUserId(), String.valueOf(context.getOrgId()), false,
				context.getAppnum(), FACT_PAGE, CALC_PERM)) {
			return getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(),
					ResManager.loadKDString("无“完工产品结算向导”的“计算”权限，请联系管理员。", "ScaFinishCalcTask_7",
							"macc-cad-business"),
					null);
		}
		// 获取完工结算范围内的成本对象
		Set<Long> calcRangeIds = this.getCalcRange(FACT_PAGE, "2");
		// An empty range is reported as success rather than failure, and the result still gets the
		// follow-up jump pages.
		if (CadEmptyUtils.isEmpty(calcRangeIds)) {
			CalcSettleResult result = getCalcSettleResult(CalcSettleEnum.SETTLESUB_SUCC.getValue(),
					ResManager.loadKDString("完工结算范围的成本对象为空，不需要进行完工产品结算。", "ScaFinishCalcTask_0",
							"macc-cad-business"),
					null);
			setFactJumpPage(result);
			return result;
		}
		JSONObject jsonObj = buildFactJSONParam(calcRangeIds, FACT_PAGE, "0");
		jsonObj.put("checkConfigId", CALCCHECKCONFIGID);

		boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory(this.context.getOrgId());
		List<Long> manuOrgIds = getManuorgIds(FACT_PAGE);
		// Without multi-factory mode the list is emptied, so the close-account loop is skipped and
		// the lock receives an empty org set.
		if (!enableMulFactory) {
			manuOrgIds.clear();
		}
		// 期间关账校验
		if (!CadEmptyUtils.isEmpty(manuOrgIds)) {
			// The first closed org aborts the task before the mutex is requested, so no lock is
			// held on this exit.
			for (Long id : manuOrgIds) {
				boolean bflag = CostCloseAccountHelper.checkIsCloseAccount(this.context.getOrgId(), id,
						this.context.getCostaccountId(), this.context.getPeriodId());
				if (bflag) {
					return getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(), ResManager.loadKDString(
							"当前期间存在生产组织已关账，不允许进行期末成本计算。", "ScaFinishCalcTask_1", "macc-cad-business"), null);
				}
			}
		}
		// 检查互斥并加锁
		String lockErrStr = CalcMutexHelper.checkMutexAndLock("finish", enableMulFactory, this.context.getCostaccountId(),
				new HashSet<>(manuOrgIds));

		// A non-empty lockErrStr is a format pattern whose placeholder is filled with the
		// localized "current org" text.
		if (StringUtils.isNotEmpty(lockErrStr)) {
			return getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(), String
					.format(lockErrStr, ResManager.loadKDString("当前组织", "ScaFinishCalcTask_2", "macc-cad-business")), null);
		}
		// 初始化计算流程进度
		this.taskRecordId = TaskHelper.initTaskRecord(CALCTASKID);
		jsonObj.put("taskRecordId", taskRecordId);

		// 调用完工结算服务
		String resultInfo = (String) DispatchServiceHelper.invokeBizService("macc", "sca", "CostCalcService",
				"finishCalc", new Object[] { jsonObj.toString() });
		logger.info("完工产品结算-合法性检查：{}", resultInfo);
		// This exit uses SETTLESTATUS_FAIL, while the earlier exits use SETTLESUB_FAIL.
		if (StringUtils.isEmpty(resultInfo)) {
			return getCalcSettleResult(CalcSettleEnum.SETTLESTATUS_FAIL.getValue(),
					ResManager.loadKDString("未获取到返回的计算结果。", "ScaFinishCalcTask_3", "macc-cad-business"), null);
		}
		com.alibaba.fastjson.JSONObject resultObj = JSON.parseObject(resultInfo);
		CalcSettleResult result = new CalcSettleResult();
		// Stays 0 when the reply has no calcReportId, and then no calculation report page is
		// added.
		long calcReportId = 0L;
		if (resultObj.containsKey("calcReportId")) {
			calcReportId = resultObj.getLongValue("calcReportId");
		}
		// 以计算报告或执行记录中的状态为准，取不到时用返回的状态
		String recordStatus = getCalStatus(calcReportId, taskRecordId);
		String calcStatus = resultObj.getString("status");
		// A status from the report or task record wins over the reply. For example, reply "5" with
		// record "3" gives a fail result.
		if (recordStatus != null) {
			calcStatus = recordStatus;
		}
		// Only "3" and "5" set a status; any other value leaves the result's status unset.
		if ("3".equals(calcStatus)) {
			result.setStatus(CalcSettleEnum.SETTLESTATUS_FAIL.getValue());
		} else if ("5".equals(calcStatus)) {
			result.setStatus(CalcSettleEnum.SETTLESTATUS_WARN.getValue());
		}
		if (!CadEmptyUtils.isEmpty(calcReportId)) {
			SettleJumpPage jumpPage = new SettleJumpPage();
			jumpPage.setOpenType(CalcSettleEnum.OPTYPE_BILL.getValue());
			jumpPage.setName(ResManager.loadKDString("计算报告", "ScaFinishCalcTask_4",
					"macc-cad-business"));
			jumpPage.setSourcepage("sca_calcreport");
			jumpPage.getParam().put("id", calcReportId);
			result.getJumpPages().add(jumpPage);
		}
		setFactJumpPage(result);

		return result;
	}

	/**
	 * Appends two pages in order: the cost confirmation list, filtered by org and cost account,
	 * and the calculation summary report, which also gets period, currency and business status B.
	 */
	private void setFactJumpPage(CalcSettleResult result) {
		SettleJumpPage costconfirmPage = new SettleJumpPage();
		costconfirmPage.setOpenType(CalcSettleEnum.OPTYPE_LIST.getValue());
		costconfirmPage.setName(ResManager.loadKDString("成本确认单", "ScaFinishCalcTask_5",
				"macc-cad-business"));
		costconfirmPage.setSourcepage("sca_costconfirm");
		costconfirmPage.getParam().put("org", context.getOrgId());
		costconfirmPage.getParam().put("costaccount", context.getCostaccountId());
		result.getJumpPages().add(costconfirmPage);

		SettleJumpPage calcReportPage = new SettleJumpPage();
		calcReportPage.setOpenType(CalcSettleEnum.OPTYPE_REPORT.getValue());
		calcReportPage.setName(ResManager.loadKDString("成本计算汇总表", "ScaFinishCalcTask_6",
				"macc-cad-business"));
		calcReportPage.setSourcepage("sca_calcresultrpt");
		calcReportPage.getParam().put("fromCalcResultRpt", "1");
		calcReportPage.getParam().put("org", context.getOrgId());
		calcReportPage.getParam().put("costaccount", context.getCostaccountId());
		// The report parameter takes a list, so the single period id is wrapped in a one-element
		// list.
		calcReportPage.getParam().put("fperiod", Lists.newArrayList(new Long[] { context.getPeriodId() }));
		calcReportPage.getParam().put("currency", context.getCurrencyId());
		calcReportPage.getParam().put("fbizstatus", "B");
		result.getJumpPages().add(calcReportPage);
	}

	/**
	 * Reads source page parameters for the same wizard page that doExecute checks permissions and
	 * ranges against.
	 */
	@Override
	public List<SettleJumpPage> getSourcePageParam() {
		return getSourcePageParamFromEntity(FACT_PAGE);

	}

}
