/*
 * Runs one standard-cost update request as a background job. It loads the first update bill named
 * in the shared UpdateParam, checks the materials, writes material cost info and attached cost
 * types, and copies calculation results, settings and price lists to the target cost type. It then
 * checks the copied costs for consistency, optionally updates inventory costs, saves a
 * confirmation bill and writes the status back. Every write between TX.required() and close()
 * belongs to one transaction, which the catch block marks for rollback on any exception, while
 * progress and tips go to a page cache keyed by the page id. The finally block releases the update
 * mutexes, reopens business-bill sync, writes the collected report entries and updates task and
 * sales-calc log records.
 */
package kd.macc.cad.business.update;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.macc.cad.algox.calc.helper.BomRuleSettingStdCalcHelper;
import kd.macc.cad.algox.calc.helper.CalcMutexHelper;
import kd.macc.cad.algox.calc.helper.StdCalculateHelper;
import kd.macc.cad.algox.calc.helper.TaskServiceHelper;
import kd.macc.cad.algox.function.TimeUtils;
import kd.macc.cad.algox.utils.DataSetUtils;
import kd.macc.cad.business.calc.AutoStandCostCalcHandler;
import kd.macc.cad.business.calc.CalcChangedInfo;
import kd.macc.cad.common.dto.UpdateParam;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.cad.common.utils.EntityUtil;
import kd.sdk.macc.cad.extpoint.IDealMatCostInfoAfterUpdate;

/**
 * Each instance serves one UpdateParam, and doTask also writes into that object: source and target
 * cost type ids, effect time and check task id. getCheckResults reads those values back later.
 */
public class CostUpdateTask implements Runnable {

	/**
	 * Instance logger; every step of doTask logs its stage here in addition to the update report
	 * kept in UpdateLog.
	 */
	private Log logger = LogFactory.getLog(CostUpdateTask.class);

	private UpdateParam updateParam;

	public CostUpdateTask(UpdateParam updateParam) {
		// The parameter object is held, not copied, so values set by initUpdateParam are visible
		// to the caller and to getCheckResults.
		this.updateParam = updateParam;
	}

	@Override
	public void run() {
		// The worker thread gets a copy of the caller's request context before any service helper
		// runs, so queries and saves run under the requesting user.
		RequestContext.copyAndSet(updateParam.getRc());
		doTask();
	}

	/*
	 * 1、合法性检查 2、更新物料成本信息 3、复制设置（bom设置/工艺路线设置/产品委外标准价目表/资源标准费率价目表/资源委外费率价目表）
	 * 4、检查物料成本信息、生效结果表、物料标准价目表数据一致性 5、调用核算成本更新 6、回写业务表
	 */
	public void doTask() {
		// Progress values written under the "progress" key rise from 2 to 100 in step with the
		// stages below; "startprogress" set to "false" ends the progress display both on success
		// and on each failure branch.
		logProgress(updateParam.getPageId(), "progress", "2");
		Set<Long> failKeycolIds = new HashSet<>(10);// 不通过物料id集合
		boolean isAllFail = false;
		// 更新申请单
		Long updateBillId = updateParam.getUpdateBillIds().get(0);
		// Only the first id in getUpdateBillIds() is processed; the bill is loaded in full because
		// its entries, flags and cost types drive every later stage.
		DynamicObject updateBill = BusinessDataServiceHelper.loadSingle(updateBillId, "cad_costupdatenew");

		logger.info(String.format("执行成本更新pageId：%s，更新申请单编号：%s", updateParam.getPageId(), updateBill.getString("billno")));

		// iscalccurlevel decides three things below: whether the source cost type is also locked,
		// whether check failures are kept, and whether all materials count as failed when an
		// exception occurs.
		boolean isCurLevel = updateBill.getBoolean("iscalccurlevel");
		// Pre-processing runs only when this is not a track update. For a bill that is not
		// current-level it just logs a timing and sets progress to 5, and then the WIP calculation
		// is run when the end-of-period calculation page flag is set.
		if (Boolean.FALSE.equals(updateParam.getIsTrackUpdate())) {
			if (Boolean.FALSE.equals(isCurLevel)) {
				long startTime = System.currentTimeMillis();
				logger.info("更新时基础资料变动调用卷算耗时(ms)：" + (System.currentTimeMillis() - startTime));
				logProgress(updateParam.getPageId(), "progress", "5");
			}

			//更新前调用期间结束计算参数取值调用
			boolean isAutoEndPeriodCal = CostUpdateHelper.isAutoEndPeriodCalPage();
			if(isAutoEndPeriodCal) {
				CostUpdateEstablishedHelper.doWipCalc(updateBillId, Boolean.TRUE);
			}
		}

		// 快速更新且为外购物料时，按物料标准价目表计算
		if (Boolean.TRUE.equals(updateParam.getQuickUpdateFlag()) && Boolean.TRUE.equals(updateParam.getIsPurMat())) {
			// A quick update of purchased materials first recalculates from the cad_purprices
			// source bills; this happens before the transaction below is opened.
			CostUpdateEstablishedHelper.doCalcByPurPrices("cad_purprices", updateParam.getSourceBillIds());
		}

		logProgress(updateParam.getPageId(), "progress", "10");
		// lockCostTypeIds holds the target and attached target cost types, plus the source cost
		// type when the bill is not current-level. targetCostTypeIds also acts as a guard: once a
		// branch releases the mutex and clears it, releaseMutex in finally returns at once, so the
		// mutex is not released twice.
		Set<Long> lockCostTypeIds = new HashSet<>(16);
		Set<Long> targetCostTypeIds = new HashSet<>(1);

		// 初始化更新报告
		UpdateLog updateLog = initUpdateLog(updateBill);
		// The report task id is published under "taskid" before any validation so that even a
		// failed run has a report to point at.
		logProgress(updateParam.getPageId(), "taskid", String.valueOf(updateLog.getTaskId()));

		// Stays null unless the catch block runs; finally saves these copies only when the list is
		// non-empty and the update failed.
		List<DynamicObject> checkResults = null;

		// Report entries are only collected here and written in finally by writeUpdateLog. In this
		// method, type 3 is used for completed steps and type 2 for failures or warnings;
		// startTime marks when the next step began.
		List<UpdateLogInfo> logs = new ArrayList<>(16);//日志内容
		String exceptionTip = ResManager.loadKDString(
				"调用核算 %1$s 微服务异常，详情：%2$s。", "CostUpdateTask_0", "macc-cad-business", new Object[0]);
		DynamicObject establishedBill = BusinessDataServiceHelper.newDynamicObject("cad_costupdateestablished");
		logger.info("初始化成本确认单");
		Long startTime = System.currentTimeMillis();
		// TX.required() joins an existing transaction or starts one. Everything written up to
		// txHandle.close() in finally is committed, unless the catch block has marked it for
		// rollback.
		TXHandle txHandle = TX.required();
		// Starts as an empty set so the catch block can use it even if initEstablishedBill throws
		// before assigning it.
		Set<Long> keyColIds=new HashSet<>(16);
		try {
			// 初始化确认单信息-获取更新物料个数
			keyColIds = CostUpdateEstablishedHelper.initEstablishedBill(updateBill, establishedBill);
			
			// 记录更新报告-初始化信息
			updateLog.addLogInfo(logs, startTime,
					ResManager.loadKDString("成本更新信息", "CostUpdateTask_1", "macc-cad-business", new Object[0]), null,
					String.format(
							ResManager.loadKDString("初始化完成，待更新数量：%s个。", "CostUpdateTask_2", "macc-cad-business", new Object[0]),
							keyColIds.size()),
					3);
			
			startTime = System.currentTimeMillis();
			// 锁目标成本核算账簿的成本类型
			targetCostTypeIds.add(establishedBill.getLong("targetcosttype.id"));
			// Attached target cost types are locked and released together with the main target
			// cost type.
			DynamicObjectCollection attachTargetCostTypes = establishedBill.getDynamicObjectCollection("attachtargetcosttype");
			for (DynamicObject attachTargetCostType : attachTargetCostTypes) {
				targetCostTypeIds.add(attachTargetCostType.getDynamicObject("fbasedataid").getLong("id"));
			}
			if (Boolean.FALSE.equals(isCurLevel)) {
				// 不为当前等级的自动锁源成本类型
				lockCostTypeIds.add(establishedBill.getLong("srccosttype.id"));
			}
			lockCostTypeIds.addAll(targetCostTypeIds);

			// 没有要更新的物料
			if (CadEmptyUtils.isEmpty(keyColIds)) {
				// With no materials the method returns instead of throwing. The catch block
				// therefore does not run and the transaction is not marked for rollback, but isSuc
				// is false, so finally still resets the bill's confirmation id and records the
				// failure.
				logProgress(updateParam.getPageId(), "tip_fail", ResManager.loadKDString("更新失败，没有需要更新的物料。",
						"CostUpdateTask_3", "macc-cad-business", new Object[0]));
				logProgress(updateParam.getPageId(), "startprogress", "false");
				releaseMutex(targetCostTypeIds, lockCostTypeIds);
				targetCostTypeIds.clear();
				// 记录更新报告-没有要更新的物料
				updateLog.addLogInfo(logs, startTime,
						ResManager.loadKDString("更新失败，数据回滚。", "CostUpdateTask_33", "macc-cad-business", new Object[0]),
						null,
						ResManager.loadKDString("没有需要更新的物料。", "CostUpdateTask_5", "macc-cad-business", new Object[0]),
						2);
				updateLog.setIsSuc(false);
				startTime = System.currentTimeMillis();
				return;
			}

			// 检查目标成本类型的核算维度
			Long targetCostTypeId = updateBill.getLong("targetcosttype.id");
			// A non-empty message means the target cost type's accounting dimensions do not fit
			// these materials. The throw then reaches the catch block, which adds a second "rolled
			// back" report entry with the same message.
			String dimensionMsg = CostUpdateEstablishedHelper.checkDimension(targetCostTypeId, keyColIds);
			if (StringUtils.isNotEmpty(dimensionMsg)) {
				logProgress(updateParam.getPageId(), "tip_fail", dimensionMsg);
				logProgress(updateParam.getPageId(), "startprogress", "false");
				releaseMutex(targetCostTypeIds, lockCostTypeIds);
				targetCostTypeIds.clear();
				// 记录更新报告-校验提示
				updateLog.addLogInfo(logs, startTime,
						ResManager.loadKDString("更新失败，数据回滚。", "CostUpdateTask_33", "macc-cad-business", new Object[0]),
						null, dimensionMsg, 2);
				updateLog.setIsSuc(false);
				startTime = System.currentTimeMillis();
				throw new KDBizException(dimensionMsg);
			}

			// 计算成本停止同步业务
			Set<Long> costTypeIds = getHasCostType(updateBill);
			// The same processor instance stops bill sync here and later updates inventory costs;
			// finally uses a fresh instance to restart sync.
			StorCostProcessor storCostProcessor = new StorCostProcessor();
       	    Date effectTime = DateUtils.getTimeServiceNow();
       	    logger.info("调用关闭业务单据进核算系统接口");
			ThreeTuple<Boolean, Date, String> stopInfo = null;
			// getHasCostType returns either an empty set or one containing only the target id, so
			// sync is stopped only when the target cost type has a cost-type-org row that is
			// active now. Otherwise stopInfo stays null.
			if (costTypeIds.contains(targetCostTypeId)) {
				stopInfo = storCostProcessor.stopSyncBizBill(updateBill, establishedBill, effectTime);
				// item1 false means the accounting service call failed; item3 carries its message
				// and is formatted into exceptionTip with the method name.
				if (Boolean.FALSE.equals(stopInfo.item1)) {
					String errTip = String.format(exceptionTip, "stopSyncBizBill", stopInfo.item3);
					updateLog.addLogInfo(logs, startTime,
							ResManager.loadKDString("关闭业务单据进核算系统", "CostUpdateTask_6", "macc-cad-business",
									new Object[0]),
							null,
							errTip, 2);
					startTime = System.currentTimeMillis();
					throw new KDBizException(errTip);
				}
			}

			// 判定是按期间更新还是即时更新
			Boolean isUpdateByPeriod = establishedBill.getDynamicObject("effectperiod") != null
					&& CostUpdateHelper.isUpdateByPeriod(targetCostTypeId);// 生效期间为空-即时更新
			// 生效日期
			if (Boolean.TRUE.equals(isUpdateByPeriod)) {
				// 按期间更新：如果是按期间更新，生效日期为期间的开始日期
				Date[] dates = PeriodHelper.getPeriodStartAndEndTime(establishedBill.getLong("effectperiod.id"));
				// Period update takes the period's start date as the effect time and stores it on
				// the confirmation bill. A missing period or a result without exactly two dates
				// aborts the run.
				if (dates != null && dates.length == 2) {
					effectTime = dates[0];
					establishedBill.set("effecttime", effectTime);
				} else {
					updateLog.addLogInfo(logs, startTime,
							ResManager.loadKDString("按期更新生效期间", "CostUpdateTask_7", "macc-cad-business", new Object[0]),
							null,
							ResManager.loadKDString("生效期间有误，请确认该会计期间是否存在。", "CostUpdateTask_8", "macc-cad-business", new Object[0]),
							2);
					startTime = System.currentTimeMillis();
					throw new KDBizException(ResManager.loadKDString("生效期间有误，请确认该会计期间是否存在。",
							"CostUpdateTask_8", "macc-cad-business", new Object[0]));
				}
				// 即时更新
			} else {
				// Instant update uses the time returned by stopSyncBizBill when sync was stopped,
				// otherwise the time read at the start of this stage. The confirmation bill's
				// effecttime is cleared here and filled in by saveBillData.
				effectTime = stopInfo != null ? stopInfo.item2 : effectTime;
				establishedBill.set("effecttime", null);// 即时更新，生效期间为空
			}

			// At this point effectTime is final, and initUpdateParam just below passes it on in
			// milliseconds.
			logProgress(updateParam.getPageId(), "progress", "13");

			// 合法性检查
			initUpdateParam(updateBill, updateParam, keyColIds, effectTime.getTime());// 初始化更新参数

			// doCheck relies on what initUpdateParam has just set (keycol ids, effect time, check
			// items, a new check-report task id) and adds the id of every material that fails into
			// failKeycolIds.
			CostUpdateEstablishedHelper.doCheck(updateParam, failKeycolIds);
			
			//非当前等级不校验
			if (!isCurLevel) {
				// For a bill that is not current-level, check failures are discarded so every
				// material proceeds; isAllFail is computed afterwards and so is false in that case
				// unless keyColIds is empty.
				failKeycolIds.clear();
			}
			
			isAllFail = failKeycolIds.size() == keyColIds.size();
			// 获取不通过检查项的内容
			int failCount = CostUpdateEstablishedHelper.getNoPassCheckItem(updateParam, isCurLevel, isAllFail);
			// Because + binds tighter than > and ?:, this is 1 when failCount plus the
			// failed-material count is positive, else 0. For example failCount 0 with 3 failed
			// materials gives 1, and 0 with none gives 0.
			int actFailCount=failCount + failKeycolIds.size() > 0 ? 1 : 0;
			// The calculation task record receives 1 as the total and actFailCount as the failure
			// count for both the update task and the check-report task ids.
			StdCalculateHelper.updateRecord(updateBill, updateLog.getTaskId(), updateParam.getTaskId(), 1L, (long) actFailCount, new int[] {actFailCount, 0});// 更新卷算任务记录
			// Any failed check item aborts the whole update after releasing the mutex. The
			// exception then reaches the catch block, which rolls back and copies the check
			// results so they survive the rollback.
			if (failCount > 0) {
				// 记录更新报告-合法性检查不通过
				updateLog.addLogInfo(logs, startTime,
						ResManager.loadKDString("合法性检查", "CostUpdateTask_10", "macc-cad-business", new Object[0]),
						ResManager.loadKDString("合法性检查报告", "CostUpdateTask_34", "macc-cad-business", new Object[0]),
						ResManager.loadKDString("完成", "CostUpdateTask_13", "macc-cad-business", new Object[0]),
						2);
				logProgress(updateParam.getPageId(), "tip_fail",
						ResManager.loadKDString("更新失败，请查看更新报告-更新合法性检查。", "CostUpdateTask_35", "macc-cad-business", new Object[0]));
				logProgress(updateParam.getPageId(), "startprogress", "false");
				releaseMutex(targetCostTypeIds, lockCostTypeIds);
				targetCostTypeIds.clear();
				updateLog.setIsSuc(false);
				throw new KDBizException(
						ResManager.loadKDString("合法性检查不通过，请查看更新报告-更新合法性检查。", "CostUpdateTask_36", "macc-cad-business", new Object[0]));
			}
			// Failed materials without failed check items only produce a warning entry (type 2)
			// and are removed below; the run continues.
			if(!CadEmptyUtils.isEmpty(failKeycolIds)) {
				updateLog.addLogInfo(logs, startTime,
						ResManager.loadKDString("合法性检查", "CostUpdateTask_10", "macc-cad-business", new Object[0]),
						ResManager.loadKDString("合法性检查报告","CostUpdateTask_34" , "macc-cad-business", new Object[0]),
						ResManager.loadKDString("完成", "CostUpdateTask_13", "macc-cad-business", new Object[0]), 2);
			}else {
				updateLog.addLogInfo(logs, startTime,
						ResManager.loadKDString("合法性检查", "CostUpdateTask_10", "macc-cad-business", new Object[0]), null,
						ResManager.loadKDString("完成", "CostUpdateTask_13", "macc-cad-business", new Object[0]), 3);
			}

			// 合法性检查不通过的物料进行数据剔除，但是更新申请单不剔除
			keyColIds.removeAll(failKeycolIds);
			// Failed materials are taken out of the confirmation bill's four entry lists, so the
			// saved bill and the inventory cost update cover only the materials that passed.
			removeEstablishedBillInfo(establishedBill, failKeycolIds);
			// A copy of the update bill with the same id but without the failed entries feeds the
			// copy stage. The loaded updateBill keeps all its entries and is the one saved by
			// writeBackCostUpdatBill.
			DynamicObject updateBillNew = BusinessDataServiceHelper.newDynamicObject("cad_costupdatenew");
			EntityUtil.copyPropertiesWithOutId(updateBillNew, updateBill);
			updateBillNew.set("id", updateBill.getLong("id"));
			removeUpdateBillInfo(updateBillNew, failKeycolIds);
			// 物料成本信息
			Map<String, Long> matCostInfos = new HashMap<>(10);
			
			logger.info("更新物料成本信息");
			// matCostInfos is filled by this call. Its values are cad_matcostinfo ids, which the
			// consistency checks and the extension plugin use as their id filter, and a false
			// result aborts with rollback.
			if (!MaterialCostProcessor.updateMatCostInfo(updateParam, effectTime, updateBill, keyColIds, matCostInfos)) {
				throw new KDBizException(ResManager.loadKDString("更新物料成本信息失败。", "CostUpdateTask_11",
						"macc-cad-business", new Object[0]));
			}
			updateLog.addLogInfo(logs, startTime,
					ResManager.loadKDString("物料成本信息", "CostUpdateTask_12", "macc-cad-business", new Object[0]), null,
					ResManager.loadKDString("完成", "CostUpdateTask_13", "macc-cad-business", new Object[0]), 3);
			
			startTime = System.currentTimeMillis();
			logProgress(updateParam.getPageId(), "progress", "15");

			// 更新附加成本类型信息
			if (!MaterialCostProcessor.updateAttachCostType(updateBill, establishedBill, effectTime, matCostInfos)) {
				throw new KDBizException(ResManager.loadKDString("附加成本类型更新失败。", "CostUpdateTask_37",
						"macc-cad-business", new Object[0]));
			}
			updateLog.addLogInfo(logs, startTime,
					ResManager.loadKDString("附加成本类型", "CostUpdateTask_38", "macc-cad-business", new Object[0]), null,
					ResManager.loadKDString("完成", "CostUpdateTask_13", "macc-cad-business", new Object[0]), 3);
			
			startTime = System.currentTimeMillis();
			logProgress(updateParam.getPageId(), "progress", "20");
			// 拷贝数据到目标成本类型
			logger.info("复制源成本类型数据到目标成本类型");
			// copyCalcRelateData returns false only when there are no materials left or copying
			// the calculation results fails; either case aborts the update.
			if (!copyCalcRelateData(updateParam, keyColIds, effectTime, updateBillNew, matCostInfos)) {
				throw new KDBizException(ResManager.loadKDString("更新目标成本类型的数据失败。", "CostUpdateTask_14", "macc-cad-business", new Object[0]));
			}
			updateLog.addLogInfo(logs, startTime,
					ResManager.loadKDString("相关设置及价目表", "CostUpdateTask_15", "macc-cad-business", new Object[0]), null,
					ResManager.loadKDString("完成", "CostUpdateTask_13", "macc-cad-business", new Object[0]), 3);
			startTime = System.currentTimeMillis();
			logProgress(updateParam.getPageId(), "progress", "45");

			logger.info("检查物料成本信息、生效结果表、物料标准价目表数据一致性");
			// An empty message means every material cost's standard cost matches its effective
			// results and price list within 0.01; any mismatch aborts the update.
			String checkMsg = checkMatCostData(matCostInfos);
			if(!CadEmptyUtils.isEmpty(checkMsg)) {
				updateLog.addLogInfo(logs, startTime, ResManager.loadKDString("检查物料成本信息、生效结果表、物料标准价目表数据一致性", "CostUpdateTask_39", "macc-cad-business", new Object[0]), null,
						checkMsg, 2);
				throw new KDBizException(ResManager.loadKDString("物料成本信息、生效结果表、物料标准价目表数据一致性不满足要求。",
						"CostUpdateTask_40", "macc-cad-business", new Object[0]));
			}
			updateLog.addLogInfo(logs, startTime, ResManager.loadKDString("检查物料成本信息、生效结果表、物料标准价目表数据一致性", "CostUpdateTask_39", "macc-cad-business", new Object[0]), null,
					ResManager.loadKDString("完成", "CostUpdateTask_13", "macc-cad-business", new Object[0]), 3);
			startTime = System.currentTimeMillis();
			logProgress(updateParam.getPageId(), "progress", "46");
			
			logger.info("检查物料标准成本为正数");
			// Null here means no material cost sums to a negative standard cost; a message lists
			// the offending materials and aborts.
			checkMsg = checkMatCostLessZeroData(matCostInfos);
			if(!CadEmptyUtils.isEmpty(checkMsg)) {
				updateLog.addLogInfo(logs, startTime, ResManager.loadKDString("检查物料标准成本为正数", "CostUpdateTask_52", "macc-cad-business", new Object[0]), null,
						checkMsg, 2);
				throw new KDBizException(ResManager.loadKDString("存在物料标准成本小于0的数据。",
						"CostUpdateTask_53", "macc-cad-business", new Object[0]));
			}
			updateLog.addLogInfo(logs, startTime, ResManager.loadKDString("检查物料标准成本为正数", "CostUpdateTask_52", "macc-cad-business", new Object[0]), null,
					ResManager.loadKDString("完成", "CostUpdateTask_13", "macc-cad-business", new Object[0]), 3);
			startTime = System.currentTimeMillis();
			logProgress(updateParam.getPageId(), "progress", "50");
			
			// The background parameter defaults to "1". Any other value skips the inventory cost
			// update but still saves the confirmation bill.
			String updateStorCost = CadBgParamUtils.getCadBgParamForString("updateStorCost", "1");
			if ("1".equals(updateStorCost)) {
				logger.info("调用核算成本更新");
				// item1 false means the accounting service failed; item2 holds its message, which
				// is formatted into exceptionTip and thrown so the transaction rolls back.
				Tuple<Boolean, String> result = storCostProcessor.updateStorCostByMul(updateBill, establishedBill);
				if (Boolean.FALSE.equals(result.item1)) {
					String errTip = String.format(exceptionTip, "updateCost", result.item2);
					updateLog.addLogInfo(logs, startTime,
							ResManager.loadKDString("核算成本", "CostUpdateTask_19", "macc-cad-business",
									new Object[0]),
							null,
							errTip, 2);
					startTime = System.currentTimeMillis();
					throw new KDBizException(errTip);
				}
				updateLog.addLogInfo(logs, startTime,
						ResManager.loadKDString("核算成本更新", "CostUpdateTask_20", "macc-cad-business",
								new Object[0]),
						null,
						ResManager.loadKDString("完成", "CostUpdateTask_13", "macc-cad-business", new Object[0]),
						3);
			}
			startTime = System.currentTimeMillis();
			logProgress(updateParam.getPageId(), "progress", "60");

			logger.info("保存确认单");
			// The confirmation bill is saved under a fresh id, and any confirmation bill that the
			// update bill already referenced is deleted first.
			Long establishedId = saveBillData(effectTime, updateBill.getLong("id"), establishedBill);
			
			updateLog.addLogInfo(logs, startTime,
					ResManager.loadKDString("更新确认单", "CostUpdateTask_23", "macc-cad-business", new Object[0]), null,
					ResManager.loadKDString("保存成功", "CostUpdateTask_24", "macc-cad-business", new Object[0]), 3);
			startTime = System.currentTimeMillis();
			logProgress(updateParam.getPageId(), "progress", "85");

			logger.info("反写成本申请单数据");
			// The write-back must follow saveBillData because it stores the new confirmation id on
			// the update bill.
			writeBackCostUpdatBill(establishedId, effectTime, updateBill);
			updateLog.addLogInfo(logs, startTime,
					ResManager.loadKDString("反写更新申请单", "CostUpdateTask_26", "macc-cad-business", new Object[0]),
					null,
					ResManager.loadKDString("更新状态已完成。", "CostUpdateTask_27", "macc-cad-business", new Object[0]), 3);
			startTime = System.currentTimeMillis();
			logProgress(updateParam.getPageId(), "progress", "95");

			// 源单据来自于批量修改标准成本时，回写其更新标识
			delBatModifyPriceData(updateBill);
			
			startTime = System.currentTimeMillis();
			logProgress(updateParam.getPageId(), "progress", "96");
			logger.info("执行物料成本信息扩展插件");
			// The extension plugin runs last inside the transaction, so a failure here still rolls
			// back everything written above.
			boolean extResult = execExtPluginByMatCost(matCostInfos);
			if (!extResult) {
				throw new KDBizException(ResManager.loadKDString("更新失败。物料成本信息扩展插件存在问题，请检查。",
						"CostUpdateTask_41", "macc-cad-business", new Object[0]));
			}
			updateLog.addLogInfo(logs, startTime,
					ResManager.loadKDString("执行扩展物料成本信息插件", "CostUpdateTask_42", "macc-cad-business", new Object[0]), null,
					ResManager.loadKDString("完成", "CostUpdateTask_13", "macc-cad-business", new Object[0]), 3);
			
			startTime = System.currentTimeMillis();
			
			logProgress(updateParam.getPageId(), "progress", "100");
			logProgress(updateParam.getPageId(), "startprogress", "false");
			
			// Counts only the materials that passed the checks, since failed ones were removed
			// from keyColIds.
			updateLog.setSucMatCount(keyColIds.size());
			updateLog.setIsSuc(true);
			logger.info("即时更新完成");
		} catch (Exception e) {
			// Check results are loaded before the rollback takes effect. They are copied without
			// ids and saved in finally after the transaction is closed, so the check report
			// outlives the rollback.
			checkResults = getCheckResults();
			txHandle.markRollback();
			updateLog.setIsSuc(false);
			//非当前等级不暂存不成功物料
			if(isCurLevel) {
				if(!CadEmptyUtils.isEmpty(keyColIds)) {
					failKeycolIds.addAll(keyColIds);
				}
			}
			logger.error(e);
			logProgress(updateParam.getPageId(), "tip_fail",
					ResManager.loadKDString("成本更新失败，请查看更新报告。", "CostUpdateTask_43", "macc-cad-business", new Object[0]));
			// e.getMessage() fills both the error description and the tip; it may be null for
			// exceptions without a message.
			updateLog.addLogInfo(logs, startTime,
					ResManager.loadKDString("更新失败，数据回滚。", "CostUpdateTask_33", "macc-cad-business", new Object[0]),
					e.getMessage(),
					e.getMessage(), 2);
			// Returning here still runs the finally block.
			return;
		} finally {
			// Order in finally: release the mutex, then close the transaction (commit or
			// rollback). Sync restart, check-result save, report and task updates then run after
			// the transaction is closed.
			releaseMutex(targetCostTypeIds, lockCostTypeIds);
			txHandle.close();
			// 重新开启业务单据进核算系统
			Tuple<Boolean, String> result = new StorCostProcessor().startSyncBizBill(establishedBill,failKeycolIds);
			if (Boolean.FALSE.equals(result.item1)) {
				String errTip = String.format(exceptionTip, "startSyncBizBill", result.item2);
				updateLog.addLogInfo(logs, startTime,
						ResManager.loadKDString("开启业务单据进核算系统", "CostUpdateTask_21",
								"macc-cad-business", new Object[0]),
						null, errTip, 2);
				logger.error(errTip);
			} else {
				updateLog.addLogInfo(logs, startTime,
						ResManager.loadKDString("开启业务单据进核算系统", "CostUpdateTask_21",
								"macc-cad-business", new Object[0]),
						null, ResManager.loadKDString("成功", "CostUpdateTask_22", "macc-cad-business", new Object[0]), 3);
			}
			// 更新失败时保存合法性检查结果
			if (checkResults != null && !checkResults.isEmpty() && Boolean.FALSE.equals(updateLog.getIsSuc())) {
				// Only on failure: the id-less copies from getCheckResults are saved so the check
				// report remains after rollback.
				SaveServiceHelper.save(checkResults.toArray(new DynamicObject[0]));
			}
			// 写更新报告信息
			writeUpdateLog(updateLog, logs);
			if (Boolean.FALSE.equals(updateLog.getIsSuc())) {
				// On failure the update bill's confirmation id is reset to 0 so it no longer
				// points at a confirmation bill from this run.
				CostUpdateEstablishedHelper.updateId(updateBillId, 0L);
			}
			// The task record gets the final failed set, the all-failed flag computed after the
			// check stage, and the outcome.
			StdCalculateHelper.updateRecordInfo(updateBill, failKeycolIds, updateLog.getTaskId(), updateParam.getTaskId(),
					isAllFail, updateLog.getIsSuc());// 更新卷算任务记录
			// 联查更新报告
			updateSalCalcLogStatu(updateBillId, updateLog);
		}
	}

	// 更新成本差异单
	@SuppressWarnings("unused")
	private void writeUpdateDiffBill(Long establishedId, DynamicObject updateBill) {

		// Builds cost difference bills from a saved confirmation bill. An empty id or a query with
		// no non-zero differences produces nothing, and each inner list is saved separately, one
		// list per cost account book.
		if (CadEmptyUtils.isEmpty(establishedId)) {
			return;
		}

		// 通过DQ取值
		DataSet resultDs = getDataSet(establishedId);
		List<List<DynamicObject>> billList = dealDataSet(resultDs, updateBill);

		if (billList == null || billList.size() <= 0) {
			return;
		}

		// 账簿维度保存差异单
		billList.forEach(list -> SaveServiceHelper.save(list.toArray(new DynamicObject[0])));

	}

	// 查询数据
	private DataSet getDataSet(Long pkId) {
		// Reads the confirmation bill's product entries flattened into one row per entry, then
		// aggregates them in memory with executeSql.
		QFilter filter = new QFilter("id", "=", pkId);

		String selectFields = "billno,currency,effecttime,productentry.period period,productentry.period.begindate begindate,productentry.period.enddate enddate,productentry.org org,productentry.costaccountbook costbook,productentry.costcenter costcenter,productentry.costobject costobject,productentry.costobject.material material,"
				+ "productentry.updatediff updatediff,productentry.procsubelement.type type,"
				+ "productentry.costobject.auxpty auxpty";

		DataSet baseDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"cad_costupdateestablished", selectFields, filter.toArray(), null);

		// Rows are grouped per bill, book, cost center, cost object, material and auxiliary
		// property; updatediff is summed in total and per sub-element type. Type '001' goes to
		// materialamt, '002' to materialfee, '003' to makeamt, '004' to resourceamt and '005' to
		// additionamt, and the having clause drops groups where all five sums are zero or null.
		String sql = "select billno,currency,effecttime,period,begindate,enddate,org,costbook,costcenter,costobject,material,auxpty,sum(updatediff) as totalAmt,"
				+ "sum(case when type='001' then updatediff else 0 end) as materialamt,"
				+ "sum(case when type='002' then updatediff else 0 end) as materialfee,"
				+ "sum(case when type='003' then updatediff else 0 end) as makeamt,"
				+ "sum(case when type='004' then updatediff else 0 end) as resourceamt,"
				+ "sum(case when type='005' then updatediff else 0 end) as additionamt "
				+ " group by billno,currency,effecttime,period,begindate,enddate,org,costbook,costcenter,costobject,material,auxpty "
				+ " having (materialamt !=0 and materialamt !=null) or (materialfee !=0 and materialfee !=null) "
				+ " or (makeamt !=0 and makeamt !=null) or (resourceamt !=0 and resourceamt !=null) "
				+ " or (additionamt !=0 and additionamt !=null) ";

		return baseDs.executeSql(sql);
	}

	// 处理数据：按核算账簿生成差异单
	private List<List<DynamicObject>> dealDataSet(DataSet resultDs, DynamicObject updateBill) {

		// Returns null rather than an empty list when there is nothing to process; the caller
		// checks for both.
		if (resultDs == null || resultDs.isEmpty()) {
			return null;
		}

		Set<Long> costBookPkSet = new HashSet<>(3);

		// A copy is iterated to collect distinct book ids so that resultDs itself stays unconsumed
		// for the per-book filters below.
		DataSet copyDS = resultDs.copy();
		copyDS.forEach(row -> {
			costBookPkSet.add(row.getLong("costbook"));
		});

		List<List<DynamicObject>> resList = new ArrayList<>(costBookPkSet.size());
		Iterator<Long> numIte = costBookPkSet.iterator();
		DataSet iteDS = null;
		DataSet costBookDS = null;
		while (numIte.hasNext()) {
			Long pkId = numIte.next();

			// Rows with book id 0 are skipped and produce no difference bill.
			if (pkId == 0) {
				continue;
			}

			// Each book filters a fresh copy of resultDs, because a DataSet can be iterated only
			// once.
			iteDS = resultDs.copy();

			costBookDS = iteDS.filter("costbook=" + pkId);

			List<DynamicObject> billList = dealSingleCostBook(costBookDS, updateBill);
			resList.add(billList);
		}

		// 关闭DataSet
		DataSetUtils.colse(costBookDS, iteDS, copyDS, resultDs);

		return resList;
	}

	// 处理单个核算账簿
	private List<DynamicObject> dealSingleCostBook(DataSet costBookDS, DynamicObject updateBill) {

		// Turns one book's aggregated rows into audited difference bills (status "C", creator and
		// auditor both the current user) with one entry per row.
		List<DynamicObject> billList = new ArrayList<>(8);

		int i = 0;
		int priceprecision = 6;
		DynamicObject difDyn = null;
		DynamicObjectCollection difEntry = null;
		long currentUserId = UserServiceHelper.getCurrentUserId();
		Date currentDate = TimeServiceHelper.now();
		Iterator<Row> ite = costBookDS.iterator();
		while (ite.hasNext()) { // 这个循环适合同一个核算账簿

			Row row = ite.next();

			// 每1000条分录生成一张差异单
			if (i % 1000 == 0) {
				difDyn = BusinessDataServiceHelper.newDynamicObject("cad_costrenewaldif");
				difEntry = difDyn.getDynamicObjectCollection("entryentity");
				difEntry.clear();

				Long curPkId = (Long) row.get("currency");
				// Scale is taken from the currency of the first row of each bill and applied to
				// every entry of that bill; it starts at 6 before the first lookup.
				priceprecision = CostTypeHelper.getPriceprecision(curPkId);// 保留精度

				difDyn.set("renewreqno", updateBill.getString("billno"));

				String numbers = CodeRuleServiceHelper.getNumber("cad_costrenewaldif", difDyn, null);
				if (StringUtils.isBlank(numbers)) {
					// When the coding rule yields a blank number, the bill number falls back to a
					// fixed prefix plus the current millisecond time.
					numbers = "CBGXCYD" + "-" + System.currentTimeMillis();
				}
					
				difDyn.set("billno", numbers);
				
				Date effecttime = row.getDate("effecttime");
				Date begindate = row.getDate("begindate");
				Date enddate = row.getDate("enddate");

				// 生效时间不在期间内时取期间结束日期
				if (effecttime.compareTo(begindate) >= 0 && effecttime.compareTo(enddate) <= 0) {
					difDyn.set("effecttime", effecttime);
				} else {
					difDyn.set("effecttime", enddate);
				}

				difDyn.set("period", row.get("period"));
				difDyn.set("org", row.get("org"));
				difDyn.set("costaccountbook", row.get("costbook"));
				difDyn.set("currency", curPkId);
				difDyn.set("costcenter", row.get("costcenter"));
				difDyn.set("billstatus", "C");
				difDyn.set("creator", currentUserId);
				difDyn.set("createtime", currentDate);
				difDyn.set("auditor", currentUserId);
				difDyn.set("auditdate", currentDate);

				// 添加到BillList
				billList.add(difDyn);
			}

			// 关联分录
			if (difEntry == null) {
				continue;
			}
			DynamicObject aNew = difEntry.addNew();
			aNew.set("costobject", row.get("costobject"));

			BigDecimal totalAmt = row.getBigDecimal("totalAmt");
			// Rounding mode 4 is BigDecimal.ROUND_HALF_UP; a null sum is stored as zero at the
			// same scale.
			aNew.set("updatediff", totalAmt != null ? totalAmt.setScale(priceprecision, 4) : BigDecimal.ZERO.setScale(priceprecision));

			BigDecimal materialAmt = row.getBigDecimal("materialamt");
			aNew.set("materialamt",	materialAmt != null ? materialAmt.setScale(priceprecision, 4) : BigDecimal.ZERO.setScale(priceprecision));

			BigDecimal materialFee = row.getBigDecimal("materialfee");
			aNew.set("materialfee",	materialFee != null ? materialFee.setScale(priceprecision, 4) : BigDecimal.ZERO.setScale(priceprecision));

			BigDecimal resourceAmt = row.getBigDecimal("resourceamt");
			aNew.set("resourceamt",	resourceAmt != null ? resourceAmt.setScale(priceprecision, 4) : BigDecimal.ZERO.setScale(priceprecision));

			BigDecimal makeAmt = row.getBigDecimal("makeamt");
			aNew.set("makeamt",	makeAmt != null ? makeAmt.setScale(priceprecision, 4) : BigDecimal.ZERO.setScale(priceprecision));

			BigDecimal additionAmt = row.getBigDecimal("additionamt");
			aNew.set("additionamt",	additionAmt != null ? additionAmt.setScale(priceprecision, 4) : BigDecimal.ZERO.setScale(priceprecision));
			aNew.set("productcode", row.get("material"));
			aNew.set("auxpty", row.get("auxpty"));

			i++;
		}

		return billList;
	}

	// 更新三大件卷算实体的成本单价
	@SuppressWarnings("unused")
	private void updateProdCost(DynamicObject updateBill, DynamicObject establishedBill) {
		// Delegates generation of calculation results for the three-piece roll-up entity to
		// ProdCostProcessor.
		ProdCostProcessor prodCostProcessor = new ProdCostProcessor();
		prodCostProcessor.genCalcResult(updateBill, establishedBill);
	}

	/**
	 * Marks the update bill as updated: its update time is the effect time and it points at the
	 * confirmation bill just saved. It saves the fully loaded bill, including entries for
	 * materials that failed the checks.
	 */
	private void writeBackCostUpdatBill(Long establishedId, Date effectTime, DynamicObject updateBill) {
		updateBill.set("updatetime", effectTime);
		// 更新状态，更新结果生成确认单
		updateBill.set("updatestatus", "Y");
		updateBill.set("updatebillid", establishedId);
		SaveServiceHelper.update(updateBill);
	}

	// 保存成本确认单
	private Long saveBillData(Date effectTime, Long updateBillId, DynamicObject establishedBill) {
		QFilter[] filters = new QFilter[] { new QFilter("id", "=", updateBillId) };
		// Reads the update bill's currently stored confirmation id from the database rather than
		// from the in-memory bill.
		DynamicObject updateBill = QueryServiceHelper.queryOne("cad_costupdatenew", "updatebillid", filters);
		// 如果之前存在确认单，先删除
		Long establishedId = updateBill.getLong("updatebillid");
		// A previous confirmation bill for the same update request is deleted so that only the
		// newest one remains referenced.
		if (!CadEmptyUtils.isEmpty(establishedId)) {
			DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("cad_costupdateestablished"),
					new Long[] { establishedId });
		}

		DynamicObject targetCostType = establishedBill.getDynamicObject("targetcosttype");
		// A new global id is generated instead of reusing establishedBill's, and the target cost
		// type object is set again after the property copy that skips ids.
		Long id = DBServiceHelper.genGlobalLongId();
		DynamicObject tarObj = BusinessDataServiceHelper.newDynamicObject("cad_costupdateestablished");
		EntityUtil.copyPropertiesWithOutId(tarObj, establishedBill);
		tarObj.set("effecttime", effectTime);
		tarObj.set("id", id);
		tarObj.set("targetcosttype", targetCostType);
		SaveServiceHelper.save(new DynamicObject[] { tarObj });
		return id;
	}

	// 复制相关数据到目标成本类型：
	// 1.生效结果表的计算结果
	// 2.成本bom设置
	// 3.工艺路线设置
	// 4.物料标准价目表
	// 5.产品委外标准价目表
	// 6.资源标准费率价目表、资源委外费率价目表
	private boolean copyCalcRelateData(UpdateParam updateParam, Set<Long> keyColIds, Date effectTime,
			DynamicObject updateBill, Map<String, Long> matCostInfos) {
		// Returns false on an empty material set, which doTask treats as a failed copy.
		if (CadEmptyUtils.isEmpty(keyColIds)) {
			return false;
		}
		// The flag is read from the bill's isquickupdate field, not from updateParam's quick
		// update flag.
		boolean quickUpdateFlag = updateBill.getBoolean("isquickupdate");//区分是否快速更新（期间结束更新）

		// 获取外购物料
		Set<Long> outKeyColIds = CostUpdateEstablishedHelper
				.getOutKeyColIds(updateBill.getLong("srccosttype.id"), keyColIds);
		// Quick update treats every material as purchased, so the purchase price list below covers
		// the whole set.
		if(quickUpdateFlag) {
			//快速更新需要复制全部物料
			outKeyColIds.addAll(keyColIds);
		}
		
		logger.info("物料生产信息中的外购outKeyColIds={}", outKeyColIds);
		logger.info("拷贝计算结果到目标成本类型下");
		logProgress(updateParam.getPageId(), "progress", "20");
		// Quick (end-of-period) updates skip the effective calculation results and the BOM and
		// routing settings and go straight to the price lists.
		if (!quickUpdateFlag) {// 期间结束不复制计算结果
			// 1.复制生效结果表的计算结果到目标成本类型下
			boolean isSuc = CostUpdateEstablishedHelper.copyCalcResult(updateBill, keyColIds, effectTime, matCostInfos,
					outKeyColIds);
			logger.info("生效结果表后的外购outKeyColIds={}", outKeyColIds);
			if (!isSuc) {
				return false;
			}
			// 轨迹更新时不复制以下设置及价目表
			if (Boolean.TRUE.equals(updateParam.getIsTrackUpdate())) {
				return true;
			}


			// 2.复制成本bom设置
			Set<String> keycols = getKeyColById(keyColIds);
			// BOM and routing settings are keyed by keycol strings, so they are copied only when
			// the ids resolve to at least one keycol in cad_keycol.
			if (!CadEmptyUtils.isEmpty(keycols)) {
				logProgress(updateParam.getPageId(), "progress", "30");
				logger.info("复制成本BOM设置");
				CostUpdateEstablishedHelper.copyBomSetting(updateBill, keycols, effectTime);
				// 3.复制工艺路线设置
				logProgress(updateParam.getPageId(), "progress", "33");
				logger.info("复制成本工艺路线设置");
				CostUpdateEstablishedHelper.copyRoutersetting(updateBill, keycols, effectTime);
			}
		}
		
		// 4.复制物料标准价目表
		logProgress(updateParam.getPageId(), "progress", "35");
		logger.info("复制物料标准价目表");
		// The material standard price list is copied in both quick and normal updates, using the
		// full material set together with the purchased subset.
		CostUpdateEstablishedHelper.copyPurPrices(updateBill, keyColIds, outKeyColIds, effectTime, matCostInfos);

		// 复制产品委外标准价目表、资源标准费率价目表、资源委外费率价目表数据
		Tuple<Boolean, Boolean> updateWay = CostUpdateEstablishedHelper
				.getUpdateWay(updateBill.getLong("id"));
		// 获取源表是否有该物料
		Map<Long, String> relatedKeyColMap = CostUpdateHelper.getRelatedKeyCols(updateBill);
		// Ids of the price lists to copy are grouped under the keys "purOuts", "resourceRates" and
		// "resourceOuts"; each group is copied only when present and non-empty.
		Map<String, Set<Long>> priceIds = CostUpdateEstablishedHelper.getPriceIds(
				updateBill.getLong("srccosttype.id"),
				updateWay,
				updateBill.getLong("calcrecord.id"), relatedKeyColMap);
		if (!CadEmptyUtils.isEmpty(priceIds)) {
			// 5.复制更新委外加工
			Set<Long> ids = priceIds.get("purOuts");
			if (!CadEmptyUtils.isEmpty(ids)) {
				logger.info("复制产品委外标准价目表");
				CostUpdateEstablishedHelper.copyOutSourcePrice(updateBill, ids, keyColIds, effectTime);
			}
			// 6.复制自制资源标准费率表
			ids = priceIds.get("resourceRates");
			if (!CadEmptyUtils.isEmpty(ids)) {
				logProgress(updateParam.getPageId(), "progress", "40");
				logger.info("复制自制资源标准费率价目表");
				CostUpdateEstablishedHelper.copyResourceRate(updateBill, effectTime, ids);
			}
			// 复制更新外协
			ids = priceIds.get("resourceOuts");
			if (!CadEmptyUtils.isEmpty(ids)) {
				logger.info("复制外协资源标准费率价目表");
				CostUpdateEstablishedHelper.copyResourceOut(updateBill, effectTime, ids);
			}
		}
		return true;
	}

	// 写入页面缓存（进度、提示等）
	private void logProgress(String pageId, String cacheKey, String progress) {
		// A PageCache is created per call on the given page id; each key holds only its latest
		// value.
		PageCache pageCache = new PageCache(pageId);
		pageCache.put(cacheKey, progress);
	}

	// 释放互斥锁
	private void releaseMutex(Set<Long> targetCostTypeIds, Set<Long> lockCostTypeIds) {
		// An empty target set means the mutex was already released and the set cleared, so nothing
		// happens here.
		if (targetCostTypeIds.isEmpty()) {
			return;
		}
		// 目标成本类型是否多工厂
		Boolean isMult = CostTypeHelper.isMultFactoryByCostType(targetCostTypeIds);
		// For multi-factory target cost types only the cost type locks are released; otherwise the
		// locks on the related cost account books are released first, then the cost type locks.
		if (Boolean.TRUE.equals(isMult)) {
			CalcMutexHelper.releaseXMutex("update", lockCostTypeIds);
		} else {
			// 成本核算账簿
			Set<Long> accountIds = CostTypeHelper.getCostAcctIdSetFromCostType(targetCostTypeIds);
			CalcMutexHelper.releaseXMutex("update", accountIds);
			// 源成本类型、目标成本类型
			CalcMutexHelper.releaseXMutex("update", lockCostTypeIds);
		}
	}

	/*
	 * 更新源成本类型的卷算属性
	 */
	@SuppressWarnings("unused")
	private void changeMatCalcProp(DynamicObject updateBill, Date effectTime, Set<Long> failKeycolIds) {
		// Expires the target cost type's current purchase and outsourcing price rows as of the
		// effect time, for source materials that passed the checks, based on each material's calc
		// property in the BOM setting.
		Map<Long, String> relatedKeyColMap = CostUpdateHelper.getRelatedKeyCols(updateBill);
		if (!CadEmptyUtils.isEmpty(failKeycolIds)) {
			// 移除不更新的物料集合
			failKeycolIds.forEach(relatedKeyColMap::remove);
		}
		if (relatedKeyColMap.isEmpty()) {
			return;
		}
		QFilter[] filters = new QFilter[] {
				new QFilter("costtype", "=", updateBill.getLong("srccosttype.id")),
				new QFilter("keycolid", "in", relatedKeyColMap.keySet()),
				new QFilter("status", "=", "C"),
				new QFilter("enable", "=", Boolean.TRUE),
				new QFilter("expdate", "=", TimeUtils.getDeFaultExpDate()) };
		// Only enabled, audited BOM settings of the source cost type that still carry the default
		// expiry date are considered.
		DynamicObjectCollection matCalcProps = QueryServiceHelper.query("cad_bomsetting", "matcalcprop,keycolid",
				filters);
		if (matCalcProps.isEmpty()) {
			return;
		}
		Long tarCostTypeId = updateBill.getLong("targetcosttype.id");
		// 更新采购价目表，委外价目表
		String purSql = "update t_cad_purprices"
				+ " set fexpdate = ? where fcosttypeid = ? and fkeycolid = ? and fexpdate = ?";
		List<Object[]> purParams = new ArrayList<>(10);
		String outSql = "update t_cad_outsourceprice"
				+ " set fexpdate = ? where fcosttypeid = ? and fkeycolid = ? and fexpdate = ?";
		List<Object[]> outParams = new ArrayList<>(10);
		// Calc property "A" expires both the purchase and the outsourcing price rows, "B" only the
		// outsourcing rows and "C" only the purchase rows; any other value is left unchanged.
		for (DynamicObject matCalcProp : matCalcProps) {
			String matProp = matCalcProp.getString("matcalcprop");
			if ("A".equals(matProp)) {
				// The parameter names are not used by the ? placeholders; values bind by position:
				// new expiry, cost type, keycol, old expiry.
				purParams.add(new SqlParameter[] { new SqlParameter(":fexpdate", java.sql.Types.DATE, effectTime),
						new SqlParameter(":fcosttypeid", java.sql.Types.BIGINT, tarCostTypeId),
						new SqlParameter(":fkeycolid", java.sql.Types.BIGINT, matCalcProp.getLong("keycolid")),
						new SqlParameter(":fexpdate", java.sql.Types.DATE, TimeUtils.getDeFaultExpDate()) });
				outParams.add(new SqlParameter[] { new SqlParameter(":fexpdate", java.sql.Types.DATE, effectTime),
						new SqlParameter(":fcosttypeid", java.sql.Types.BIGINT, tarCostTypeId),
						new SqlParameter(":fkeycolid", java.sql.Types.BIGINT, matCalcProp.getLong("keycolid")),
						new SqlParameter(":fexpdate", java.sql.Types.DATE, TimeUtils.getDeFaultExpDate()) });

			} else if ("B".equals(matProp)) {
				outParams.add(new SqlParameter[] { new SqlParameter(":fexpdate", java.sql.Types.DATE, effectTime),
						new SqlParameter(":fcosttypeid", java.sql.Types.BIGINT, tarCostTypeId),
						new SqlParameter(":fkeycolid", java.sql.Types.BIGINT, matCalcProp.getLong("keycolid")),
						new SqlParameter(":fexpdate", java.sql.Types.DATE, TimeUtils.getDeFaultExpDate()) });

			} else if ("C".equals(matProp)) {
				purParams.add(new SqlParameter[] { new SqlParameter(":fexpdate", java.sql.Types.DATE, effectTime),
						new SqlParameter(":fcosttypeid", java.sql.Types.BIGINT, tarCostTypeId),
						new SqlParameter(":fkeycolid", java.sql.Types.BIGINT, matCalcProp.getLong("keycolid")),
						new SqlParameter(":fexpdate", java.sql.Types.DATE, TimeUtils.getDeFaultExpDate()) });

			}
		}
		if (!purParams.isEmpty()) {
			// Both batches run on the "cal" route and are skipped when they have no rows.
			DB.executeBatch(DBRoute.of("cal"), purSql, purParams);
		}
		if (!outParams.isEmpty()) {
			DB.executeBatch(DBRoute.of("cal"), outSql, outParams);
		}
	}

	// 获取当前有效的核算组织成本类型
	private Set<Long> getHasCostType(DynamicObject updateBill) {
		Date date = TimeServiceHelper.now();
		// The result can only be empty or the target cost type id, because the filter fixes
		// costtype to that id and keeps only rows with bizstatus "1" whose effective window
		// includes now.
		QFilter[] filters = new QFilter[] {
				new QFilter("costtype", "=", updateBill.getLong("targetcosttype.id")),
				new QFilter("bizstatus", "=", "1"),
				new QFilter("effectdate", "<=", date),
				new QFilter("invaliddate", ">=", date) };
		DynamicObjectCollection costAccount = QueryServiceHelper.query("cal_bd_costtypeorg",
				"costtype.id costtype", filters);
		Set<Long> costTypeIds = new HashSet<>(costAccount.size());
		costAccount.forEach(p -> costTypeIds.add(p.getLong("costtype")));
		return costTypeIds;
	}

	/*
	 * 初始化更新报告
	 */
	private UpdateLog initUpdateLog(DynamicObject updateBill) {
		Long costTypeId = updateBill.getLong("targetcosttype.id");
		// The report task is created under the target cost type, and its id links the report, the
		// progress cache and the sales calc logs.
		Long taskId = TaskServiceHelper.createTask(costTypeId,
				ResManager.loadKDString("更新报告", "CostUpdateTask_44", "macc-cad-business", new Object[0]));
		UpdateLog updateLog = new UpdateLog();
		updateLog.setCostTypeId(costTypeId);
		updateLog.setTaskId(taskId);
		return updateLog;
	}

	/*
	 * 写更新Log
	 */
	private void writeUpdateLog(UpdateLog updateLog, List<UpdateLogInfo> logs) {
		// Report-writing errors are logged and swallowed so that the rest of the finally block
		// still runs.
		try {
			for (UpdateLogInfo log : logs) {
				updateLog.write(log.getErrorType(), log.getStartTime(), log.getCatalog(), log.getErrDesc(),
						log.getTipContent());
			}
			// Progress is set to 100 in both cases; a failed run also passes status 2.
			if (Boolean.TRUE.equals(updateLog.getIsSuc())) {
				TaskServiceHelper.updateProgress(updateLog.getCostTypeId(), updateLog.getTaskId(), 100);
			} else {
				TaskServiceHelper.updateProgress(updateLog.getCostTypeId(), updateLog.getTaskId(), 100, 2);
			}
		} catch (Exception ex) {
			logger.error(ex);
		}
	}

	/*
	 * 初始化更新检查参数
	 */
	private void initUpdateParam(DynamicObject updateBill, UpdateParam updateParam, Set<Long> keyColIds,
			Long effecttime) {
		updateParam.setSrcCostTypeId(updateBill.getLong("srccosttype.id"));
		updateParam.setTarCostTypeId(updateBill.getLong("targetcosttype.id"));
		updateParam.setIsAllUpdate(updateBill.getBoolean("isallupdate"));
		// 勾选更新全部则轨迹更新为false
		if (Boolean.TRUE.equals(updateParam.getIsAllUpdate())) {
			updateParam.setIsTrackUpdate(Boolean.FALSE);
		}
		updateParam.setKeyColIds(keyColIds);
		// Effect time is passed in milliseconds. The check items and a new check-report task id
		// are set next, and getCheckResults later filters by that task id.
		updateParam.setEffectTime(effecttime);
		// 更新检查项
		updateParam.setCheckItemIds(CostUpdateEstablishedHelper.getCheckItemIds());
		// 更新合法性检查报告
		updateParam.setTaskId(TaskServiceHelper.createTask(updateParam.getTarCostTypeId(),
				ResManager.loadKDString("更新合法性检查报告", "CostUpdateTask_45", "macc-cad-business", new Object[0])));

		// 获取更新方式
		Tuple<Boolean, Boolean> updateWay = CostUpdateEstablishedHelper
				.getUpdateWay(updateBill.getLong("id"));
		// 卷算记录
		Long calcRecordId = updateBill.getLong("calcrecord.id");
		// 获取源表是否有该物料
		Map<Long, String> relatedKeyColMap = CostUpdateHelper.getRelatedKeyCols(updateBill);
		// Uses the same lookup of price-list ids as copyCalcRelateData, so the price lists that
		// are checked are the same ones that are copied.
		Map<String, Set<Long>> priceIds = CostUpdateEstablishedHelper.getPriceIds(
				updateBill.getLong("srccosttype.id"),
				updateWay,
				calcRecordId, relatedKeyColMap);
		// When no price lists are found, the three id fields in updateParam keep whatever values
		// they already had.
		if (!CadEmptyUtils.isEmpty(priceIds)) {
			updateParam.setPurOutIds(priceIds.get("purOuts"));
			updateParam.setResourceRateIds(priceIds.get("resourceRates"));
			updateParam.setResourceOutIds(priceIds.get("resourceOuts"));
		}

	}

	/*
	 * 自动卷算
	 */
	@SuppressWarnings("unused")
	private void autoStandardCostCalc(Long srcCostTypeId) {
		RequestContext rc = RequestContext.getOrCreate();
		logger.info(String.format("自动卷算任务【卷算】开始执行，执行人：%s", rc.getUserName()));
		Set<Long> successChangeRecordIds = new HashSet<>(16);
		Set<Long> failedChangeRecordIds = new HashSet<>(16);
		Set<Long> successMatIds = new HashSet<>(16);
		Set<Long> failedMatIds = new HashSet<>(16);
		// 卷算变更记录
		QFilter filter = new QFilter("costtype", "=", srcCostTypeId);
		filter.and("status", "in", new String[] { "A", "D" });
		filter.and("keycol", "!=", " ");
		filter.and("keycolid", ">", 0L);
		Map<Long, CalcChangedInfo> costTypeCalcChangeMap = AutoStandCostCalcHandler.getCostTypeCalcChangeMap(filter);
		// Each cost type's changes are calculated separately, and one failure only marks that
		// group's records and materials as failed.
		for (Map.Entry<Long, CalcChangedInfo> entry : costTypeCalcChangeMap.entrySet()) {
			CalcChangedInfo info = entry.getValue();
			try {
				AutoStandCostCalcHandler.doCalc(info);
				successChangeRecordIds.addAll(info.getChangeRecordId());
				successMatIds.addAll(info.getMatIds());
			} catch (Exception ex) {
				logger.error(String.format("成本类型[%s]下对应的卷算变更记录： %s 处理异常，异常原因：%s ",
						info.getCostTypeName(), info.getChangeRecordId().toString(), ex));
				failedChangeRecordIds.addAll(info.getChangeRecordId());
				failedMatIds.addAll(info.getMatIds());
			}
		}
		logger.info(String.format(
				"自动卷算任务【卷算】执行结束,共处理 %s条卷算变更记录,成功 %s条,失败 %s条；共计算 %s条物料,成功 %s条,失败 %s条。",
				successChangeRecordIds.size() + failedChangeRecordIds.size(), successChangeRecordIds.size(),
				failedChangeRecordIds.size(), successMatIds.size() + failedMatIds.size(), successMatIds.size(),
				failedMatIds.size()));
		// 状态更新
		AutoStandCostCalcHandler.updateStatus(successChangeRecordIds, "C");
		AutoStandCostCalcHandler.updateStatus(failedChangeRecordIds, "D");
		logger.info("自动卷算任务【更新卷算变更记录处理状态】执行结束。");
	}

	/**
	 * Updates the sales-order standard-calc logs referenced by the update bill's entries with this
	 * run's outcome and report task id.
	 */
	private void updateSalCalcLogStatu(Long updateBillId, UpdateLog updateLog) {
		QFilter[] filters = new QFilter[] { new QFilter("id", "=", updateBillId) };
		// One row comes back per entry; entries without a log id are skipped, and with none left
		// the method returns.
		DynamicObjectCollection bills = QueryServiceHelper.query("cad_costupdatenew",
				"billno,entryentity.salcalclogid salcalclogid", filters);
		List<Long> calcIds = new ArrayList<>(bills.size());
		String billNo = "";
		for (DynamicObject bill : bills) {
			billNo = bill.getString("billno");
			Long calcId = bill.getLong("salcalclogid");
			if (CadEmptyUtils.isEmpty(calcId)) {
				continue;
			}
			calcIds.add(calcId);
		}
		if (CadEmptyUtils.isEmpty(calcIds)) {
			return;
		}
		// 回写该成本更新申请单查询成本核算单的日志
		filters = new QFilter[] { new QFilter("id", "in", calcIds) };
		DynamicObject[] logs = BusinessDataServiceHelper.load("sca_salorderstdcalclog",
				"id,operationtype,trytimes,execlog,updatestatu,updatelog,updatetaskid", filters);
		// "S" marks success and "F" failure; on failure the log shows the report link text and a
		// blank execution log, and on success the reverse.
		String updateStatu = updateLog.getIsSuc() ? "S" : "F";
		String tip = ResManager.loadKDString("联查更新报告", "CostUpdateTask_46", "macc-cad-business", new Object[0]);

		for (DynamicObject log : logs) {
			log.set("operationtype", "2");// 接口执行更新操作
			// Each run adds one to the try counter, whatever the outcome.
			log.set("trytimes", log.getInt("trytimes") + 1);
			log.set("updatestatu", updateStatu);
			if ("F".equals(updateStatu)) {
				log.set("updatelog", tip);
				log.set("execlog", " ");
			} else {
				log.set("updatelog", " ");
				log.set("execlog", ResManager.loadKDString("更新操作执行成功。", "CostUpdateTask_47",
						"macc-cad-business", new Object[0]));
			}
			log.set("updatetaskid", updateLog.getTaskId());
		}
		SaveServiceHelper.update(logs);
	}

	/**
	 * Hands all material cost info ids to the extension plugins. Only an exception makes the
	 * method return false; the boolean each plugin returns is only logged.
	 */
	private boolean execExtPluginByMatCost(Map<String, Long> matCostInfos) {
		List<Long> matCostIds = new ArrayList<>(matCostInfos.size());
		for (Map.Entry<String, Long> matCostInfo : matCostInfos.entrySet()) {
			matCostIds.add(matCostInfo.getValue());
		}
		// Plugins are looked up for the extension point name given to PluginProxy.create and
		// called in replace mode.
		try {
			// 物料成本信息扩展插件实例
			PluginProxy<IDealMatCostInfoAfterUpdate> pluginProxy = PluginProxy.create(null, IDealMatCostInfoAfterUpdate.class,
					"MACC_CAD_UPDATE_MATCOSTINFO", null);

			logger.info("物料成本信息扩展插件，pluginList：{}", pluginProxy.getPlugins());
			
			// 调用扩展插件方法
			pluginProxy.callReplace(plugin -> {
				// The same id list goes to each plugin call.
				boolean result = plugin.dealMatCostInfoByIds(matCostIds);
				logger.info("物料成本信息扩展插件{}，参数matCostIds.size() = {}，返回值result = {}，matCostIds = {}", plugin.getClass().getName(),
						matCostIds.size(), result, matCostIds);
				return result;
			});
		} catch (Exception ex) {
			logger.error(ex);
			return false;
		}
		logger.info("物料成本信息扩展插件，返回true");
		return true;
	}

	/**
	 * When the update bill came from batch standard-cost modification, each entry's salcalclogid
	 * holds a cad_batmodifyprice id, and those records are flagged as updated.
	 */
	private void delBatModifyPriceData(DynamicObject updateBill) {
		if ("batmodifyprice".equals(updateBill.getString("sourcepage"))) {
			DynamicObjectCollection entrys = updateBill.getDynamicObjectCollection("entryentity");
			List<Long> batModifyPriceIds = new ArrayList<>(entrys.size());
			// Entry ids are collected as read; with no entries the method returns before any load.
			entrys.forEach(p -> batModifyPriceIds.add(p.getLong("salcalclogid")));
			if(CadEmptyUtils.isEmpty(batModifyPriceIds)) {
				return;
			}
			QFilter[] filters = new QFilter[] { new QFilter("id", "in", batModifyPriceIds) };
			DynamicObject[] batModifyPrices = BusinessDataServiceHelper.load("cad_batmodifyprice",
					"id,isupdate", filters);
			for (DynamicObject batModifyPrice : batModifyPrices) {
				batModifyPrice.set("isupdate", Boolean.TRUE);
			}
			SaveServiceHelper.update(batModifyPrices);
			logger.info("批量修改标准成本，更新成功的ID集合：{}", batModifyPriceIds);
		}
	}

	/**
	 * 检查物料信息中的标准成本与生效结果表的合计金额、物料标准价目表的合计金额是否一致
	 * @param matCostInfos 物料成本信息
	 * @return 不一致的提示信息，一致时为空
	 */
	private String checkMatCostData(Map<String, Long> matCostInfos) {
		// An empty map is reported as a failure message, not treated as consistent.
		if(CadEmptyUtils.isEmpty(matCostInfos)) {
			return ResManager.loadKDString("本次更新的核算属性的物料成本信息不存在。", "CostUpdateTask_48", "macc-cad-business", new Object[0]);
		}
		// 获取物料标准成本、生效结果表合计金额
		List<Long> matCostIds = new ArrayList<>(matCostInfos.size());
		for (Map.Entry<String, Long> matCostInfo : matCostInfos.entrySet()) {
			matCostIds.add(matCostInfo.getValue());
		}
		logger.info(String.format("checkMatCostData matCostIds:%s", matCostIds));

		QFilter[] filters = new QFilter[] {
				new QFilter("id", "in", matCostIds) };
		DataSet matCostInfoDataSet = QueryServiceHelper.queryDataSet(getClass().getName() + "matCostInfo",
				"cad_matcostinfo", "id,material.number materialnumber,material.name materialname,entryentity.standardcost standardcost",
				filters, null);
		// Standard cost is summed over each material cost's entries, giving one row per material
		// cost.
		matCostInfoDataSet = matCostInfoDataSet
				.executeSql("select id,materialnumber,materialname,sum(standardcost) standardcost"
						+ " group by id,materialnumber,materialname");
		// Effective results are read only for data types "2", "3" and "4".
		filters = new QFilter[] { new QFilter("matcostid", "in", matCostIds),
				new QFilter("entryentity.datatype", "in", new String[] { "2", "3", "4" }) };
		DataSet effectDataSet = QueryServiceHelper.queryDataSet(getClass().getName() + "effectResult",
				"cad_calceffectiveresult", "matcostid,entryentity.datatype datatype,entryentity.stdprice stdprice,'effect' source",
				filters, null);
		
		// Two totals are built per material cost, both tagged "effect": types 2+3 and types 2+4.
		// For example, rows 2=5, 3=3 and 4=4 give 8 and 9.
		DataSet subEffectDataSet = effectDataSet.filter("datatype in ('2','3')"); // 材料+半成品费用
		DataSet comEffectDataSet=effectDataSet.filter("datatype in ('2','4')"); // 全成本
		
		subEffectDataSet = subEffectDataSet
				.executeSql("select matcostid,sum(stdprice) stdprice,source group by matcostid,source");
		comEffectDataSet = comEffectDataSet
				.executeSql("select matcostid,sum(stdprice) stdprice,source group by matcostid,source");

		// 物料标准价目表合计金额
		filters = new QFilter[] { new QFilter("matcostid", "in", matCostIds)};
		// Purchase price entries are summed per material cost and tagged "pur".
		DataSet purDataSet = QueryServiceHelper.queryDataSet(getClass().getName() + "purprice", "cad_purprices",
				"matcostid,entryentity.price stdprice,'pur' source", filters, null);
		purDataSet = purDataSet
				.executeSql("select matcostid,sum(stdprice) stdprice,source group by matcostid,source");

		// 合并生效结果表与物料标准价目表的合计金额
		DataSet effectPurDataSet=DataSetUtils.union(subEffectDataSet,purDataSet);
		// The three sets are unioned and then grouped on all their fields, which removes duplicate
		// rows, for example when the 2+3 and 2+4 totals are equal.
		effectPurDataSet=DataSetUtils.union(effectPurDataSet,comEffectDataSet).groupBy(effectPurDataSet.getRowMeta().getFieldNames()).finish();
		Set<String> notInEffects = new HashSet<>(16);
		Set<String> notInPurs = new HashSet<>(16);
		Set<String> notInEffectPur = new HashSet<>(16);
		// 判断是否存在一致性
		DataSet allDataSet = matCostInfoDataSet.leftJoin(effectPurDataSet).on("id", "matcostid")
				.select(matCostInfoDataSet.getRowMeta().getFieldNames(), new String[] { "matcostid", "stdprice", "source" }).finish();
		// After the left join a material cost can appear once per matching total; each row is
		// compared separately, so the standard cost has to match every total.
		for (Row row : allDataSet) {
			String matInfo = row.getString("materialnumber") + "/" + row.getString("materialname");
			// A null matcostid means the left join found neither effective results nor purchase
			// prices for that material cost.
			Long matCostId = row.getLong("matcostid");
			// 未匹配到生效结果表或物料标准价目表
			if (CadEmptyUtils.isEmpty(matCostId)) {
					notInEffectPur.add(matInfo);
				continue;
			}
			// A difference above 0.01 counts as a mismatch: 10.00 against 10.005 passes, while
			// 10.00 against 10.02 fails and is filed under its source.
			BigDecimal standardCost = row.getBigDecimal("standardcost");
			BigDecimal stdPrice = row.getBigDecimal("stdprice");
			// 大于0.01时不等
			if (standardCost.subtract(stdPrice).abs().compareTo(new BigDecimal("0.01")) > 0) {
				String source = row.getString("source");
				switch (source) {
				case "effect":
					notInEffects.add(matInfo);
					logger.info(String.format("%s，物料成本信息合计金额%s，生效结果表合计金额%s", matInfo, standardCost, stdPrice));
					break;
				case "pur":
					notInPurs.add(matInfo);
					logger.info(String.format("%s，物料成本信息合计金额%s，物料标准价目表合计金额%s", matInfo, standardCost, stdPrice));
					break;
				default:
					break;
				}
			}
		}
		// Messages for the three kinds of problem are joined in order; an empty string means every
		// material cost passed.
		StringBuilder sg = new StringBuilder();
		if (!CadEmptyUtils.isEmpty(notInEffects)) {
			sg.append(String.format(
					ResManager.loadKDString("“%s”物料成本信息与生效卷算结果表不一致。", "CostUpdateTask_49", "macc-cad-business", new Object[0]), String.join("、", notInEffects)));
		}
		if (!CadEmptyUtils.isEmpty(notInPurs)) {
			sg.append(String.format(
					ResManager.loadKDString("“%s”物料成本信息与物料标准价目表不一致。", "CostUpdateTask_50", "macc-cad-business", new Object[0]), String.join("、", notInPurs)));
		}
		if (!CadEmptyUtils.isEmpty(notInEffectPur)) {
			sg.append(String.format(
					ResManager.loadKDString("“%s”物料成本信息未识别到生效卷算结果表/物料标准价目表。", "CostUpdateTask_51", "macc-cad-business", new Object[0]), String.join("、", notInEffectPur)));
		}
		return sg.toString();
	}
	
	/**
	 * 检查是否存在物料标准成本小于0的数据
	 * @param matCostInfos 物料成本信息
	 * @return 存在时返回提示信息，否则为null
	 */
	private String checkMatCostLessZeroData(Map<String, Long> matCostInfos) {
		// An empty map again yields the "cost info missing" message rather than null.
		if(CadEmptyUtils.isEmpty(matCostInfos)) {
			return ResManager.loadKDString("本次更新的核算属性的物料成本信息不存在。", "CostUpdateTask_48", "macc-cad-business", new Object[0]);
		}
		// 获取物料标准成本
		List<Long> matCostIds = new ArrayList<>(matCostInfos.size());
		for (Map.Entry<String, Long> matCostInfo : matCostInfos.entrySet()) {
			matCostIds.add(matCostInfo.getValue());
		}
		logger.info(String.format("checkMatCostData matCostIds:%s", matCostIds));

		QFilter[] filters = new QFilter[] {
				new QFilter("id", "in", matCostIds) };
		DataSet matCostInfoDataSet = QueryServiceHelper.queryDataSet(getClass().getName() + "matCostInfo",
				"cad_matcostinfo", "id,keycol,auxpty,entryentity.standardcost standardcost",
				filters, null);
		// Standard cost is summed per material cost, keycol and auxiliary property before the sign
		// test, so negative entries offset by positive ones pass.
		matCostInfoDataSet = matCostInfoDataSet
				.executeSql("select id,keycol,auxpty,sum(standardcost) standardcost"
						+ " group by id,keycol,auxpty");
		DataSet lessZeroDataSet = matCostInfoDataSet.filter("standardcost < 0");
		if(lessZeroDataSet.isEmpty()) {
			return null;
		}
		
		Set<Long> auxptyIds = new HashSet<>(16);
		Set<String> lessZeroMatKcs = new HashSet<>(16);
		// Keycol strings and non-empty auxiliary property ids are collected to look up readable
		// material and property details.
		while(lessZeroDataSet.hasNext()) {
			Row row = lessZeroDataSet.next();
			String keycol = row.getString("keycol");
			Long auxpty = row.getLong("auxpty");
			if (!CadEmptyUtils.isEmpty(auxpty)) {
				auxptyIds.add(auxpty);
			}
			lessZeroMatKcs.add(keycol);
		}
		
		Map<Long, String> auxptyMap = new HashMap<>(16);
		Map<String, String> typeNameMap = new HashMap<>(16);
		Map<Long, String> auxpValueMap = new HashMap<>(16);
		// 辅助属性信息
		BomRuleSettingStdCalcHelper.getMatAuxptyInfo(auxptyIds, auxptyMap, typeNameMap, auxpValueMap);
		
		// 获取物料信息
		DataSet bomMatDataSetByKeyCol = BomRuleSettingStdCalcHelper.getBomMatDataSetByKeyCol(lessZeroMatKcs);
		
		// 组装错误信息
		String number = ResManager.loadKDString("物料编码：", "CostUpdateTask_56", "macc-cad-business", new Object[0]);
		String name = ResManager.loadKDString("；物料名称：", "CostUpdateTask_57", "macc-cad-business", new Object[0]);
		
		Set<String> errorInfos = new HashSet<>(10);
		// One message is built per row of the material data set, starting with the material number
		// and name.
		while(bomMatDataSetByKeyCol.hasNext()) {
			Row row = bomMatDataSetByKeyCol.next();
			String matNumber = row.getString("matnumber");
			String matName = row.getString("matname");
			Long auxproperty = row.getLong("auxproperty");
			String configuredcode = row.getString("configuredcodenum");
			String tracknumber = row.getString("tracknumbernum");
			String project = row.getString("projectnum");
			String lot = row.getString("lot");
			StringBuilder sg = new StringBuilder();
			sg.append("“");
			sg.append(number).append(matNumber).append(name).append(matName);
			if (!CadEmptyUtils.isEmpty(auxproperty)) {
				String auxValueStr = auxptyMap.get(auxproperty);
				// Rows whose auxiliary property value does not parse to a JSON object are skipped
				// entirely, including their number and name.
				JSONObject value = (JSONObject) JSON.parse(auxValueStr);
				if (value == null) {
					continue;
				}
				StringBuilder auxStr = new StringBuilder();
				// Each key is shown as its type name; an all-digit value that is a known property
				// value id is replaced by its display value, and any other value is shown as is.
				for (Map.Entry<String, Object> val : value.entrySet()) {
					auxStr.append(typeNameMap.get(val.getKey())).append(':');
					if (String.valueOf(val.getValue()).matches("[0-9]+")
							&& auxpValueMap.containsKey(Long.parseLong(val.getValue().toString()))) {
						auxStr.append(auxpValueMap.get(Long.parseLong(val.getValue().toString()))).append(';');
					} else {
						auxStr.append(val.getValue()).append(';');
					}
				}
				sg.append(String.format(ResManager.loadKDString("；辅助属性：%s", "CostUpdateTask_58", "macc-cad-business", new Object[0]), auxStr));
			}
			if (!CadEmptyUtils.isEmpty(configuredcode)) {
				sg.append(String.format(ResManager.loadKDString("；配置号：%s", "CostUpdateTask_59", "macc-cad-business", new Object[0]), configuredcode));
			}
			if (!CadEmptyUtils.isEmpty(tracknumber)) {
				sg.append(String.format(ResManager.loadKDString("；跟踪号：%s", "CostUpdateTask_60", "macc-cad-business", new Object[0]), tracknumber));
			}
			if (!CadEmptyUtils.isEmpty(project)) {
				sg.append(String.format(ResManager.loadKDString("；项目号：%s", "CostUpdateTask_61", "macc-cad-business", new Object[0]), project));
			}
			if (!CadEmptyUtils.isEmpty(lot)) {
				sg.append(String.format(ResManager.loadKDString("；批号：%s", "CostUpdateTask_62", "macc-cad-business", new Object[0]), lot));
			}
			sg.append("”");
			errorInfos.add(sg.toString());
		}
		// Null is returned when no message could be built, even if negative sums were found.
		if(!CadEmptyUtils.isEmpty(errorInfos)) {
			return String.format(ResManager.loadKDString("检测到以下物料的标准成本不为正数：%s。", "CostUpdateTask_55", "macc-cad-business", new Object[0]), 
				String.join("、", errorInfos));
		}
		
		return null;
	}
	
	
	private Set<String> getKeyColById(Set<Long>  keyColIds) {
		// Resolves keycol ids to their keycol strings through cad_keycol; an empty input gives an
		// empty set without a query.
		Set<String> keyCols=new HashSet<>(keyColIds.size());
		if(CadEmptyUtils.isEmpty(keyColIds)) {
			return keyCols;
		}
		QFilter[] filters = new QFilter[] { new QFilter("id", "in", keyColIds) };
		DynamicObjectCollection dyKeyCols=QueryServiceHelper.query("cad_keycol", "keycol", filters);
		dyKeyCols.forEach(p->{keyCols.add(p.getString("keycol"));});
		return keyCols;
	}

	// 获取所有的检查结果
	private List<DynamicObject> getCheckResults() {
		// Reads the check results of the source cost type under the check-report task id set by
		// initUpdateParam.
		QFilter filter = new QFilter("costtype", "=", updateParam.getSrcCostTypeId());
		filter.and("calctaskrecord", "=", updateParam.getTaskId());
		String selectFeilds = "id,costtype,calctaskrecord,checkitem,checkresult,createtime,mainorg,calctime,cnsmtime,entryentity.id,entryentity.seq,entryentity.errordesc,entryentity.suggest";
		DynamicObject[] fromObjs = BusinessDataServiceHelper.load("cad_calccheckresult", selectFeilds,
				new QFilter[] { filter });
		List<DynamicObject> checkResults = new ArrayList<>(fromObjs.length);
		// Each result is copied without its id into a new object so that saving it after rollback
		// inserts new rows.
		for (DynamicObject fromObj : fromObjs) {
			DynamicObject tarObj = BusinessDataServiceHelper.newDynamicObject("cad_calccheckresult");
			EntityUtil.copyPropertiesWithOutId(tarObj, fromObj);
			checkResults.add(tarObj);
		}
		return checkResults;
	}

	/*
	 * 确认单移除不通过的物料信息
	 */
	private void removeEstablishedBillInfo(DynamicObject establishedBill, Set<Long> failKeycolIds) {
		if (establishedBill == null || CadEmptyUtils.isEmpty(failKeycolIds)) {
			return;
		}

		// The four entry lists are matched on different keycol fields: keycolid, storkeycolid,
		// acctkeycolid, and storkeycolid again for product entries. Matches are collected first
		// and removed after each loop, so no list is changed while it is iterated.
		DynamicObjectCollection costUpdateEntrys = establishedBill.getDynamicObjectCollection("costupdateentry");
		List<DynamicObject> deleteEntrys = new ArrayList<>(10);
		for (DynamicObject costUpdateEntry : costUpdateEntrys) {
			long keycolId = costUpdateEntry.getLong("keycolid.id");
			if (failKeycolIds.contains(keycolId)) {
				deleteEntrys.add(costUpdateEntry);
			}
		}
		costUpdateEntrys.removeAll(deleteEntrys);
		deleteEntrys.clear();

		DynamicObjectCollection storageCostEntrys = establishedBill.getDynamicObjectCollection("storagecostentry");
		for (DynamicObject storageCostEntry : storageCostEntrys) {
			long keycolId = storageCostEntry.getLong("storkeycolid.id");
			if (failKeycolIds.contains(keycolId)) {
				deleteEntrys.add(storageCostEntry);
			}
		}
		storageCostEntrys.removeAll(deleteEntrys);
		deleteEntrys.clear();

		DynamicObjectCollection acctEntrys = establishedBill.getDynamicObjectCollection("acctentry");
		for (DynamicObject acctEntry : acctEntrys) {
			long keycolId = acctEntry.getLong("acctkeycolid.id");
			if (failKeycolIds.contains(keycolId)) {
				deleteEntrys.add(acctEntry);
			}
		}
		acctEntrys.removeAll(deleteEntrys);
		deleteEntrys.clear();

		DynamicObjectCollection productEntrys = establishedBill.getDynamicObjectCollection("productentry");
		for (DynamicObject productEntry : productEntrys) {
			long keycolId = productEntry.getLong("storkeycolid.id");// 复用了核算维度-存货
			if (failKeycolIds.contains(keycolId)) {
				deleteEntrys.add(productEntry);
			}
		}
		productEntrys.removeAll(deleteEntrys);
		deleteEntrys.clear();
	}

	/*
	 * 更新申请单移除不通过的物料信息
	 */
	private void removeUpdateBillInfo(DynamicObject updateBillNew, Set<Long> failKeycolIds) {
		if (updateBillNew == null || CadEmptyUtils.isEmpty(failKeycolIds)) {
			return;
		}

		// The map is reused and cleared for each entry.
		Map<String, Object> values = new HashMap<>(7);
		DynamicObjectCollection costUpdateEntrys = updateBillNew.getDynamicObjectCollection("entryentity");
		List<DynamicObject> deleteEntrys = new ArrayList<>(10);
		for (DynamicObject entry : costUpdateEntrys) {
			values.clear();
			values.put("material", entry.getLong("material.id"));
			values.put("matvers", entry.getLong("matversion.id"));
			values.put("auxproperty", entry.getLong("auxprop.id"));
			values.put("project", entry.getLong("project.id"));
			values.put("tracknumber", entry.getLong("tracknumber.id"));// 跟踪号
			values.put("configuredcode", entry.getLong("configuredcode.id"));
			values.put("lot", entry.getString("lot"));// 批号
			// The keycol id is not stored on these entries, so it is rebuilt from seven dimension
			// values (material, version, auxiliary property, project, track number, configuration
			// code, lot) and compared with the failed set.
			Long keyColId = CalcKeyHelper.getCalcKey(values, new ArrayList<>(), Boolean.FALSE).getId();
			if (failKeycolIds.contains(keyColId)) {
				deleteEntrys.add(entry);
			}
		}
		costUpdateEntrys.removeAll(deleteEntrys);
	}

}
