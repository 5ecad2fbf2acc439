/*
 * Runs material consumption allocation for the context's organization as a settle sub-task, then
 * turns the outcome into a result status, remark and jump pages. After the add-permission check,
 * it takes a distributed lock keyed by org, loads the sca or aca allocation helper by reflection,
 * and calls its toAlloc with a one-entry cost-account parameter list and a progress id. Once the
 * lock is released, two existence queries on the allocation entity decide between success and
 * confirmation. Report pages for the returned report ids are added before the list page.
 */
package kd.macc.cad.business.settle.task;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleJumpPage;
import kd.macc.cad.common.constants.CommonConstant;
import kd.macc.cad.common.output.AllocResult;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadPermissionUtil;

/**
 * <p>记录智能结算任务：材料耗用自动分配</p>
 */
public class MatAllocSysImportTask extends DataSysImportBaseTask {

	protected final static Log logger = LogFactory.getLog(MatAllocSysImportTask.class);

	private final static String ACA_CLASSPATH = "kd.macc.aca.algox.alloc.AcaMatAllocHelper";

	private final static String SCA_CLASSPATH = "kd.macc.sca.algox.alloc.ScaMatAllocHelper";

	private final static String ACA_METHODNAME = "toAlloc";

	private final static String SCA_METHODNAME = "toAlloc";

	/**
	 * Picks the allocation entity from the app number: "sca" gives sca_matalloc, and any other
	 * value, including null, gives aca_matalloc. The permission check, the list page and the
	 * existence queries all use it.
	 */
	private String getEntity() {
		String entity = "aca_matalloc";
		if ("sca".equals(this.context.getAppnum())) {
			entity = "sca_matalloc";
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
			// Without the add permission the task fails at once, before any lock is taken or any
			// helper runs.
			return getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(),
					ResManager.loadKDString("无“材料耗用分配”的“新增”权限，请联系管理员。",
							"MatAllocSysImportTask_0", "macc-cad-business", new Object[0]),
					null);
		}
		// Starts as an empty result, so when appnum is neither sca nor aca no helper runs and this
		// default is what the code below reads.
		AllocResult allocResult = new AllocResult();
		// 锁：防止同一个组织并发引入材料耗用分配单
		String lockId = "PlannedOutputOperExecutor" + orgId;
		// The lock key joins a fixed prefix with the org id, so two runs for the same org exclude
		// each other while different orgs can run in parallel.
		DLock lock = DLock.create(lockId, ResManager.loadKDString("成本核算工作台-材料耗用分配引入",
				"MatAllocSysImportTask_5", "macc-cad-business", new Object[0]));
		try {
			boolean isLocked = lock.tryLock();
			// When tryLock reports false, the task returns a fail result asking the user to retry
			// instead of waiting for the lock.
			if (!isLocked) {
				return getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(),
						ResManager.loadKDString("当前组织正在进行材料耗用分配引入，请稍候执行。",
								"MatAllocSysImportTask_2", "macc-cad-business", new Object[0]),
						null);
			}
			String progressId = generateProgressId();
			// 调用后台引入业务
			if ("sca".equals(appnum)) {
				// The helper class is loaded by name at run time. A missing class or method throws
				// and ends in the catch block as a failed import.
				Class<?> doClass = Class.forName(SCA_CLASSPATH);
				Object obj = doClass.newInstance();
				Method method = doClass.getMethod(SCA_METHODNAME, List.class, String.class);

				List<Map<String, Object>> costAccountList = getScaMaps(appnum);
				allocResult = (AllocResult) method.invoke(obj, costAccountList, progressId);
				logger.info("材料耗用分配引入归集返回值：" + allocResult.getReasonMap().toString());
			} else if ("aca".equals(appnum)) {
				Class<?> doClass = Class.forName(ACA_CLASSPATH);
				Object obj = doClass.newInstance();
				// The aca helper takes a third Map argument, passed as null. Its return value is
				// converted to AllocResult by serializing it to JSON and parsing it back, rather
				// than cast as in the sca branch.
				Method method = doClass.getMethod(ACA_METHODNAME, List.class, String.class, Map.class);
				List<Map<String, Object>> costaccountList = getAcaMaps(appnum);

				Object object = method.invoke(obj, costaccountList, progressId, null);
				allocResult = JSON.parseObject(JSON.toJSONString(object), AllocResult.class);
			}
			logger.info("材料耗用分配引入归集返回值：" + allocResult.getReasonMap().toString());
		} catch (Exception e) {
			// Any exception from class loading, reflection or the helper becomes a fail result
			// with the exception text in the message.
			logger.error("材料耗用分配-引入", e);
			String errMsg = String.format(
					ResManager.loadKDString("导入失败：%s。", "MatAllocSysImportTask_3", "macc-cad-business",
							new Object[0]),
					e.toString());
			return getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(), errMsg, null);
		} finally {
			// Closing in finally releases the lock on every path, including the early return after
			// a failed tryLock and the return from the catch block.
			lock.close();
		}
		// 是否存在“未确认”的记录
		CalcSettleResult result = new CalcSettleResult();
		// noConfirm is true when a record for this org, cost account and period has allocstatus
		// other than "2"; hasData is true when any record exists for them at all.
		boolean noConfirm = allocStatusFlag(true);
		boolean hasData = allocStatusFlag(false);

		// The helper's failure reason is read from key "false" of the reason map; the success text
		// is read from key "success".
		String reason = (String) allocResult.getReasonMap().get("false");
		String msg = ResManager.loadKDString("当前期间内没有可引入的数据", "MatAllocSysImportTask_6", "macc-cad-business",
				new Object[0]);
		boolean isTipSucc = false;
		// A "no data to import in this period" reason still counts as success when records already
		// exist for the period, e.g. a second run after an earlier import.
		if (reason != null && reason.contains(msg) && hasData) {
			isTipSucc = true;
		}
		// Success needs no record outside status "2", plus either a successful allocation or the
		// tolerated reason. For example, success=true with one record at status "1" still ends in
		// confirmation.
		if (!noConfirm && (Boolean.TRUE.equals(allocResult.isSuccess()) || isTipSucc)) {
			result.setRemark((String) allocResult.getReasonMap().get("success"));
			result.setRemarkTag((String) allocResult.getReasonMap().get("success"));
			result.setStatus(CalcSettleEnum.SETTLESUB_SUCC.getValue());
		} else {
			// On the confirmation path the remark joins the note about unconfirmed records, if
			// any, with the helper's reason, so both appear in one text.
			if (noConfirm) {
				result.setRemark(ResManager.loadKDString("存在未确认的分配单。", "MatAllocSysImportTask_7",
						"macc-cad-business", new Object[0]));
			}
			if (reason != null) {
				String remark = result.getRemark() == null ? "" : result.getRemark();
				result.setRemark(remark + reason);
				result.setRemarkTag(remark + reason);
			}
			result.setStatus(CalcSettleEnum.SETTLESUB_CONFIRM.getValue());
		}
		// Report pages are added before the list page, so they come first in the jump page order.
		setAllocReport(result, allocResult);
		result.getJumpPages().addAll(getSourcePageParam());
		return result;
	}

	private void setAllocReport(CalcSettleResult result, AllocResult allocResult) {
		// When the helper returned no report ids, no report pages are added.
		if (!CadEmptyUtils.isEmpty(allocResult.getReportIds())) {
			for (Long reportId : allocResult.getReportIds()) {
				SettleJumpPage page = new SettleJumpPage();
				// 任务名称
				page.setName(ResManager.loadKDString("分配报告", "MatAllocSysImportTask_8", "macc-cad-business",
						new Object[0]));
				// 打开方式为单据
				page.setOpenType(CalcSettleEnum.OPTYPE_BILL.getValue());
				// 页面标识
				page.setSourcepage("cad_allocreport");
				// Each page opens the cad_allocreport bill, with that report's id put into the
				// page's param map.
				Map<String, Object> param = page.getParam();
				param.put("id", reportId);
				result.getJumpPages().add(page);
			}
		}
	}

	@Override
	public List<SettleJumpPage> getSourcePageParam() {

		SettleJumpPage page = new SettleJumpPage();
		// 任务名称
		page.setName(ResManager.loadKDString("材料耗用分配", "MatAllocSysImportTask_4", "macc-cad-business",
				new Object[0]));
		// 打开方式为列表
		page.setOpenType(CalcSettleEnum.OPTYPE_LIST.getValue());
		// 列表页面标识
		page.setSourcepage(getEntity());

		// 构建列表默认过滤条件
		Map<String, Object> param = new HashMap<String, Object>(10);
		// The list opens the entity for the current app, filtered by org and cost account.
		param.put("org", this.context.getOrgId());
		param.put("costaccount", this.context.getCostaccountId());
		param.put("source", "HyperLink");
		page.setParam(param);

		return Collections.singletonList(page);
	}

	/**
	 * 返回参数
	 * 
	 * @param appnum
	 * @return
	 */
	private List<Map<String, Object>> getScaMaps(String appnum) {

		// Builds the single map passed to the sca helper. Unlike the aca map, it adds manuorg 0
		// and the amount precision, and it takes the cost type from a constant instead of the
		// context.
		List<Map<String, Object>> costAccountList = new ArrayList<>(10);
		Map<String, Object> costaccountMap = new HashMap<>();
		costaccountMap.put("org", context.getOrgId());
		costaccountMap.put("manuorg", 0L);
		costaccountMap.put("costaccountnum", context.getCostaccountNum());
		costaccountMap.put("costaccountId", context.getCostaccountId());
		costaccountMap.put("currencyId", context.getCurrencyId());
		costaccountMap.put("amtprecision", context.getAmtprecision());
		costaccountMap.put("costtypeId", CommonConstant.ACA_COST_TYPE_ID);
		costaccountMap.put("currentperiodId", context.getPeriodId());
		costaccountMap.put("appnum", appnum);
		costAccountList.add(costaccountMap);
		return costAccountList;

	}

	/**
	 * 返回参数
	 * 
	 * @param appnum
	 * @return
	 */
	private List<Map<String, Object>> getAcaMaps(String appnum) {

		// The aca map takes its cost type from the context and has no manuorg or precision entry.
		List<Map<String, Object>> costaccountList = new ArrayList<>(10);
		Map<String, Object> costaccountMap = new HashMap<>();
		costaccountMap.put("org", context.getOrgId());
		costaccountMap.put("costaccountnum", context.getCostaccountNum());
		costaccountMap.put("costaccountId", context.getCostaccountId());
		costaccountMap.put("currencyId", context.getCurrencyId());
		costaccountMap.put("costtypeId", context.getCosttypeid());
		costaccountMap.put("currentperiodId", context.getPeriodId());
		costaccountMap.put("appnum", appnum);
		costaccountList.add(costaccountMap);
		return costaccountList;

	}
	
	/**
	 * 是否存在“未确认”或当前期间内有单据的记录
	 * 
	 * @param statusFlag
	 * @return
	 */
	private boolean allocStatusFlag(boolean statusFlag) {
		// With statusFlag true, the filter also drops records whose allocstatus is "2", so the
		// query asks whether any other record exists. With false, it asks whether any record
		// exists for the period.
		QFilter filter = new QFilter("org", "=", context.getOrgId());
		filter.and(new QFilter("costaccount", "=", context.getCostaccountId()));
		filter.and(new QFilter("period", "=", context.getPeriodId()));
		if (statusFlag) {
			filter.and(new QFilter("allocstatus", "!=", "2"));
		}
		return QueryServiceHelper.exists(getEntity(), filter.toArray());
	}
	
}
