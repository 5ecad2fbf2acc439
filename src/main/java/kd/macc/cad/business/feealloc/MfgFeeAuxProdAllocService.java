/*
 * Handles auxiliary-production fee allocation bills: import, allocation, confirmation and
 * unconfirmation. Import gathers source bills, joins them to allocation standards and cost
 * parameters, checks the standards, then passes the rows to the import algorithm in two passes:
 * public-auxiliary rows first, then related-work rows. Allocation runs the auxiliary allocation
 * algorithm over a book's unconfirmed bills. Confirmation of public-auxiliary bills imports the
 * downstream bills for their production orgs. Unconfirmation deletes dependent bills and resets
 * status to allocated. Only the "auxImport" and "auxAlloc" mutexes, keyed by cost account, are
 * released here; this class never acquires them.
 */
package kd.macc.cad.business.feealloc;

import java.util.ArrayList;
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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.mfgfee.alloc.AssitProdAlloc;
import kd.macc.cad.algox.mfgfee.importer.MfgFeeImportAlgoxService;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.MfgFeeAllocTypeEnum;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.SimpleMutexHelper;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.output.MfgAllocResult;

/**
 * @Description 制造费用-辅助生产分配
 */
public class MfgFeeAuxProdAllocService extends MfgFeeAllocBase {

	/**
	 * Prefix for the algo keys passed to dataset queries; each query appends its own method-style
	 * suffix.
	 */
	private static final String ALGO_KEY_CLASS_NAME = MfgFeeAuxProdAllocService.class.getCanonicalName();
	private static final Log logger = LogFactory.getLog(MfgFeeAuxProdAllocService.class);

	/**
	 * 辅助生产引入
	 * 
	 * 1.按条件过滤
	 * 2.判断是否关联基本生产，关联则直接引入至辅助分配单，否则拆单
	 * 
	 * @param importDto 辅助生产分配单引入单据
	 * @param progressId 进度条参数
	 * @return 引入执行结果
	 */
	public ExecuteResult feeAllocAuxProdImport(MfgFeeAllocImportParam importDto, String progressId) {
		return feeAllocAuxProdImport(importDto, progressId, "", 1);
	}

	/**
	 * 辅助生产引入，批量引入和测算用。
	 * 
	 * @param importDto 引入参数
	 * @param progressId 进度条参数
	 * @param periodName 期间名称
	 * @param currentIndex 进度条要用的当前期间索引，是针对全部期间的，若为引入没有关系。
	 * @return 引入执行结果
	 */
	public ExecuteResult feeAllocAuxProdImport(MfgFeeAllocImportParam importDto, String progressId, String periodName, int currentIndex) {

		// Each period takes seven progress steps. In actual runs only one period is shown;
		// otherwise the bar spans every period in the calc-period map.
		int totalSize = 7;
		if (!importDto.isActMfg()) {
			totalSize = importDto.getCalcPeriodMap().size() * 7;
		}

		// Example: 3 periods with currentIndex 2 gives totalSize 21 and current 7. This run then
		// reports steps 8, 10 and 12, and the completion message fires only when currentIndex*7
		// reaches 21, which is the third period.
		int current = (currentIndex - 1) * 7;
		refreshProgress(String.format(ResManager.loadKDString("%s辅助生产分配引入开始", "MfgFeeAuxProdAllocService_39", "macc-cad-business"), periodName), current + 1, totalSize, false,
				progressId);

		logger.info("辅助生产分配-引入单据：{}", importDto);

		ExecuteResult result = new ExecuteResult();

		try {
			List<Long> costAccountIds = new ArrayList<>(16);
			costAccountIds.add(importDto.getCostaccount());
			// A null result means no source bills were found, so an empty result (no error, zero
			// success) is returned.
			DataSet auxBillAndStdDs = getImportAuxBillDs(importDto, false);
			if (auxBillAndStdDs == null) {
				return result;
			}

			// 成本中心分配标准没设置
			Set<String> errorInfo = new HashSet<>(16);
			// Filters run on copies so that auxBillAndStdDs can still be read by the later join. A
			// null costdriver means the left join found no allocation standard for that org,
			// production org and cost center.
			DataSet costdriverNullDs = auxBillAndStdDs.copy().filter("costdriver is null");
			if (!costdriverNullDs.isEmpty()) {
				List<Long> costcenters = new ArrayList<>();
				// Grouping lists each affected cost center once for the error result.
				try (DataSet costcenterDs = costdriverNullDs.groupBy(new String[]{"costcenter"}).finish()) {
					while (costcenterDs.hasNext()) {
						Row row = costcenterDs.next();
						costcenters.add(row.getLong("costcenter"));
					}
				}
				auxBillAndStdDs.close();

				return getCostCenterNotExistResult(costcenters);
			}

			// 分配标准不可用
			DataSet costdriverNotEnableDs = auxBillAndStdDs.copy().filter("costdriverenable = '0' or costdriverstatus in('A','B')");
			if (!costdriverNotEnableDs.isEmpty()) {
				String tips = ResManager.loadKDString("导入失败，“%1$s”下%2$s需要重新维护对应的分配标准。",
						"MfgFeeAuxProdAllocService_27", "macc-cad-business");
				String errorMsg = getCostcenterFeeTip(costdriverNotEnableDs, tips, errorInfo);
				result.setErrorInfo(errorInfo);
				result.setErrorNotification(errorMsg);
				auxBillAndStdDs.close();
				return result;
			}

			DataSet costParamDs = getCostParam(importDto.getOrg(), costAccountIds, importDto.getAppnum());
			// The left join only adds allocmethod from the cost parameters. Rows with no matching
			// parameter keep all their fields, with a null allocmethod.
			DataSet auxBillStdAndParamDs = auxBillAndStdDs.leftJoin(costParamDs).on("org", "org").on("costaccount", "costaccount")
					.select(auxBillAndStdDs.getRowMeta().getFieldNames(), new String[] {"allocmethod"}).finish();
			// Rows whose standard is not related to basic production go through the
			// public-auxiliary pass.
			DataSet notRelaDs = auxBillStdAndParamDs.copy().filter("isrelatedwork=false");

			// 算法
			MfgFeeImportAlgoxService algoxImportService = new MfgFeeImportAlgoxService();
			// One parameter map serves both passes. publicaux and entitytype are overwritten
			// before the second pass, and appnum and planscheme are shared.
			Map<String, Object> paramMap = new HashMap<>(16);
			Set<Long> manuorgs = new HashSet<>();
			paramMap.put("appnum", importDto.getAppnum());
			paramMap.put("planscheme", importDto.getPlanscheme());
			// 公共辅助生产引入
			if (!notRelaDs.isEmpty()) {
				paramMap.put("publicaux", Boolean.TRUE);
				paramMap.put("entitytype", importDto.getEntityType());

				// The production orgs are read from a copy so that notRelaDs is still unread when
				// it reaches the algorithm.
				DataSet notRelaCopyDs = notRelaDs.copy();
				while (notRelaCopyDs.hasNext()) {
					manuorgs.add(notRelaCopyDs.next().getLong("manuorg"));
				}

				try {
					refreshProgress(String.format(ResManager.loadKDString("公共辅助生产引入", "MfgFeeAuxProdAllocService_32", "macc-cad-business"), periodName), current + 3, totalSize, false,
							progressId);

					// A failure here returns right away, so the related-work pass never runs.
					int size = algoxImportService.auxProdImportCalc(notRelaDs, paramMap);
					result.setSuccessQty(result.getSuccessQty() + size);
				} catch (Exception ex) {
					logger.error("公共辅助生产引入失败：" + ex.getMessage(), ex);
					result.setErrorNotification(String.format(ResManager.loadKDString("导入失败：%s。", "MfgFeeAuxProdAllocService_28", "macc-cad-business"), ex.getMessage()));
					return result;
				}
			}

			// 直接引入至辅助分配单
			paramMap.put("publicaux", Boolean.FALSE);
			paramMap.put("entitytype", importDto.getEntityType());
			// Production orgs already handled in the public pass are excluded. Example: orgs
			// {101,102} give the filter "manuorg not in(101,102)", so a related-work row of org
			// 101 is dropped.
			DataSet auxDs = auxBillStdAndParamDs.filter("isrelatedwork=true");
			if (manuorgs.size() > 0) {
				auxDs = auxDs.filter(String.format("manuorg not in(%s)", getSetStr(manuorgs)));
			}

			if (!auxDs.isEmpty()) {
				try {
					refreshProgress(String.format(ResManager.loadKDString("辅助生产引入", "MfgFeeAuxProdAllocService_33", "macc-cad-business"), periodName), current + 5, totalSize, false,
							progressId);

					int size = algoxImportService.auxProdImportCalc(auxDs, paramMap);
					result.setSuccessQty(result.getSuccessQty() + size);
				} catch (Exception ex) {
					logger.error("辅助生产引入失败：" + ex.getMessage(), ex);
					result.setErrorNotification(String.format(ResManager.loadKDString("导入失败：%s。", "MfgFeeAuxProdAllocService_28", "macc-cad-business"), ex.getMessage()));
					return result;
				}
			}

		} catch (Exception e) {
			logger.error("辅助生产分配失败", e);
			result.setErrorNotification(String.format(ResManager.loadKDString("导入失败：%s。", "MfgFeeAuxProdAllocService_28", "macc-cad-business"), e.getMessage()));
		} finally {
			// The import mutex is released only for actual-cost runs. Other runs leave it
			// untouched.
			if (importDto.isActMfg()) {
				SimpleMutexHelper.releaseXMutex("auxImport", importDto.getCostaccount() + "auxImport");
			}
			// The completion message and reset (-1, 0) appear only after the last period. For
			// actual runs that means currentIndex 1.
			if (currentIndex * 7 == totalSize) {
				refreshProgress(ResManager.loadKDString("辅助生产分配导入完成。", "MfgFeeAuxProdAllocService_34", "macc-cad-business"), -1, 0, false, progressId);
			}
		}

		logger.info("辅助生产引入{}张单据", result.getSuccessQty());
		return result;
	}

	/**
	 * 辅助生产分配-公共辅助-引入单据
	 * 
	 * @param importDto 引入参数
	 * @return 生成单据张数
	 */
	private int feeAllocCommonAuxProdImport(MfgFeeAllocImportParam importDto) {

		// Runs while bills are being confirmed and also reads public-auxiliary bills (isQueryAux
		// true). Errors are thrown, not returned, so doConfirm can turn them into its message.
		logger.info("辅助生产分配-公共辅助-引入单据：{}", importDto);

		List<Long> costAccountIds = new ArrayList<>(16);
		costAccountIds.add(importDto.getCostaccount());
		DataSet auxBillAndStdDs = getImportAuxBillDs(importDto, true);
		// If nothing is found, zero bills are generated and no error is raised.
		if (auxBillAndStdDs == null || auxBillAndStdDs.isEmpty()) {
			return 0;
		}
		// 成本中心分配标准没设置
		DataSet costdriverNullDs = auxBillAndStdDs.copy().filter("costdriver is null");
		if (!costdriverNullDs.isEmpty()) {
			List<Long> costcenters = new ArrayList<>();
			try (DataSet costcenterDs = costdriverNullDs.groupBy(new String[]{"costcenter"}).finish()) {
				while (costcenterDs.hasNext()) {
					Row row = costcenterDs.next();
					costcenters.add(row.getLong("costcenter"));
				}
			}
			auxBillAndStdDs.close();
			// The message names the cost centers collected above.
			throw new KDBizException(String.format(ResManager.loadKDString("公共辅助生产分配单在确认时执行导入失败，%s未设置分配标准。", "MfgFeeAuxProdAllocService_29",
					"macc-cad-business"), getCostCenterNameStr(costcenters)));
		}

		DataSet costParamDs = getCostParam(importDto.getOrg(), costAccountIds, importDto.getAppnum());
		DataSet auxBillStdAndParamDs = auxBillAndStdDs.leftJoin(costParamDs).on("org", "org").on("costaccount", "costaccount")
				.select(auxBillAndStdDs.getRowMeta().getFieldNames(), new String[] {"allocmethod"}).finish();

		// 算法
		MfgFeeImportAlgoxService algoxImportService = new MfgFeeImportAlgoxService();
		Map<String, Object> paramMap = new HashMap<>(16);
		// 辅助引入
		DataSet auxDs = auxBillStdAndParamDs.filter("isrelatedwork=true");
		if (!auxDs.isEmpty()) {
			paramMap.put("publicaux", Boolean.FALSE);
			paramMap.put("entitytype", importDto.getEntityType());
			paramMap.put("appnum", importDto.getAppnum());
			paramMap.put("planscheme", importDto.getPlanscheme());

			int i = algoxImportService.auxProdImportCalc(auxDs, paramMap);
			logger.info("辅助生产引入{}张单据", i);
			return i;
		}

		return 0;
	}

	/**
	 * 引入需要用到的辅助生产、非生产到对应的分配标准。
	 * 
	 * @param importDto 引入单据
	 * @param isQueryAux 是否需要查询公共辅助的辅助生产
	 * @return dataset 引入所需要用到的单据
	 */
	private DataSet getImportAuxBillDs(MfgFeeAllocImportParam importDto, boolean isQueryAux) {

		// Builds the union of production-center collection bills and non-production bills, plus
		// public-auxiliary bills on request. Each row is then matched to the auxiliary standard of
		// the import period.
		DataSet auxBillDs = null;

		// 生产中心引入需要的原始单据数据，上级分配过来的或者是公共辅助的拆分出来的。
		auxBillDs = getMfgCollocBills(importDto, MfgFeeAllocTypeEnum.AUXPROD);

		DataSet nonDs = getNonProdBills(importDto, MfgFeeAllocTypeEnum.AUXPROD);
		auxBillDs = unionDs(auxBillDs, nonDs);

		// 公共辅助单-辅助生产
		if (isQueryAux) {
			DataSet pubAuxDs = getPubAuxProdBills(importDto);
			auxBillDs = unionDs(auxBillDs, pubAuxDs);
		}

		// An empty union is closed and reported as null, so callers need only one check.
		if (auxBillDs == null || auxBillDs.isEmpty()) {
			if (auxBillDs != null) {
				auxBillDs.close();
			}
			return null;
		}

		// Production org values are replaced using the cost center column before the join. The
		// join keys on manuorg, so the order matters.
		auxBillDs = replaceManuOrgFromDs(auxBillDs, importDto, "costcenter");

		// 分配标准:按组织、生产组织、成本中心关联
		DataSet auxprdstdDs = getMfgAllocStd(importDto.getOrg(), MfgFeeAllocTypeEnum.AUXPROD.getValue(), importDto.getAppnum(), importDto.getPeriod());
		// The left join keeps source rows that have no standard. Their standard fields stay null,
		// and callers catch this through the costdriver null check. The standard's expense item is
		// renamed to expenseitemstd so it does not clash with the bill's own.
		DataSet auxBillAndStdDs = auxBillDs.leftJoin(auxprdstdDs).on("org", "org").on("manuorg", "manuorg").on("costcenter", "costcenter")
				.select(new String[] {"id", "billno", "org", "costaccount", "manuorg", "period", "costcenter", "expenseitem", "totalamount", "currency", "amtprecision",
						"type"},
						new String[] {"expenseitem expenseitemstd", "costdriver", "isrelatedwork", "costdriverstatus", "costdriverenable", "unit"})
				.finish();

		return auxBillAndStdDs;
	}

	/**
	 * 查询公共辅助生产
	 * 
	 * @param importDto 引入参数
	 * @return dataset 公共辅助生产
	 */
	public DataSet getPubAuxProdBills(MfgFeeAllocImportParam importDto) {

		String algoKey = ALGO_KEY_CLASS_NAME + ".getAuxProdBills()";
		QFilter filter = getImportParamFilter(importDto, "parallelentity.parallelsubentity.parsubcostcenter");
		// Duty 5 limits the query to auxiliary-production cost centers in the parallel
		// sub-entries, per the existing comment.
		filter.and("parallelentity.parallelsubentity.parsubcostcenter.orgduty", QCP.equals, 5L);// 辅助生产
		filter.and("publicaux", QCP.equals, Boolean.TRUE);

		// The cost center, expense item and amount come from the parallel sub-entry. The constant
		// columns type 'auxprod', costobject 0 and material 0 line this dataset up with the other
		// sources merged in unionDs.
		DataSet auxAllocDs = QueryServiceHelper.queryDataSet(algoKey, getMfgEntity(importDto.isActMfg(), importDto.getEntityType()),
				"id,billno,org,costaccount,manuorg,period,parallelentity.parallelsubentity.parsubcostcenter costcenter,parallelentity.parallelsubentity.parsubexpenseitem expenseitem,parallelentity.parallelsubentity.parsubamt totalamount,currency,currency.amtprecision amtprecision,'auxprod' type,0 costobject,0 material",
				filter.toArray(), null);

		return auxAllocDs;
	}

	/**
	 * 将id集合拼接为逗号分隔的字符串
	 * 
	 * @param ids id集合
	 * @return 逗号分隔的id
	 */
	private String getSetStr(Set<Long> ids) {
		// Produces "1,2,3" by appending id+comma and cutting the last character. An empty set
		// would make substring(0, -1) throw, so the only caller passes a non-empty set.
		StringBuilder sb = new StringBuilder();
		for (Long id : ids) {
			sb.append(id).append(",");
		}
		return sb.toString().substring(0, sb.length() - 1);
	}

	/**
	 * 1.被辅助生产分配单引入，数据为上级辅助生产分配单或者直接从公共辅助分配单引入的。如果能关联基本生产，则存在基分单中；如果不能，则存在辅助分配中。
	 * 2.公共辅助分配单转公共辅助分配单，保存基分单中。
	 * 3.生产中心的非生产，保存基分单中。
	 * 
	 * @param importDto 引入参数
	 * @param isDeleteSelf 当前单据是否删除当前期间的单据
	 */
	public void deleteAuxProdAndRelaBills(MfgFeeAllocImportParam importDto, boolean isDeleteSelf) {
		deleteAuxProdAndRelaBills(importDto, isDeleteSelf, null);
	}

	/**
	 * 1.单据反确认，生产中心的自己删除
	 * 2.单据反确认，其下级组织本级生成的公共辅助生产和非生产。
	 * 3.取消分配单，全部删除。
	 * 
	 * @param importDto 引入参数
	 * @param isDeleteSelf 当前单据是否删除当前期间的单据
	 */
	public void deleteAuxProdAndRelaBills(MfgFeeAllocImportParam importDto, boolean isDeleteSelf, Boolean isPubAux) {
		// isPubAux null means bills of both public and non-public kinds are deleted.
		logger.info("辅助生产分配-删除单据：{}，{}，{}", importDto, isDeleteSelf, isPubAux);

		// 该引入单据关联的成本中心
		DataSet relaCostcenterDs = getAuxProdBenefBill(importDto);
		String entityType = importDto.getEntityType();
		String basicEntity = getMfgEntity(importDto.isActMfg(), "cad_basicalloc");

		Set<Long> auxProdIds = new HashSet<>(16);
		// 直接引入单
		if (isDeleteSelf) {
			auxProdIds = getAuxBillIds(importDto, isPubAux);
			if (!auxProdIds.isEmpty()) {
				logger.info("辅助生产分配-删除辅助生产单据数：{}", auxProdIds.size());
				// 重置费用单被分配的状态为未分配。
				expireMfgFeeBill(auxProdIds, entityType);
				// 异步删除辅助生产分配单
				asyncDeleteData(auxProdIds, entityType);
			}
		}

		// With no beneficiary rows, the bills of this entity are the only ones removed.
		if (relaCostcenterDs == null || relaCostcenterDs.isEmpty()) {
			return;
		}

		// 是否有基本分配成本中心
		boolean isHasBasicCostcenter = !relaCostcenterDs.filter("orgduty=4").isEmpty();
		if (isHasBasicCostcenter) {

			Set<Long> basicProdIds = getEntityBillIds(importDto, basicEntity);
			if (!basicProdIds.isEmpty()) {
				logger.info("辅助生产分配-删除基本生产单据数：{}", basicProdIds.size());
				expireMfgFeeBill(basicProdIds, basicEntity);
				// 异步删除基本分配单
				asyncDeleteData(basicProdIds, basicEntity);

			}

			// 只有实际数据运行时需要删除本级的成本中心内单据
			if (importDto.isActMfg()) {
				// Cost-center-internal bills are removed only for actual data; plan runs skip
				// them.
				Set<Long> cosIds = getEntityBillIds(importDto, "cad_mfgfeeallocco");
				if (!cosIds.isEmpty()) {
					logger.info("辅助生产分配-删除成本中心内单据数：{}", cosIds.size());
					expireMfgFeeBill(cosIds, "cad_mfgfeeallocco");
					// 异步删除成本中心内分配单
					asyncDeleteData(cosIds, "cad_mfgfeeallocco");
				}
			}
		}
	}

	/**
	 * 辅助生产分配单-前台选择分配，进行分配
	 * 
	 * @param ids 单据id，已经过滤掉引入错误，期间分配方式不为空，不为已分配的状态。
	 * @param appNum 注册锁定
	 * @param progressId 进度条
	 * @param planData 是否为按计划分配
	 * @return MfgAllocResult 分配结果
	 */
	public MfgAllocResult doSelectAlloc(List<Long> ids, String appNum, String progressId, boolean planData) {
		refreshProgress(ResManager.loadKDString("辅助生产分配开始", "MfgFeeAuxProdAllocService_35", "macc-cad-business"), 1, 3, false, progressId);
		MfgAllocResult allocResult = new MfgAllocResult();
		// Stays 0 when no bill passes validation; the mutex release still uses that key.
		long costAccountId = 0L;
		try {
			// The planData flag picks the plan or actual entity; every later query uses this
			// entity.
			String entityType = planData ? "cad_planauxprodalloc" : "cad_auxprodalloc";
			DynamicObjectCollection cols = getAuxProdBill(ids, entityType);
			List<String> errorMsgs = new ArrayList<>();
			// validateCommon adds its own failures to errorMsgs and returns only the bills that
			// pass.
			List<DynamicObject> dynCols = validateCommon(cols, errorMsgs, entityType, appNum);

			List<DynamicObject> verifyObj = new ArrayList<>();
			if (!dynCols.isEmpty()) {
				for (DynamicObject dynObj : dynCols) {
					if (costAccountId == 0) {
						costAccountId = dynObj.getLong("costaccount");
					}
					// 状态为已确认不可以再次分配
					if (ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue().equals(dynObj.getString("allocstatus"))) {
						String tips = ResManager.loadKDString("单据已分配，不能再分配。", "MfgFeeAuxProdAllocService_13", "macc-cad-business");
						errorMsgs.add(String.format("%s:%s", dynObj.getString("billno"), tips));
						continue;
					}
					verifyObj.add(dynObj);
				}
			}

			if (!verifyObj.isEmpty()) {
				// Bills are grouped into one parameter per org, cost account, period and plan
				// scheme before allocation.
				List<MfgFeeAllocImportParam> importDtos = getAllocImportDtos(verifyObj, entityType);
				refreshProgress(ResManager.loadKDString("获取分配标准分配中，请稍候。", "MfgFeeAuxProdAllocService_36", "macc-cad-business"), 2, 3, false, progressId);
				// A null progressId is passed, so doAlloc's progress refreshes go to no bar.
				allocResult = doAlloc(importDtos, null, planData);

				// Validation messages are appended after any allocation messages.
				if (allocResult.getVerifyMsgs() == null) {
					allocResult.setVerifyMsgs(errorMsgs);
				} else {
					allocResult.getVerifyMsgs().addAll(errorMsgs);
				}

			} else {
				allocResult.setVerifyMsgs(errorMsgs);
			}
		} catch (Exception e) {
			logger.error("辅助生产分配失败", e);
			List<String> failMsgs = new ArrayList<>();
			failMsgs.add(String.format(ResManager.loadKDString("分配失败：%s。", "MfgFeeAuxProdAllocService_14", "macc-cad-business"), e.getMessage()));
			allocResult.setVerifyMsgs(failMsgs);
		} finally {
			// Runs on success and failure alike, keyed by the first valid bill's cost account.
			SimpleMutexHelper.releaseXMutex("auxAlloc", costAccountId + "auxAlloc");
			refreshProgress(ResManager.loadKDString("辅助生产分配完成。", "MfgFeeAuxProdAllocService_37", "macc-cad-business"), -1, 0, false, progressId);
		}

		return allocResult;

	}

	/**
	 * 辅助生产分配单-自动分配调度
	 * 
	 * @param importDtos 分配参数
	 * @param progressId 进度条字符
	 * @param planData 是否为按计划分配
	 * @return MfgAllocResult 分配结果
	 */
	public MfgAllocResult doAlloc(List<MfgFeeAllocImportParam> importDtos, String progressId, boolean planData) {
		refreshProgress(ResManager.loadKDString("辅助生产分配开始", "MfgFeeAuxProdAllocService_35", "macc-cad-business"), 1, 3, false, progressId);
		MfgAllocResult allocResult = new MfgAllocResult();
		long costAccountId = 0L;
		try {
			// Parameters are processed in order; the first one's cost account keys the mutex
			// release.
			for (MfgFeeAllocImportParam importDto : importDtos) {
				if (costAccountId == 0) {
					costAccountId = importDto.getCostaccount();
				}

				// 成本账簿与会计期间下辅助生产分配单
				try (DataSet ds = getAuxProdAllocBill(importDto)) {
					List<Long> ids = new ArrayList<>();
					// 未确认的分配单
					DataSet pubAuxDs = ds.filter("allocstatus!='2'");
					if (!pubAuxDs.isEmpty()) {
						while (pubAuxDs.hasNext()) {
							Row row = pubAuxDs.next();
							ids.add(row.getLong("id"));
						}
					}

					try {
						refreshProgress(ResManager.loadKDString("获取分配标准进行分配。", "MfgFeeAuxProdAllocService_38", "macc-cad-business"), 2, 3, false, progressId);

						String status = new AssitProdAlloc().doAssitProdAlloc(ids, importDto.getAppnum(), planData, importDto.getPlanscheme());
						// For actual data the last parameter's status wins. For plan data,
						// dealAllocStatus merges each new status with the one so far.
						if (!planData) {
							allocResult.setAllocStatus(status);
						} else {
							allocResult.setAllocStatus(dealAllocStatus(status, allocResult.getAllocStatus()));
						}
					} catch (Exception ex) {
						String tips = ResManager.loadKDString("分配失败：%s。", "MfgFeeAuxProdAllocService_14", "macc-cad-business");
						logger.error("分配出现错误：" + ex.getMessage(), ex);
						List<String> errorMsgs = new ArrayList<>();
						errorMsgs.add(String.format(tips, ex.getMessage()));
						allocResult.setVerifyMsgs(errorMsgs);
						// One parameter's failure ends the loop; later parameters are not
						// allocated.
						return allocResult;
					}
				}
			}

		} catch (Exception e) {
			logger.error("辅助生产分配失败", e);
			List<String> failMsgs = new ArrayList<>();
			failMsgs.add(String.format(ResManager.loadKDString("分配失败：%s。", "MfgFeeAuxProdAllocService_14", "macc-cad-business"), e.getMessage()));
			allocResult.setVerifyMsgs(failMsgs);
		} finally {
			// Plan runs leave the allocation mutex untouched here.
			if (!planData) {
				SimpleMutexHelper.releaseXMutex("auxAlloc", costAccountId + "auxAlloc");
			}
			refreshProgress(ResManager.loadKDString("辅助生产分配完成。", "MfgFeeAuxProdAllocService_37", "macc-cad-business"), -1, 0, false, progressId);
		}

		return allocResult;
	}

	/**
	 * 辅助生产分配单-前台选择确认，进行确认
	 * 
	 * @param ids 单据id，已经过滤掉引入错误，期间分配方式不为空，不为分配状态为已分配或者未分配状态的数据。
	 * @param appNum 注册锁定
	 * @return 错误信息
	 */
	public List<String> doSelectConfirm(List<Long> ids, String appNum, String entityType) {
		// Bills must be in the allocated state to be confirmed. Others get a per-bill message, and
		// the rest are confirmed one parameter at a time, collecting non-empty messages.
		DynamicObjectCollection cols = getAuxProdBill(ids, entityType);
		List<String> errorMsgs = new ArrayList<>();
		List<DynamicObject> dynCols = validateCommon(cols, errorMsgs, entityType, appNum);

		List<DynamicObject> verifyObj = new ArrayList<>();
		if (dynCols.size() > 0) {
			for (DynamicObject dynObj : dynCols) {
				// 状态为已分配的才可以执行确认
				if (!ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue().equals(dynObj.getString("allocstatus"))) {
					String tips = ResManager.loadKDString("分配状态不是“已分配”，不能操作确认。", "MfgFeeAuxProdAllocService_16", "macc-cad-business");
					errorMsgs.add(String.format("%s:%s", dynObj.getString("billno"), tips));
					continue;
				}
				verifyObj.add(dynObj);
			}
		}

		if (!verifyObj.isEmpty()) {
			List<MfgFeeAllocImportParam> importDtos = getAllocImportDtos(verifyObj, entityType);
			for (MfgFeeAllocImportParam importDto : importDtos) {
				String msg = doConfirm(importDto);
				if (StringUtils.isNotEmpty(msg)) {
					errorMsgs.add(msg);
				}
			}
		}
		return errorMsgs;
	}

	/**
	 * 辅助生产分配单-进行确认
	 * 
	 * @param importDto 引入参数
	 * @return 错误信息
	 */
	private String doConfirm(MfgFeeAllocImportParam importDto) {

		// 成本账簿与会计期间下辅助生产分配单
		DataSet auxDs = getAuxProdAllocBill(importDto);
		// Closing pubAuxDs also closes auxDs, since both name the same dataset.
		try (DataSet pubAuxDs = auxDs) {

			if (pubAuxDs.isEmpty()) {
				return ResManager.loadKDString("未找到数据，请重新选择后进行处理。", "MfgFeeAuxProdAllocService_17", "macc-cad-business");
			}

			Set<Long> manuOrgs = new HashSet<>();
			Set<Long> ids = new HashSet<>();
			// One unallocated bill ends the whole confirmation, before any status changes.
			// Confirmed bills are skipped, so confirming twice updates nothing.
			while (auxDs.hasNext()) {
				Row row = auxDs.next();
				String allocstatus = row.getString("allocstatus");
				if (ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue().equals(allocstatus)) {
					continue;
				} else if (ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue().equals(allocstatus)) {
					return ResManager.loadKDString("“成本账簿+当前期间”下存在未分配的数据，请分配后再试。", "MfgFeeAuxProdAllocService_18", "macc-cad-business");
				}
				ids.add(row.getLong("id"));

				String publicaux = row.getString("publicaux");
				// publicaux is read as a string and compared with "true".
				if ("true".equals(publicaux)) {
					manuOrgs.add(row.getLong("manuorg"));
				}
			}

			// 触发生成下级辅助生产分配单。
			if (manuOrgs.size() > 0) {

				try {
					logger.info("确认时需要操作引入的生产组织：{}", manuOrgs);

					// The new parameter covers only the production orgs of public-auxiliary bills.
					// With multiple factories enabled, it is also limited to their cost centers.
					MfgFeeAllocImportParam importParam = new MfgFeeAllocImportParam();
					importParam.setEntityType(importDto.getEntityType());
					importParam.setOrg(importDto.getOrg());
					importParam.setEnableFactory(importDto.isEnableFactory());
					importParam.setCostaccount(importDto.getCostaccount());
					importParam.setPeriod(importDto.getPeriod());
					importParam.setManuorg(new ArrayList<>(manuOrgs));
					importParam.setAppnum(importDto.getAppnum());
					importParam.setPlanscheme(importDto.getPlanscheme());
					if (importDto.isEnableFactory()) {
						importParam.setCostCenterIds(OrgHelper.getCenterIdsByManuOrgIds(importDto.getOrg(), importParam.getManuorg(), "sca"));
					}

					int i = feeAllocCommonAuxProdImport(importParam);
					logger.info("确认操作时生成的单据数：{}", i);

				} catch (Exception ex) {
					// An import error returns before the status update, so none of the bills is
					// confirmed.
					logger.info("确认时操作引入出错：" + ex.getMessage());
					return String.format(ResManager.loadKDString("公共辅助生产分配单生成下游单出错：%s。", "MfgFeeAuxProdAllocService_30", "macc-cad-business"),
							ex.getMessage());
				}
			}

			// Non-public and public bills alike become confirmed, all in one update.
			updateAllocStatusBill(ids, importDto.getEntityType(), ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
		}

		return null;
	}

	/**
	 * 辅助生产分配单-前台选择确认，进行反确认
	 * 
	 * @param ids 单据id，已经过滤掉引入错误，期间分配方式不为空，不为分配状态为已分配或者未分配状态的数据。
	 * @param appNum 注册锁定，前台锁定
	 * @return 错误信息
	 */
	public List<String> doSelectUnConfirm(List<Long> ids, String appNum, String entityType) {

		DynamicObjectCollection cols = getAuxProdBill(ids, entityType);
		List<String> errorMsgs = new ArrayList<>();
		List<DynamicObject> dynCols = validateCommon(cols, errorMsgs, entityType, appNum);

		List<DynamicObject> commonVerifyObj = new ArrayList<>();
		List<DynamicObject> pubVerifyObj = new ArrayList<>();
		if (dynCols.size() > 0) {
			for (DynamicObject dynObj : dynCols) {
				// 状态为已确认的才可以执行反确认
				if (!ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue().equals(dynObj.getString("allocstatus"))) {
					String tips = ResManager.loadKDString("反确认失败，只有分配状态为“已确认”，才允许进行反确认。", "MfgFeeAuxProdAllocService_23", "macc-cad-business");
					errorMsgs.add(String.format("%s:%s", dynObj.getString("billno"), tips));
					continue;
				}

				// Bills are split by publicaux because the two kinds are unconfirmed through
				// different delete paths.
				if ("true".equals(dynObj.getString("publicaux"))) {
					pubVerifyObj.add(dynObj);
				} else {
					// 非公共辅助生产分配单反确认，两表都删除
					commonVerifyObj.add(dynObj);
				}
			}
		}

		// 非公共辅助生产分配单反确认，两表都删除，判断是否有生成单据
		String errMsg = doUnConfirm(commonVerifyObj, false, entityType);
		if (!StringUtils.isEmpty(errMsg)) {
			errorMsgs.add(errMsg);
		}

		// 公共辅助 下级单状态为已确认的不允许反确认
		List<DynamicObject> verifyObjs = new ArrayList<>();
		for (DynamicObject dynObj : pubVerifyObj) {
			// Each public bill becomes one parameter, so params.get(0) covers that bill's own org,
			// account, period and scheme.
			List<MfgFeeAllocImportParam> params = getAllocImportDtos(dynObj, entityType);
			if (params != null && params.size() > 0) {
				// A public bill is blocked if any non-public bill under the same parameters is
				// confirmed. Those are the downstream bills its confirmation generated.
				if (existsAuxProdAllocBill(params.get(0), false, ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
					String tips = ResManager.loadKDString("反确认失败，下游辅助分配单已经确认，不允许反确认。", "MfgFeeAuxProdAllocService_24", "macc-cad-business");
					errorMsgs.add(String.format("%s:%s", dynObj.getString("billno"), tips));
				} else {
					verifyObjs.add(dynObj);
				}
			}
		}

		errMsg = doUnConfirm(verifyObjs, true, entityType);
		if (!StringUtils.isEmpty(errMsg)) {
			errorMsgs.add(errMsg);
		}

		return errorMsgs;
	}

	/**
	 * 辅助生产分配单-进行反确认
	 * 
	 * @param verifyObj 已校验过的单据。
	 * @param isPubAux 是否为公共辅助
	 * @return 错误信息
	 */
	private String doUnConfirm(List<DynamicObject> verifyObj, boolean isPubAux, String entityType) {

		if (!verifyObj.isEmpty()) {
			List<MfgFeeAllocImportParam> importDtos = getAllocImportDtos(verifyObj, entityType);
			for (MfgFeeAllocImportParam importDto : importDtos) {

				// 分配单已经生成了凭证，不允许反确认
				// 计划分配单不做此判断
				if (!"cad_planauxprodalloc".equals(entityType)) {
					if (isBillGenVounums(importDto, importDto.getEntityType())) {
						String tips = ResManager.loadKDString("分配单已经生成了凭证，不允许反确认，请删除凭证后再操作。", "MfgFeeAuxProdAllocService_25",
								"macc-cad-business");
						// Returns at the first blocked parameter, after earlier parameters in the
						// list are already unconfirmed.
						return tips;
					}

					// 下级分配单已经生成了凭证，不允许反确认
					if (isBillGenVounums(importDto, "cad_basicalloc") || isBillGenVounums(importDto, "cad_mfgfeeallocco")) {
						String tips = ResManager.loadKDString("下游分配单已经生成了凭证，不允许反确认，请删除凭证后再操作。", "MfgFeeAuxProdAllocService_26",
								"macc-cad-business");
						return tips;
					}
				}

				doUnConfirm(importDto, isPubAux);
			}

		}

		return null;
	}

	/**
	 * 辅助生产分配单-处理公共辅助分配单、生产中心引入的生产分配单的数据删除和更新。
	 * 
	 * @param importDto 引入参数
	 * @param isPubAux 是否为公共辅助
	 */
	private void doUnConfirm(MfgFeeAllocImportParam importDto, boolean isPubAux) {

		// For a public bill, isDeleteSelf is true with publicaux false, so the non-public
		// downstream bills are deleted along with the related ones. For a non-public bill only the
		// related basic and in-center bills are deleted.
		if (isPubAux) {
			deleteAuxProdAndRelaBills(importDto, true, false);
		} else {
			deleteAuxProdAndRelaBills(importDto, false);
		}

		// 更新原辅助生产分配单分配状态为已分配
		Set<Long> ids = new HashSet<>(16);
		QFilter filter = getImportParamFilter(importDto, "costcenter");
		// Only bills of the same publicaux kind go back to allocated; the bills deleted above are
		// of the other kind.
		filter.and("publicaux", QCP.equals, isPubAux);

		try (DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO_KEY_CLASS_NAME + ".getEntityBillIds()", importDto.getEntityType(), "id", new QFilter[] {filter},
				null)) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				ids.add(row.getLong(0));
			}
		}

		updateAllocStatusBill(ids, importDto.getEntityType(), ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());
	}

	/**
	 * 根据分配单获取引入参数(单在参数中)
	 * 
	 * @param billEntity 单据
	 * @return List<MfgFeeAllocImportParam>
	 */
	public List<MfgFeeAllocImportParam> getAllocImportDtos(DynamicObject billEntity, String entityType) {
		List<DynamicObject> billEntitys = new ArrayList<>();
		billEntitys.add(billEntity);
		return getAllocImportDtos(billEntitys, entityType);
	}

	/**
	 * 根据分配单获取引入参数(单在参数中)
	 * 
	 * @param billEntitys 集合
	 * @return List<MfgFeeAllocImportParam>
	 */
	public List<MfgFeeAllocImportParam> getAllocImportDtos(List<DynamicObject> billEntitys, String entityType) {

		// Bills sharing org, cost account, period and plan scheme merge into one parameter.
		// Example: bills 1@2@3@0 with production orgs 10 and 11 give one parameter with manuorg
		// [10, 11].
		Map<String, MfgFeeAllocImportParam> dtpMap = new HashMap<>(16);
		for (DynamicObject dyn : billEntitys) {
			Long orgId = dyn.getLong("org");
			Long costaccountId = dyn.getLong("costaccount");
			Long planschemeId = dyn.getLong("planscheme");
			Long periodId = dyn.getLong("period");
			String key = String.format("%s@%s@%s@%s", orgId, costaccountId, periodId, planschemeId);

			MfgFeeAllocImportParam dto = dtpMap.computeIfAbsent(key, t -> {
				return new MfgFeeAllocImportParam();
			});
			dto.setEntityType(entityType);
			dto.setOrg(orgId);
			dto.setCostaccount(costaccountId);
			dto.setPeriod(periodId);
			dto.setPlanscheme(planschemeId);
			if (dto.getManuorg() == null) {
				dto.setManuorg(new ArrayList<Long>());
			}
			Long manuorg = dyn.getLong("manuorg");
			if (!dto.getManuorg().contains(manuorg)) {
				dto.getManuorg().add(manuorg);
			}
			dto.setEnableFactory(true);
			// In a merged group, appnum comes from the last bill read.
			dto.setAppnum(dyn.getString("appnum"));
		}

		List<MfgFeeAllocImportParam> importDtos = new ArrayList<>(dtpMap.values());
		for (MfgFeeAllocImportParam dto : importDtos) {
			// 是否启用多生产车间
			boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory(dto.getOrg());
			dto.setEnableFactory(enableMulFactory);
			if (enableMulFactory) {
				dto.setCostCenterIds(OrgHelper.getCenterIdsByManuOrgIds(dto.getOrg(), dto.getManuorg(), "sca"));
			}
		}
		return importDtos;
	}

	/**
	 * 获取引入时过滤出的辅助生产分配单所关联的辅助生产、生产成本中心
	 * 
	 * @param importDto 引入参数
	 * @return 关联的成本中心
	 */
	private DataSet getAuxProdBenefBill(MfgFeeAllocImportParam importDto) {
		QFilter filter = getImportParamFilter(importDto, "costcenter");
		// Only bills in status '2' are considered, and each result row gives a beneficiary cost
		// center with its duty.
		filter.and("allocstatus", QCP.equals, "2");
		return QueryServiceHelper.queryDataSet(ALGO_KEY_CLASS_NAME + ".getNonProdBill()", importDto.getEntityType(),
				"comentity.comsubentity.subcostcenter benefcostcenter,comentity.comsubentity.subcostcenter.orgduty orgduty", new QFilter[] {filter}, null);
	}

	/**
	 * 查询分配状态、期间分配方式-生产分配单信息
	 * 
	 * @param ids 分配ID
	 * @param entityType 分配实体类型
	 */
	public DynamicObjectCollection getAuxProdBill(List<Long> ids, String entityType) {
		QFilter filter = new QFilter("id", QCP.in, ids);
		String absorbSelectFields = "id,billno,org,costaccount,manuorg,period,allocstatus,publicaux,appnum,planscheme";
		// Results come sorted by period ascending, so grouping and messages follow period order.
		DynamicObjectCollection sourceBills = QueryServiceHelper.query(entityType, absorbSelectFields, filter.toArray(), "period asc");
		return sourceBills;
	}

	/**
	 * 查询成本账簿与会计期间下辅助生产分配单
	 * 
	 * @param importDto 引入条件
	 * @return DataSet 已查询过滤的DataSet
	 */
	public DataSet getAuxProdAllocBill(MfgFeeAllocImportParam importDto) {
		QFilter filter = getImportParamFilter(importDto, "costcenter");
		DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO_KEY_CLASS_NAME + ".getAuxProdAllocBill()", importDto.getEntityType(),
				"id,billno,org,costaccount,manuorg,period,allocstatus,publicaux,appnum,planscheme", new QFilter[] {filter}, null);

		return dataSet;
	}

	/**
	 * 查询数据是否存在
	 * 
	 * @param importDto 引入条件
	 * @param isPubAux true-公共，false-非公共，null忽略公共辅助
	 * @param allocStatus 分配状态
	 * @return boolean
	 */
	public Boolean existsAuxProdAllocBill(MfgFeeAllocImportParam importDto, Boolean isPubAux, String allocStatus) {
		QFilter filter = getImportParamFilter(importDto, "costcenter");
		// Each condition is added only when given; a null isPubAux and an empty status match every
		// bill.
		if (isPubAux != null) {
			filter.and("publicaux", QCP.equals, isPubAux);
		}
		if (!StringUtils.isEmpty(allocStatus)) {
			filter.and("allocstatus", QCP.equals, allocStatus);
		}
		return QueryServiceHelper.exists(importDto.getEntityType(), new QFilter[] {filter});
	}

	/**
	 * 获取当前月辅助生产单据
	 * 
	 * @param importDto 引入条件
	 * @return ids
	 */
	public Set<Long> getAuxBillIds(MfgFeeAllocImportParam importDto, Boolean isPubAux) {
		Set<Long> ids = new HashSet<>(16);
		QFilter filter = getImportParamFilter(importDto, "costcenter");
		// A null isPubAux returns bills of both kinds under the import filter.
		if (isPubAux != null) {
			filter.and("publicaux", QCP.equals, isPubAux);
		}
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO_KEY_CLASS_NAME + ".getAuxBillIds()", importDto.getEntityType(), "id", new QFilter[] {filter}, null)) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				ids.add(row.getLong(0));
			}
		}
		return ids;
	}

}
