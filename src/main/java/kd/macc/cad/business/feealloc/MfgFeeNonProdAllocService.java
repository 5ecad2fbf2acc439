/*
 * Handles non-production fee allocation bills: importing them, confirming or unconfirming them,
 * running the allocation, and deleting them along with the allocation bills built from them.
 * Import validates the allocation dimensions and left-joins fee collection rows with allocation
 * standards. It rejects the batch if any cost driver there is disabled, then passes the joined
 * rows to an algorithm service. Confirm, unconfirm and allocation run bill ids through platform
 * operations or the allocation algorithm and gather error text into MfgAllocResult. Progress is
 * reported through refreshProgress under the caller's progressId. Import and allocation release a
 * mutex keyed by cost account in their finally blocks.
 */
package kd.macc.cad.business.feealloc;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.cad.algox.mfgfee.alloc.NotProdAlloc;
import kd.macc.cad.algox.mfgfee.importer.MfgFeeImportAlgoxService;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.MfgFeeAllocTypeEnum;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.SimpleMutexHelper;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.output.MfgAllocResult;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 非生产分配
 */
public class MfgFeeNonProdAllocService extends MfgFeeAllocBase {
	/**
	 * Used as the prefix of the query key in getNonProdBenefBill.
	 */
	private static final String ALGO_KEY_CLASS_NAME = MfgFeeNonProdAllocService.class.getCanonicalName();
	private static final Log logger = LogFactory.getLog(MfgFeeNonProdAllocService.class);

	public ExecuteResult feeAllocNonProdImport(MfgFeeAllocImportParam importDto, String progressId) {
		// Runs the import as the first period, with an empty period name in the progress messages.
		return this.feeAllocNonProdImport(importDto, progressId, "", 1);
	}

	/**
	 * 非生产分配引入
	 */
	public ExecuteResult feeAllocNonProdImport(MfgFeeAllocImportParam importDto, String progressId, String periodName,
			int currentIndex) {
		// Each period takes 7 progress steps. For a plan import (isActMfg false) the total covers
		// every period in calcPeriodMap, so with 3 periods totalSize is 21. For currentIndex 2,
		// current is 7 and this call reports steps 8, 10 and 12.
		int totalSize = 7;
		if (!importDto.isActMfg()) {
			totalSize = importDto.getCalcPeriodMap().size() * totalSize;
		}

		int current = (currentIndex - 1) * 7;

		this.refreshProgress(String.format(ResManager.loadKDString("%s非生产分配引入开始", "MfgFeeNonProdAllocService_22",
				"macc-cad-business", new Object[0]), periodName), current + 1, totalSize, false, progressId);
		logger.info("非生产分配-引入单据：{}", importDto);
		ExecuteResult result = new ExecuteResult();
		try {
			// 校验分配维度设置的字段是否存在

			Set<String> errorInfo = new HashSet<>(16);
			Map<String, String> comboNameMap = new HashMap<>(4);
			MainEntityType mfgFeeBillEntityType = EntityMetadataCache.getDataEntityType("cad_mfgfeebill");
			MainEntityType nonProdEntityType = EntityMetadataCache.getDataEntityType("cad_nonprodalloc");
			// Must run before the loop below, which reads importDto.getAllocDimSet().
			buildAllocDim(importDto);
			StringBuilder tipSb = new StringBuilder();
			for (String allocDim : importDto.getAllocDimSet()) {
				String allocDimShowName = this.getComboName(comboNameMap, allocDim);
				// Dimensions in SYS_ALLOC_DIM skip the check. Any other dimension must exist as a
				// property on both the fee collection bill and the non-production bill. Each
				// missing one adds its own message.
				if (!SYS_ALLOC_DIM.contains(allocDim)) {
					if (mfgFeeBillEntityType.findProperty(allocDim) == null) {
						String errorTip = String.format(ResManager.loadKDString(
								"制造费用归集单据未增加标识为%1$s的%2$s维度字段，成本中心间费用分配标准分配维度不允许设置%3$s维度。",
								"MfgFeeNonProdAllocService_32", "macc-cad-business", new Object[0]),
								allocDim, allocDimShowName, allocDimShowName);
						errorInfo.add(errorTip);
						tipSb.append(errorTip);
					}
					if (nonProdEntityType.findProperty(allocDim) == null) {
						String errorTip = String.format(ResManager.loadKDString(
								"非生产分配单据未增加标识为%1$s的%2$s维度字段，成本中心间费用分配标准分配维度不允许设置%3$s维度。",
								"MfgFeeNonProdAllocService_33", "macc-cad-business", new Object[0]),
								allocDim, allocDimShowName, allocDimShowName);
						errorInfo.add(errorTip);
						tipSb.append(errorTip);
					}
				}
			}
			// Every missing-field message is gathered before this return, so the user sees them
			// all at once and no bill data is queried.
			if (!CadEmptyUtils.isEmpty(errorInfo)) {
				result.setErrorInfo(errorInfo);
				result.setErrorNotification(tipSb.toString());
				return result;
			}
			// 0. 获取制造费用分配单
			DataSet ds = getMfgCollocBills(importDto, MfgFeeAllocTypeEnum.NONPROD);
			// 1. 获取成本中心间费用分配标准
			this.refreshProgress(String.format(ResManager.loadKDString("%s获取非生产分配标准", "MfgFeeNonProdAllocService_23",
					"macc-cad-business", new Object[0]), periodName), current + 3, totalSize, false,
					progressId);

			DataSet nonprdstdDs = getMfgAllocStd(importDto.getOrg(), MfgFeeAllocTypeEnum.NONPROD.getValue(),
					importDto.getAppnum(), importDto.getPeriod());

			// The left join keeps every fee bill row and leaves the standard columns null where
			// org, manuorg, costcenter and expenseitem find no standard. The standard's expense
			// item is renamed expenseitemstd so it does not clash with the bill's field.
			DataSet nonBillAndStdDs = ds.leftJoin(nonprdstdDs).on("org", "org").on("manuorg", "manuorg")
					.on("costcenter", "costcenter").on("expenseitem", "expenseitem")
					.select(ds.getRowMeta().getFieldNames(),
							new String[] { "expenseitem expenseitemstd", "costdriver", "isrelatedwork",
									"costdriverstatus", "costdriverenable", "unit", "allocdim" })
					.finish();
			// Filters a copy so that nonBillAndStdDs is still usable for the import below. A row
			// is caught if its driver is not enabled ('0') or its status is A or B.
			DataSet costdriverNotEnableDs = nonBillAndStdDs.copy()
					.filter("costdriverenable = '0' or costdriverstatus in('A','B')");
			// 2. 检查分配标准的成本动因是否被禁用或不可用
			if (!costdriverNotEnableDs.isEmpty()) {
				String tips = ResManager.loadKDString("导入失败，“%1$s”下%2$s需要重新维护对应的分配标准。",
						"MfgFeeNonProdAllocService_13", "macc-cad-business", new Object[0]);
				// getCostcenterFeeTip builds the notification from the offending rows using the
				// tips template, and it also receives errorInfo.
				String errorMsg = this.getCostcenterFeeTip(costdriverNotEnableDs, tips, errorInfo);
				result.setErrorInfo(errorInfo);
				result.setErrorNotification(errorMsg);
				nonBillAndStdDs.close();
				return result;
			}

			// With no joined rows the result is returned with no error and no success quantity
			// set.
			if (nonBillAndStdDs.isEmpty()) {
				return result;
			}
			// An algorithm failure only sets the notification. Control still falls through to the
			// outer finally and the final return.
			try {
				long time = System.currentTimeMillis();
				MfgFeeImportAlgoxService algoxImportService = new MfgFeeImportAlgoxService();
				Map<String, Object> paramMap = new HashMap<>();
				paramMap.put("appnum", importDto.getAppnum());
				paramMap.put("planscheme", importDto.getPlanscheme());
				paramMap.put("allocDim", importDto.getAllocDimSet());
				paramMap.put("entitytype", importDto.getEntityType());
				this.refreshProgress(String.format(ResManager.loadKDString("%s非生产分配单引入", "MfgFeeNonProdAllocService_24",
						"macc-cad-business", new Object[0]), periodName), current + 5, totalSize, false,
						progressId);
				// The count returned by the algorithm service is reported as the success quantity.
				int importQty = algoxImportService.nonProdImportCalc(nonBillAndStdDs, paramMap);
				result.setSuccessQty(importQty);
				logger.info("非生产分配单引入algox处理结果集耗时：{}ms", System.currentTimeMillis() - time);
			} catch (Exception ex) {
				logger.error("非生产引入失败：" + ex.getMessage(), ex);
				result.setErrorNotification(
						String.format(ResManager.loadKDString("导入失败：%s。", "MfgFeeNonProdAllocService_14",
								"macc-cad-business", new Object[0]), ex.getMessage()));
			}
		} catch (Exception e) {
			logger.error("非生产引入失败", e);
			result.setErrorNotification(
					String.format(ResManager.loadKDString("导入失败：%s。", "MfgFeeNonProdAllocService_14",
							"macc-cad-business", new Object[0]), e.getMessage()));
			return result;
		} finally {
			// This finally runs on every exit, including the validation returns above. So the
			// actual-cost import mutex for this cost account is always released.
			if (importDto.isActMfg()) {
				SimpleMutexHelper.releaseXMutex("nonImport", importDto.getCostaccount() + "nonImport");
			}
			// The completion message is posted only when this call covers the last period. For
			// example, with 3 plan periods totalSize is 21, and only currentIndex 3 gives 3*7 ==
			// 21.
			if (currentIndex * 7 == totalSize) {
				this.refreshProgress(ResManager.loadKDString("非生产分配导入完成。", "MfgFeeNonProdAllocService_18",
						"macc-cad-business", new Object[0]), -1, 0, false, progressId);
			}
		}
		return result;
	}

	/**
	 * 按方案和核算周期反确认非生产分配单
	 */
	public MfgAllocResult doUnConfirmByPlanPeriod(Map<Long, List<Long>> periodIdMap, String appnum, String progressId,
			boolean planData) {
		// planData selects the plan variant of the bill entity. The same choice is made in the
		// confirm and allocation methods.
		String entityType = planData ? "cad_plannonprodalloc" : "cad_nonprodalloc";
		MfgAllocResult allocResult = new MfgAllocResult();
		try {
			int size = periodIdMap.size();
			int currindex = 0;
			for (Map.Entry<Long, List<Long>> entry : periodIdMap.entrySet()) {
				this.refreshProgress(String.format(ResManager.loadKDString("%s非生产分配单反确认开始",
						"MfgFeeNonProdAllocService_29", "macc-cad-business", new Object[0]),
						this.getPeriodName(entry.getKey())), currindex, size, false, progressId);
				// Each operation call gets at most 200 ids, so 450 ids for a period run as batches
				// of 200, 200 and 50.
				List<List<Long>> splitLists = Lists.partition(entry.getValue(), 200);
				for (List<Long> list : splitLists) {
					OperationResult result = OperationServiceHelper.executeOperate("op_unconfirm", entityType,
							list.toArray(), OperateOption.create());
					// A failed batch does not stop the loop. Its messages are appended, and
					// verifyMsgs is created only on the first failure, so it stays null when every
					// batch succeeds.
					if (!result.isSuccess()) {
						if (allocResult.getVerifyMsgs() == null) {
							allocResult.setVerifyMsgs(new ArrayList<>(10));
						}
						for (IOperateInfo errInfo : result.getAllErrorOrValidateInfo()) {
							allocResult.getVerifyMsgs().add(errInfo.getMessage());
						}
					}
				}
			}
		} catch (Exception ex) {
			logger.error("非生产分配反确认失败-0", ex);
			if (allocResult.getVerifyMsgs() == null) {
				allocResult.setVerifyMsgs(new ArrayList<>(10));
			}
			allocResult.getVerifyMsgs().add(ex.getMessage());
			return allocResult;
		} finally {
			// The completion message is posted on every exit, including after an exception.
			this.refreshProgress(ResManager.loadKDString("非生产分配单反确认完成", "MfgFeeNonProdAllocService_26",
					"macc-cad-business", new Object[0]), -1, 0, false, progressId);
		}
		return allocResult;
	}

	/**
	 * 按方案和核算周期确认非生产分配单
	 */
	public MfgAllocResult doConfirmByPlanPeriod(Map<Long, List<Long>> periodIdMap, String appnum, String progressId,
			boolean planData) {
		String entityType = planData ? "cad_plannonprodalloc" : "cad_nonprodalloc";
		MfgAllocResult allocResult = new MfgAllocResult();
		try {
			int size = periodIdMap.size();
			int currindex = 0;
			for (Map.Entry<Long, List<Long>> entry : periodIdMap.entrySet()) {
				this.refreshProgress(String.format(ResManager.loadKDString("%s非生产分配单确认开始",
						"MfgFeeNonProdAllocService_30", "macc-cad-business", new Object[0]),
						this.getPeriodName(entry.getKey())), currindex, size, false, progressId);
				List<List<Long>> splitLists = Lists.partition(entry.getValue(), 200);
				for (List<Long> list : splitLists) {
					// Same batching and error gathering as doUnConfirmByPlanPeriod, using the
					// confirm operation instead.
					OperationResult result = OperationServiceHelper.executeOperate("op_confirm", entityType,
							list.toArray(), OperateOption.create());
					if (!result.isSuccess()) {
						if (allocResult.getVerifyMsgs() == null) {
							allocResult.setVerifyMsgs(new ArrayList<>(10));
						}
						for (IOperateInfo errInfo : result.getAllErrorOrValidateInfo()) {
							allocResult.getVerifyMsgs().add(errInfo.getMessage());
						}
					}
				}
			}
		} catch (Exception ex) {
			logger.error("非生产分配确认失败-0", ex);
			if (allocResult.getVerifyMsgs() == null) {
				allocResult.setVerifyMsgs(new ArrayList<>(10));
			}
			allocResult.getVerifyMsgs().add(ex.getMessage());
			return allocResult;
		} finally {
			this.refreshProgress(ResManager.loadKDString("非生产分配单确认完成", "MfgFeeNonProdAllocService_28",
					"macc-cad-business", new Object[0]), -1, 0, false, progressId);
		}
		return allocResult;
	}

	/**
	 * 按方案和核算周期分配
	 */
	public MfgAllocResult doAllocByPlanPeriod(List<Long> ids, String appnum, String progressId, boolean planData,
			Long planschemeId) {
		String entityType = planData ? "cad_plannonprodalloc" : "cad_nonprodalloc";
		// The bills come back sorted by period ascending. The LinkedHashMap keeps that order, so
		// doAlloc runs period by period from the earliest. Bills are grouped by their period name.
		DynamicObjectCollection cols = this.getNonProdBill(ids, entityType);
		Map<String, List<Long>> periodBillIdsMap = new LinkedHashMap<>();
		// 按期间分组
		for (DynamicObject dyn : cols) {
			periodBillIdsMap.computeIfAbsent(dyn.getString("periodname"), t -> new ArrayList<>(10))
					.add(dyn.getLong("id"));
		}
		MfgAllocResult allocResult = new MfgAllocResult();
		try {
			int size = periodBillIdsMap.size();
			int currindex = 0;
			for (Map.Entry<String, List<Long>> entry : periodBillIdsMap.entrySet()) {
				this.refreshProgress(String.format(ResManager.loadKDString("%s非生产分配开始", "MfgFeeNonProdAllocService_31",
						"macc-cad-business", new Object[0]), entry.getKey()), currindex, size, false,
						progressId);
				// Passes a null progress id to doAlloc, so progress for this run is reported only
				// by this per-period loop.
				MfgAllocResult result = this.doAlloc(entry.getValue(), appnum, null, planData, planschemeId);
				// dealAllocStatus combines this period's status with the status gathered so far.
				allocResult
						.setAllocStatus(this.dealAllocStatus(result.getAllocStatus(), allocResult.getAllocStatus()));
				if (result.getVerifyMsgs() != null) {
					if (allocResult.getVerifyMsgs() == null) {
						// The first non-null message list is taken over as the accumulator, and
						// later periods append to that same list.
						allocResult.setVerifyMsgs(result.getVerifyMsgs());
					} else {
						allocResult.getVerifyMsgs().addAll(result.getVerifyMsgs());
					}
				}
			}
		} catch (Exception ex) {
			logger.error("非生产分配失败-0", ex);
			if (allocResult.getVerifyMsgs() == null) {
				allocResult.setVerifyMsgs(new ArrayList<>(10));
			}
			allocResult.getVerifyMsgs().add(ex.getMessage());
			return allocResult;
		} finally {
			this.refreshProgress(ResManager.loadKDString("非生产分配完成。", "MfgFeeNonProdAllocService_21",
					"macc-cad-business", new Object[0]), -1, 0, false, progressId);
		}
		return allocResult;
	}

	/**
	 * Validates the bills, rejects those already allocated, and runs NotProdAlloc on the rest.
	 * Errors go to verifyMsgs instead of being thrown, and the progress moves through steps 1 to
	 * 3.
	 */
	public MfgAllocResult doAlloc(List<Long> ids, String appnum, String progressId, boolean planData,
			Long planschemeId) {
		this.refreshProgress(ResManager.loadKDString("非生产分配开始", "MfgFeeNonProdAllocService_19",
				"macc-cad-business", new Object[0]), 1, 3, false, progressId);
		MfgAllocResult allocResult = new MfgAllocResult();
		// Taken from the first valid bill. If no bill passes validation it stays 0, and the mutex
		// key released below becomes "0nonAlloc".
		long costAccountId = 0L;
		try {
			// 1. 校验

			String entityType = planData ? "cad_plannonprodalloc" : "cad_nonprodalloc";
			DynamicObjectCollection cols = this.getNonProdBill(ids, entityType);
			List<String> errorMsgs = new ArrayList<>();
			// validateCommon returns the bills that passed, and the errorMsgs list is passed in
			// with them.
			List<DynamicObject> dynCols = this.validateCommon(cols, errorMsgs, entityType, appnum);
			if (dynCols.size() > 0) {
				List<Long> allocIds = new ArrayList<Long>(dynCols.size());
				for (DynamicObject dynObj : dynCols) {
					if (costAccountId == 0) {
						costAccountId = dynObj.getLong("costaccount");
					}
					// A bill whose allocstatus equals the confirm value gets a message prefixed
					// with its bill number, such as "B001:" followed by the tip. It is left out of
					// allocation.
					if (ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue().equals(dynObj.getString("allocstatus"))) {
						// 单据已分配，不能再分配。
						String tips = ResManager.loadKDString("单据已分配，不能再分配。", "MfgFeeNonProdAllocService_5",
								"macc-cad-business", new Object[0]);
						errorMsgs.add(String.format("%s:%s", dynObj.getString("billno"), tips));
					} else {
						allocIds.add(dynObj.getLong("id"));
					}
				}
				if (allocIds.size() > 0) {
					try {
						// 2. 调用分配算法计算
						this.refreshProgress(
								ResManager.loadKDString("获取分配标准分配中，请稍候。", "MfgFeeNonProdAllocService_20",
										"macc-cad-business", new Object[0]),
								2, 3, false, progressId);
						// NotProdAlloc's return value becomes the overall status. If it throws,
						// its message joins the validation messages instead of being lost.
						allocResult.setAllocStatus(
								new NotProdAlloc().doNotProdAlloc(entityType, allocIds, appnum, planData, planschemeId));
					} catch (Exception ex) {
						logger.error("调用非生产分配失败：" + ex.getMessage(), ex);
						String tips = ResManager.loadKDString("分配失败。", "MfgFeeNonProdAllocService_7",
								"macc-cad-business", new Object[0]);
						errorMsgs.add(tips + ex.getMessage());
					}
				}
			}
			// verifyMsgs is set even when it is empty, so callers get a non-null list on this
			// path.
			allocResult.setVerifyMsgs(errorMsgs);
		} catch (Exception e) {
			logger.error("非生产分配失败", e);
			if (allocResult.getVerifyMsgs() == null) {
				allocResult.setVerifyMsgs(new ArrayList<>(10));
			}
			allocResult.getVerifyMsgs().add(e.getMessage());
			return allocResult;
		} finally {
			// The allocation mutex is released only for non-plan runs.
			if (!planData) {
				SimpleMutexHelper.releaseXMutex("nonAlloc", costAccountId + "nonAlloc");
			}
			this.refreshProgress(ResManager.loadKDString("非生产分配完成。", "MfgFeeNonProdAllocService_21",
					"macc-cad-business", new Object[0]), -1, 0, false, progressId);
		}
		return allocResult;
	}

	/**
	 * 删除非生产分配单和关联单据
	 */
	public void deleteNonProdAndRelaBills(MfgFeeAllocImportParam importDto, boolean isDeleteSelf) {
		logger.info("非生产分配-删除单据：{}，{}", importDto, isDeleteSelf);
		String noProAlloc = importDto.getEntityType();
		// Resolves each downstream entity name according to isActMfg.
		String auxProdAlloc = this.getMfgEntity(importDto.isActMfg(), "cad_auxprodalloc");
		String basicAlloc = this.getMfgEntity(importDto.isActMfg(), "cad_basicalloc");
		// 取受益成本中心和成本中心所属组织，判断是否生成辅助生产和基本生产分配单
		DataSet relaCostcenterDs = this.getNonProdBenefBill(importDto);
		Set<Long> nonProdIds = new HashSet<Long>(16);
		if (isDeleteSelf) {
			nonProdIds.addAll(this.getEntityBillIds(importDto, noProAlloc));
			// 1. 删除非生产分配分配结果
			if (nonProdIds.size() > 0) {
				logger.info("非生产分配-删除非生产单据数：{}", nonProdIds.size());
				// Each bill set is first passed to expireMfgFeeBill and then handed to
				// asyncDeleteData. The same two steps are used for every entity below.
				this.expireMfgFeeBill(nonProdIds, noProAlloc);
				this.asyncDeleteData(nonProdIds, noProAlloc);
			}
		}
		if (relaCostcenterDs != null && !relaCostcenterDs.isEmpty()) {
			// Filters a copy so the original DataSet can still be filtered for orgduty 4 on the
			// next line.
			boolean isHasAuxCostcenter = !relaCostcenterDs.copy().filter("orgduty=5").isEmpty();
			// 是否有受益成本中心所属组织 是基本生产
			boolean isHasBasicCostcenter = !relaCostcenterDs.filter("orgduty=4").isEmpty();
			if (isHasAuxCostcenter) {
				Set<Long> auxProdIds = this.getEntityBillIds(importDto, auxProdAlloc);
				// 辅助生产分配
				if (auxProdIds.size() > 0) {
					logger.info("非生产分配-删除辅助生产单据数：{}", auxProdIds.size());
					this.expireMfgFeeBill(auxProdIds, auxProdAlloc);
					this.asyncDeleteData(auxProdIds, auxProdAlloc);
				}
			}
			// Auxiliary cost centers also trigger deletion of basic production bills, not just
			// basic ones. For actual-cost imports, the in-cost-center allocation bills are deleted
			// as well.
			if (isHasAuxCostcenter || isHasBasicCostcenter) {
				Set<Long> basicProdIds = getEntityBillIds(importDto, basicAlloc);
				// 基本生产分配
				if (basicProdIds.size() > 0) {
					logger.info("非生产分配-删除基本生产单据数：{}", basicProdIds.size());
					this.expireMfgFeeBill(basicProdIds, basicAlloc);
					this.asyncDeleteData(basicProdIds, basicAlloc);
				}
				if (importDto.isActMfg()) {
					Set<Long> cosIds = getEntityBillIds(importDto, "cad_mfgfeeallocco");
					// 成本中心内分配
					if (cosIds.size() > 0) {
						logger.info("非生产分配-删除成本中心内单据数：{}", cosIds.size());
						this.expireMfgFeeBill(cosIds, "cad_mfgfeeallocco");
						this.asyncDeleteData(cosIds, "cad_mfgfeeallocco");
					}
				}

			}
		}
	}

	/**
	 * 取受益成本中心和成本中心所属组织
	 */
	private DataSet getNonProdBenefBill(MfgFeeAllocImportParam importDto) {
		// Builds the import filter over the entry's benefit cost center field and keeps only bills
		// whose allocstatus is "2".
		QFilter filter = getImportParamFilter(importDto, "entryentity.benefcostcenter");
		filter.and("allocstatus", "=", "2");
		return QueryServiceHelper.queryDataSet(ALGO_KEY_CLASS_NAME + ".getNonProdBill()", importDto.getEntityType(),
				"entryentity.benefcostcenter benefcostcenter,entryentity.benefcostcenter.orgduty orgduty", // "成本中心.成本中心所属组织.组织所承担的职责"
				new QFilter[] { filter }, null);
	}

	/**
	 * Returns the fields the allocation and validation code reads, sorted by period. The period
	 * name column is added only for plan entity types, as checked by isPlanMfg.
	 */
	public DynamicObjectCollection getNonProdBill(List<Long> ids, String entityType) {
		QFilter filter = new QFilter("id", "in", ids);
		String absorbSelectFields = "id,billno,org,costaccount,manuorg,period,allocstatus,planscheme";
		if (this.isPlanMfg(entityType)) {
			absorbSelectFields += ",period.name periodname";
		}
		return QueryServiceHelper.query(entityType, absorbSelectFields, filter.toArray(), "period asc");
	}

	/**
	 * Same query as getNonProdBill, but returned as a DataSet instead of a loaded collection.
	 */
	public DataSet getNonProdBillByDs(List<Long> ids, String entityType) {
		QFilter filter = new QFilter("id", "in", ids);
		String absorbSelectFields = "id,billno,org,costaccount,manuorg,period,allocstatus,planscheme";
		if (this.isPlanMfg(entityType)) {
			absorbSelectFields += ",period.name periodname";
		}
		return QueryServiceHelper.queryDataSet("getNonProdBillByDs", entityType, absorbSelectFields, filter.toArray(),
				"period asc");
	}

}
