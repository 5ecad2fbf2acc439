/*
 * Imports source bills into basic production allocation bills and runs allocation, confirmation
 * and unconfirmation of those bills. An import first checks the allocation standards with
 * validateAllocStand and then checks that each non-system allocation dimension exists on the three
 * bill entity types. It then passes fee collection and non-production bills (matched by
 * filterBilByAllocStandard) and confirmed comprehensive and parallel auxiliary production rows
 * (matched by filterAuxBillByAllStand and filterCarryForWardTypeB) to MfgFeeImportAlgoxService.
 * Checking and importing both build on getBasicAllocStand, which flattens standard bills into rows
 * per cost center and expense item. Progress runs through refreshProgress in blocks of seven steps
 * per period, and the import and allocation paths release a cost-account mutex in their finally
 * blocks.
 */
package kd.macc.cad.business.feealloc;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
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
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.cad.algox.mfgfee.alloc.BasicProdAlloc;
import kd.macc.cad.algox.mfgfee.importer.MfgFeeImportAlgoxService;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.MfgFeeAllocTypeEnum;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.SimpleMutexHelper;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.output.MfgAllocResult;

import org.apache.commons.lang.StringUtils;

public class MfgFeeBasicAllocService extends MfgFeeAllocBase {
    /**
     * Prefix for the algo keys passed to QueryServiceHelper.queryDataSet, so each query is tagged
     * with this class plus the method name appended to it.
     */
    private static final String ALGO_KEY_CLASS_NAME = MfgFeeBasicAllocService.class.getCanonicalName();
    private static final Log logger = LogFactory.getLog(MfgFeeBasicAllocService.class);

    /**
     * 基本生产分配单引入
     *
     * @param importParam 引入参数
     */
    public ExecuteResult doImport(MfgFeeAllocImportParam importParam, String progressId, String periodName, int index) {
        ExecuteResult result = new ExecuteResult();
        try {
            // Progress counts seven steps per period. With isActMfg the bar covers one period of 7
            // steps; otherwise it covers every period in getCalcPeriodMap. For example, 3 periods
            // give 21 steps, and period 2 starts at current = (2 - 1) * 7 = 7, so its first
            // message shows step 8.
            int totalSize = 7;
            if (!importParam.isActMfg()) {
                totalSize = importParam.getCalcPeriodMap().size() * 7;
            }
            int current = (index - 1) * 7;
            refreshProgress(String.format(ResManager.loadKDString("%s基本生产分配引入开始", "MfgFeeBasicAllocService_22", "macc-cad-business"), periodName), current + 1, totalSize, false, progressId);
            // 验证分配标准
            Set<String> errorInfo = new HashSet<>(16);
            // validateAllocStand both fills errorInfo and returns a message. A non-empty errorInfo
            // takes priority, and the returned string is used only when the set stayed empty; the
            // import runs only when both are empty.
            String error = validateAllocStand(importParam, errorInfo);
            if (!CadEmptyUtils.isEmpty(errorInfo)) {
                result = new ExecuteResult();
                result.setSuccess(false);
                // Joins the distinct messages into one text for the "Error" entry of getFalseInfo,
                // while the full set is also kept through setErrorInfo.
                StringBuilder msgBuilder = new StringBuilder();
                for (String info : errorInfo) {
                    if (msgBuilder.length() > 0) {
                        msgBuilder.append("\\r\\n");
                    }
                    msgBuilder.append(info);
                }
                result.setErrorInfo(errorInfo);
                result.getFalseInfo().put("Error", msgBuilder.toString());
            } else if (StringUtils.isNotBlank(error)) {
                result = new ExecuteResult();
                result.setSuccess(false);
                result.getFalseInfo().put("Error", error);
            } else {
                // 生成/修改分配单据
                result = pooBillAndNonProdAndAuxImport(importParam, progressId, periodName, index);
            }
            // The period name is set on whichever result was produced (error or import), so
            // callers can tell the per-period results apart.
            result.setPeriodName(periodName);
        } finally {
            // The completion message is sent only after the last period, when index equals the
            // number of calculation periods. It sits in finally so it is also sent when an
            // exception escapes; earlier periods leave the bar running.
            if (index == importParam.getCalcPeriodMap().size()) { //当计算期为最后一个期间使用
                refreshProgress(
                        ResManager.loadKDString("基本生产分配导入完成。",
                                "MfgFeeBasicAllocService_17", "macc-cad-business"),
                        -1, 0, false, progressId);
            }
        }
        return result;
    }

    /**
     * 制造费用归集/非生产和辅助生产引入 分配单
     *
     * @param importParam 引入参数
     * @param progressId  进度ID
     */
    public ExecuteResult pooBillAndNonProdAndAuxImport(MfgFeeAllocImportParam importParam, String progressId) {
        // Single-period entry with an empty period name and index 1. With isActMfg the bar has 7
        // steps, so the closing check in the finally block (1 * 7 == 7) ends it.
        return pooBillAndNonProdAndAuxImport(importParam, progressId, "", 1);
    }

    public ExecuteResult pooBillAndNonProdAndAuxImport(MfgFeeAllocImportParam importParam, String progressId, String periodName, int currentIndex) {
        int totalSize = 7;
        if (!importParam.isActMfg()) {
            totalSize = importParam.getCalcPeriodMap().size() * 7;
        }
        int current = (currentIndex - 1) * 7;
        refreshProgress(String.format(ResManager.loadKDString("%s基本生产分配引入开始", "MfgFeeBasicAllocService_22", "macc-cad-business"), periodName), current + 1, totalSize, false, progressId);
        logger.info("基本生产分配-引入单据：{}", importParam);
        ExecuteResult result = new ExecuteResult();
        try {
            //返回错误信息集合
            Set<String> errorInfo = new HashSet<>(16);
            //组合名称缓存
            Map<String, String> comboNameMap = new HashMap<>(4);
            // Entity metadata lets the dimension loop check whether a dimension key is a field on
            // each bill type before any bill data is read.
            MainEntityType mfgFeeBillEntityType = EntityMetadataCache.getDataEntityType("cad_mfgfeebill");
            MainEntityType nonProdEntityType = EntityMetadataCache.getDataEntityType("cad_nonprodalloc");
            MainEntityType basicEntityType = EntityMetadataCache.getDataEntityType("cad_basicalloc");
            //分摊页面的分摊维度字段
            buildAllocDim(importParam);
            StringBuilder tipSb = new StringBuilder();
            // buildAllocDim has already run, so getAllocDimSet is filled here. The same set is
            // read again by the later import steps, where nonProdAndPoolingBillImport passes it on
            // and filterBilByAllocStandard selects its entries as columns.
            for (String allocDim : importParam.getAllocDimSet()) {
                String allocDimShowName = getComboName(comboNameMap, allocDim);
                // 系统分配维度不需要校验
                if (!SYS_ALLOC_DIM.contains(allocDim)) {
                    // 制造费用归集单据分录增加维度字段
                    if (mfgFeeBillEntityType.findProperty(allocDim) == null) {
                        // A dimension missing from all three entity types yields three messages.
                        // Each one goes both into errorInfo and into the notification text.
                        String errorTip = String.format(ResManager.loadKDString("制造费用归集单据未增加标识为%1$s的%2$s维度字段，成本中心间费用分配标准分配维度不允许设置%3$s维度。",
                                "MfgFeeBasicAllocService_32", "macc-cad-business"), allocDim, allocDimShowName, allocDimShowName);
                        errorInfo.add(errorTip);
                        tipSb.append(errorTip);
                    }

                    // 非生分配单据分录增加维度字段
                    if (nonProdEntityType.findProperty(allocDim) == null) {
                        String errorTip = String.format(ResManager.loadKDString("非生产分配单据未增加标识为%1$s的%2$s维度字段，成本中心间费用分配标准分配维度不允许设置%3$s维度。",
                                "MfgFeeBasicAllocService_33", "macc-cad-business"), allocDim, allocDimShowName, allocDimShowName);
                        errorInfo.add(errorTip);
                        tipSb.append(errorTip);
                    }

                    // 基本生产分配单据分录增加维度字段
                    if (basicEntityType.findProperty(allocDim) == null) {
                        String errorTip = String.format(ResManager.loadKDString("基本生产分配单据未增加标识为%1$s的%2$s维度字段，成本中心间费用分配标准分配维度不允许设置%3$s维度。",
                                "MfgFeeBasicAllocService_34", "macc-cad-business"), allocDim, allocDimShowName, allocDimShowName);
                        errorInfo.add(errorTip);
                        tipSb.append(errorTip);
                    }
                }
            }
            // Any missing dimension stops the import before any bill is read or imported. The
            // finally block still releases the mutex and may close the progress bar.
            if (!CadEmptyUtils.isEmpty(errorInfo)) {
                result.setErrorInfo(errorInfo);
                result.setErrorNotification(tipSb.toString());
                return result;
            }
            // 进度2
            refreshProgress(String.format(ResManager.loadKDString("%s制造费用归集单及非生产分配单引入",
                    "MfgFeeBasicAllocService_23", "macc-cad-business"), periodName), current + 3, totalSize, false, progressId);
            // 制造费用归集单 + 非生分配单引入
            Integer nonAndPoolingCount = nonProdAndPoolingBillImport(importParam);
            // 进度3
            refreshProgress(String.format(ResManager.loadKDString("%s辅助生产分配单引入",
                    "MfgFeeBasicAllocService_24", "macc-cad-business"), periodName), current + 5, totalSize, false, progressId);
            // 辅助生产单引入
            Integer auxCount = auxProdBillImport(importParam);
            // Adds the counts of the fee collection / non-production step and the auxiliary step.
            // When the total is 0 the result is returned without calling setSuccessQty.
            Integer totalCount = nonAndPoolingCount + auxCount;
            if (totalCount.equals(0)) {
                return result;
            }
            result.setSuccessQty(totalCount);
        } catch (Exception e) {
            // An exception becomes an error notification carrying its message and is logged. The
            // finally block still runs, so neither the mutex release nor the closing progress
            // message is skipped.
            result.setErrorNotification(String.format(ResManager.loadKDString("引入失败。%s",
                    "MfgFeeBasicAllocService_21", "macc-cad-business"), e.getMessage()));
            logger.error("基本生产分配-引入单据失败", e);
            return result;
        } finally {
            // The basicImport mutex is keyed by cost account and released only on the isActMfg
            // path. Because it is in finally, it is released on every exit, including the early
            // returns for dimension errors and for a zero count.
            if (importParam.isActMfg()) {
                //解锁
                SimpleMutexHelper.releaseXMutex("basicImport", importParam.getCostaccount() + "basicImport");
            }
            // Closes the bar only when this period is the last block. With isActMfg totalSize is
            // 7, so index 1 closes it; with 3 periods totalSize is 21, so only index 3 does.
            if (currentIndex * 7 == totalSize) {
                refreshProgress(
                        ResManager.loadKDString("基本生产分配导入完成。",
                                "MfgFeeBasicAllocService_17", "macc-cad-business"),
                        -1, 0, false, progressId);
            }
        }
        return result;
    }

    /**
     * 制造费用归集单及非生产分配单分配
     *
     * @param importParam 引入参数
     */
    private Integer nonProdAndPoolingBillImport(MfgFeeAllocImportParam importParam) {
        // paramMap is shared by both import calls. Only sourceType changes between them, so the
        // fee collection call sees "B" and the non-production call sees "C".
        Map<String, Object> paramMap = new HashMap<>(16);
        paramMap.put("appNum", importParam.getAppnum());
        paramMap.put("entitytype", importParam.getEntityType());
        paramMap.put("planscheme", importParam.getPlanscheme());
        //制造费用归集单
        DataSet basicBillResult = getMfgCollocBills(importParam, MfgFeeAllocTypeEnum.BASIXPROD);
        //非生产分配单
        DataSet nonProdBillResult = getNonProdBills(importParam, MfgFeeAllocTypeEnum.BASIXPROD);
        //分配维度字段
        paramMap.put("allocDim", importParam.getAllocDimSet());
        MfgFeeImportAlgoxService service = new MfgFeeImportAlgoxService();
        // count takes the fee collection import count and then has the non-production count added.
        // Either source may be empty, leaving its share at zero.
        int count = 0;
        //制造费用归集单存在
        if (!basicBillResult.isEmpty()) {
            // Manufacturing orgs are replaced through replaceManuOrgFromDs, keyed on the
            // costcenter field, before matching, because the join in filterBilByAllocStandard also
            // matches on manuorg.
            basicBillResult = replaceManuOrgFromDs(basicBillResult, importParam, "costcenter");
            // Only rows whose org, manuorg, cost center and expense item match an allocation
            // standard reach the import. An empty join imports nothing for this source.
            DataSet resultDataSet = filterBilByAllocStandard(basicBillResult, importParam);
            if (!resultDataSet.isEmpty()) {
                //来源类型
                paramMap.put("sourceType", "B");
                count = service.basProdFroNonProAndPooImp(resultDataSet, paramMap);
            }
        }
        //非生产分配单存在
        if (!nonProdBillResult.isEmpty()) {
            nonProdBillResult = replaceManuOrgFromDs(nonProdBillResult, importParam, "costcenter");
            nonProdBillResult.print(true);
            DataSet resultDataSet = filterBilByAllocStandard(nonProdBillResult, importParam);
            if (!resultDataSet.isEmpty()) {
                //来源类型
                paramMap.put("sourceType", "C");
                count += service.basProdFroNonProAndPooImp(resultDataSet, paramMap);
            }
        }
        return count;
    }

    /**
     * 辅助生产分配单引入
     *
     * @param importParam 引入参数
     */
    private Integer auxProdBillImport(MfgFeeAllocImportParam importParam) {
        //无已确认的综合辅助单据直接退出
        DataSet comprehensiveDataSet = getBasProFroAuxBill(importParam, "A");
        // Without confirmed comprehensive rows nothing is imported, not even parallel rows, since
        // parallel rows are later narrowed to values present in the comprehensive data.
        if (comprehensiveDataSet.isEmpty()) {
            return 0;
        }
        // These keys are common to every call; per-row entries are added to the same map further
        // down.
        Map<String, Object> paramMap = new HashMap<>(16);
        paramMap.put("entitytype", importParam.getEntityType());
        paramMap.put("appNum", importParam.getAppnum());
        paramMap.put("planscheme", importParam.getPlanscheme());
        //并列不需要管，直接执行
        DataSet parallelDataSet = getBasProFroAuxBill(importParam, "B");
        // Auxiliary rows carry the benefiting cost center, so manufacturing org replacement is
        // keyed on benefcostcenter here and for the parallel rows.
        comprehensiveDataSet = replaceManuOrgFromDs(comprehensiveDataSet, importParam, "benefcostcenter");
        //按分配标准过滤综合数据
        DataSet comprehensiveResultDataSet = filterAuxBillByAllStand(comprehensiveDataSet, importParam);
        //综合无数据，直接退出
        if (comprehensiveResultDataSet.isEmpty()) {
            return 0;
        }
        parallelDataSet = replaceManuOrgFromDs(parallelDataSet, importParam, "benefcostcenter");
        // Iterates a copy so comprehensiveResultDataSet stays unread for the filter and union
        // below. Each row stores expense item, cost driver and base unit joined by '@' under the
        // key id + benefcostcenter. For example, id 100 and cost center 200 give key "100200" with
        // value "7@8@9" for item 7, driver 8 and unit 9; these entries travel in paramMap to
        // basicProFroAuxProImp.
        DataSet copy = comprehensiveResultDataSet.copy();
        while (copy.hasNext()) {
            Row next = copy.next();
            String value = next.getString("expenseitem") + "@" + next.getString("costdriver") + "@" + next.getString("baseunit");
            paramMap.put(next.getString("id") + next.getString("benefcostcenter"), value);
        }
        // 综合通过分配标准验证后，并列需要过滤成综合有的维度
        DataSet parallelResultDataSet = filterCarryForWardTypeB(parallelDataSet, comprehensiveResultDataSet);
        // 综合和并列数据
        DataSet resultDataSet = parallelResultDataSet.union(comprehensiveResultDataSet);
        paramMap.put("appNum", importParam.getAppnum());
        return new MfgFeeImportAlgoxService().basicProFroAuxProImp(resultDataSet, paramMap);
    }

    /**
     * 过滤条件并列数据
     *
     * @param parallelDataSet             并列查询的数据
     * @param comprehensiveResultDataSet 综合过滤后的数据
     */
    private DataSet filterCarryForWardTypeB(DataSet parallelDataSet, DataSet comprehensiveResultDataSet) {
        // Collects the distinct org, cost account, manuorg, period and benefiting cost center
        // values of the comprehensive rows from a copy, leaving the original readable for the
        // later union.
        Set<Long> orgSet = new HashSet<>(), costAccountSet = new HashSet<>(), manuOrgSet = new HashSet<>(), periodSet = new HashSet<>(), costCenterSet = new HashSet<>();
        for (Row row : comprehensiveResultDataSet.copy()) {
            orgSet.add(row.getLong("org"));
            costAccountSet.add(row.getLong("costaccount"));
            manuOrgSet.add(row.getLong("manuorg"));
            periodSet.add(row.getLong("period"));
            costCenterSet.add(row.getLong("benefcostcenter"));
        }
        // Each dimension is matched on its own IN list, so a parallel row passes when each of its
        // values occurs in some comprehensive row, not necessarily the same one. auxProdBillImport
        // only calls this with non-empty comprehensive data, so each list has at least one value.
        String filter = "org in(" + StringUtils.join(orgSet, ",") + ") and costaccount in(" + StringUtils.join(costAccountSet, ",") + ") and manuorg in (" + StringUtils.join(manuOrgSet, ",") + ") and period in (" + StringUtils.join(periodSet, ",") + " ) and benefcostcenter in(" + StringUtils.join(costCenterSet, ",") + ")";
        // The columns match, name for name and in order, the eighteen produced by
        // filterAuxBillByAllStand, which the union in auxProdBillImport relies on.
        return parallelDataSet.filter(filter).select(new String[]{
                "id", "billno", "org", "costaccount", "manuorg", "period", "allocmold", "allocmethod", "costcenter", "currency", "amtprecision", "comsubentryid", "benefcostcenter", "amount", "type", "expenseitem", "costdriver", "baseunit"
        });
    }

    /**
     * 过滤出辅助生产合法单据
     *
     * @param dataSet     可能包含的辅助生产单数据
     * @param importParam 引入参数
     */
    private DataSet filterAuxBillByAllStand(DataSet dataSet, MfgFeeAllocImportParam importParam) {
        DataSet basicAllocStandard = getBasicAllocStand(importParam);
        // Execution conditions apply only to non-plan entity types. Both left joins keep every
        // standard row: countId is null when the cost center has no row in the input data set, and
        // completeqty is null when it has none in the WIP completion set.
        if (!"cad_planbasicalloc".equals(importParam.getEntityType())) {
            DataSet hasProductDs = getHasInputCostenterDs(importParam.getOrg(), importParam.getPeriod(), importParam.getAppnum());
            DataSet hasWipCompleteDs = getHasWipCompleteCenter(importParam.getOrg(), importParam.getPeriod(), importParam.getAppnum());
            basicAllocStandard = basicAllocStandard.leftJoin(hasProductDs).on("costcenter", "costcenter").select(basicAllocStandard.getRowMeta().getFieldNames(), new String[] {"id as countId"}).finish();
            basicAllocStandard = basicAllocStandard.leftJoin(hasWipCompleteDs).on("costcenter", "costcenter").select(basicAllocStandard.getRowMeta().getFieldNames(), new String[] {"completeqty"}).finish();

            // A standard with no execution condition is always kept. A NO_WORK standard is kept
            // only when its cost center has no input row, and a NO_COM standard only when there is
            // no completed quantity; other condition values are dropped. For example, a NO_WORK
            // standard on a cost center that has an input row is removed.
            DataSet noExeConditionDs = basicAllocStandard.filter("execondition == '' or execondition is null");
            DataSet hasExeConditionDs = basicAllocStandard.filter("(execondition =='NO_WORK' and countId is null) or (execondition =='NO_COM' and completeqty is null)");
            basicAllocStandard = noExeConditionDs.union(hasExeConditionDs);
        }
        // The inner join keeps only auxiliary rows whose org, manuorg, benefiting cost center and
        // expense item match a standard. expenseitem, costdriver and unit (renamed baseunit) are
        // taken from the matched standard.
        DataSet finish = dataSet.join(basicAllocStandard).on("org", "org").on("manuorg", "manuorg").on("benefcostcenter", "costcenter").on("expenseitem", "expenseitem").select(new String[] {
                "id", "billno", "org", "costaccount", "manuorg", "period", "allocmold", "allocmethod", "costcenter", "currency", "amtprecision", "comsubentryid", "benefcostcenter", "amount", "type"
        }, new String[]{"expenseitem", "costdriver", "unit baseunit"}).finish();
        // Only the standard set is closed; the joined result is returned for the caller to use.
        basicAllocStandard.close();
        return finish;
    }

    /**
     * Returns the allocation standards after the same execution-condition filter as
     * filterAuxBillByAllStand, without joining them to bills; filterBilByAllocStandard builds on
     * it.
     */
    public DataSet getBasicAllocStd(MfgFeeAllocImportParam importParam) {
        DataSet basicAllocStandard = getBasicAllocStand(importParam);
        if (!"cad_planbasicalloc".equals(importParam.getEntityType())) {
            DataSet hasProductDs = getHasInputCostenterDs(importParam.getOrg(), importParam.getPeriod(), importParam.getAppnum());
            DataSet hasWipCompleteDs = getHasWipCompleteCenter(importParam.getOrg(), importParam.getPeriod(), importParam.getAppnum());
            basicAllocStandard = basicAllocStandard.leftJoin(hasProductDs).on("costcenter", "costcenter").select(basicAllocStandard.getRowMeta().getFieldNames(), new String[] {"id as countId"}).finish();
            basicAllocStandard = basicAllocStandard.leftJoin(hasWipCompleteDs).on("costcenter", "costcenter").select(basicAllocStandard.getRowMeta().getFieldNames(), new String[] {"completeqty"}).finish();

            DataSet noExeConditionDs = basicAllocStandard.filter("execondition == '' or execondition is null");
            // 只保留无执行条件或执行条件满足的分配标准
            DataSet hasExeConditionDs = basicAllocStandard.filter("(execondition =='NO_WORK' and countId is null) or (execondition =='NO_COM' and completeqty is null)");
            basicAllocStandard = noExeConditionDs.union(hasExeConditionDs);
        }
        return basicAllocStandard;
    }

    /**
     * 按分配标准过滤数据
     *
     * @param dataSet     需要过滤的数据源
     * @param importParam 引入参数
     */
    private DataSet filterBilByAllocStandard(DataSet dataSet, MfgFeeAllocImportParam importParam) {
        // The left side keeps the fixed bill fields plus one column per allocation dimension from
        // getAllocDimSet, so the dimension values reach the import.
        List<String> fieldLists = Lists.newArrayList(new String[]{"id", "billno", "org", "costaccount", "manuorg", "period", "costcenter", "expenseitem", "totalamount", "currency", "amtprecision", "type", "productgroup"});
        fieldLists.addAll(importParam.getAllocDimSet());
        // From the standard side the join adds the standard's expense item as expenseitemstd, plus
        // costdriver, isrelatedwork and allocdim.
        DataSet basicAllocStandard = getBasicAllocStd(importParam);
        // Inner join: a bill row with no standard on org, manuorg, cost center and expense item is
        // dropped. A row that matches several standard rows appears once per match.
        DataSet finish = dataSet.join(basicAllocStandard).on("org", "org").on("manuorg", "manuorg").on("costcenter", "costcenter").on("expenseitem", "expenseitem").select(fieldLists.toArray(new String[0]),
                new String[]{"expenseitem expenseitemstd", "costdriver", "isrelatedwork", "allocdim"}).finish();
        basicAllocStandard.close();
        return finish;
    }

    /**
     * 根据组织、应用获取分配标准
     *
     * @param importParam 引入参数
     * @return 返回分配标准
     */
    public DataSet getBasicAllocStand(MfgFeeAllocImportParam importParam) {
        String algoKey = ALGO_KEY_CLASS_NAME + ".getBasicAllocStand()";
        // Only standards of this org and app with allocmold "C" and billstatus "C" are read; the
        // rest of the method reshapes this single query.
        QFilter filter = new QFilter("org", "=", importParam.getOrg());
        filter.and("appnum", "=", importParam.getAppnum());
        filter.and("allocmold", "=", "C");
        filter.and("billstatus", "=", "C");
        // The org-only filter is used alone for the cad_subelementexpense query, which maps
        // sub-elements to expense items.
        QFilter orgFilter = new QFilter("org", "=", importParam.getOrg());
        String selectFields =
            "org,manuorg,costcenter,noproduction,allocmold,expenseitem,costdriver,isrelatedwork,unit,costdriverstatus,costdriverenable,execondition,allocdim";
        DataSet allocStdDs = QueryServiceHelper.queryDataSet(algoKey, "sca_mfgfeeallocstdnew",
            "org,manuorg,costcenter,costcentergroup,issender,isexpense,noproduction,allocmold,execondition,entryentity.expenseitem expenseitem,entryentity.subelement subelement,entryentity.costdriver costdriver,entryentity.costdriver.isrelatedwork isrelatedwork,entryentity.costdriver.unit unit,entryentity.costdriver.status costdriverstatus,entryentity.costdriver.enable costdriverenable,allocdim",
            new QFilter[] {filter}, null);
        // 费用
        DataSet costCenterExpense = allocStdDs.filter("issender = true and isexpense = true").select(selectFields);
        // The standard rows split four ways. issender true rows name a cost center directly, while
        // false rows name a cost center group that is expanded through getCostCenterGroupDs.
        // isexpense true rows name an expense item, while false rows name a sub-element.
        DataSet costCenterGroupExpense = allocStdDs.filter("issender = false and isexpense = true").select(
            "org,manuorg,costcentergroup,noproduction,allocmold,expenseitem,costdriver,isrelatedwork,unit,allocdim,costdriverstatus,costdriverenable,execondition");
        // The group set is looked up for the import org and period. Because the join is a left
        // join, a group id with no row there keeps a null costcenter.
        DataSet costCenterGroup = getCostCenterGroupDs(importParam.getOrg(), importParam.getPeriod());
        costCenterGroupExpense = costCenterGroupExpense.leftJoin(costCenterGroup).on("costcentergroup", "id")
            .select(costCenterGroupExpense.getRowMeta().getFieldNames(), new String[] {"costcenter"}).finish();
        // Expense-based standards get a null flag, while sub-element standards get flag 1 below.
        // costCenterMatchStd later splits its messages on flag == 1.
        costCenterExpense = union(costCenterExpense, costCenterGroupExpense).addNullField("flag");
        // 费用子项
        DataSet costCenterSubElement =
            allocStdDs.filter("issender = true and isexpense = false").select(
                "org,manuorg,costcenter,noproduction,allocmold,subelement,costdriver,isrelatedwork,unit,allocdim,costdriverstatus,costdriverenable,execondition");
        DataSet costCenterGroupSubElement =
            allocStdDs.filter("issender = false and isexpense = false").select(
                "org,manuorg,costcentergroup,noproduction,allocmold,subelement,costdriver,isrelatedwork,unit,allocdim,costdriverstatus,costdriverenable,execondition");
        costCenterGroupSubElement = costCenterGroupSubElement.leftJoin(costCenterGroup).on("costcentergroup", "id")
            .select(costCenterGroupSubElement.getRowMeta().getFieldNames(), new String[] {"costcenter"}).finish();
        costCenterSubElement = union(costCenterSubElement, costCenterGroupSubElement);
        DataSet subElementDs = QueryServiceHelper.queryDataSet(ALGO_KEY_CLASS_NAME + "#getFeeAndSubElementDs",
            "cad_subelementexpense", "element,subelement,expenseitem", orgFilter.toArray(), null);
        // Each sub-element is replaced by its mapped expense items. A sub-element mapped to two
        // items yields two standard rows, and one with no mapping keeps a null expense item
        // because of the left join.
        costCenterSubElement = costCenterSubElement.leftJoin(subElementDs).on("subelement", "subelement")
            .select(costCenterSubElement.getRowMeta().getFieldNames(), new String[] {"expenseitem", "1 as flag"}).finish();
        // 合并
        costCenterExpense = union(costCenterExpense, costCenterSubElement).distinct();
        return costCenterExpense;
    }

    /**
     * 合并数据集
     *
     * @param poolingDataSet 数据集1
     * @param noProdDataSet  数据集2
     */
    private DataSet mergeDataSet(DataSet poolingDataSet, DataSet noProdDataSet) {
        // When both sets are empty the empty second set is returned; validateAllocStand only calls
        // this after ruling that case out.
        if (!poolingDataSet.isEmpty() && !noProdDataSet.isEmpty()) {
            return poolingDataSet.union(noProdDataSet);
        } else if (!poolingDataSet.isEmpty()) {
            return poolingDataSet;
        } else {
            return noProdDataSet;
        }
    }

    /**
     * 根据应用号、会计核算体系、归集类型删除关联的分配单据或分配结果单据
     *
     * @param importParam 引入参数
     * @param isUnConfirm 是否是反确认单据动作过来的删除
     */
    public void delRelateBills(MfgFeeAllocImportParam importParam, Boolean isUnConfirm) {
        // Confirmed basic allocation rows are read first. Only whether this set is empty is used,
        // to decide whether cad_mfgfeeallocco bills must also be removed.
        DataSet dataSet = getBasicAllocBillDataSet(importParam);
        Set<Long> basicBillIds = new HashSet<>(16);
        // isUnConfirm is unboxed here, so it must not be null. Outside an unconfirm action,
        // existing bills of the target entity type are expired with expireMfgFeeBill before
        // asyncDeleteData is queued for the same ids.
        if (!isUnConfirm) {
            basicBillIds.addAll(getEntityBillIds(importParam, importParam.getEntityType()));
            if (!CollectionUtils.isEmpty(basicBillIds)) {
                logger.info("基本生产分配-删除基本生产单据数：{}", basicBillIds.size());
                expireMfgFeeBill(basicBillIds, importParam.getEntityType());
                asyncDeleteData(basicBillIds, importParam.getEntityType());
            }
        }
        // cad_mfgfeeallocco bills are removed only for actual-cost imports that have at least one
        // basic allocation row with allocstatus "2" for the org, cost account and period.
        if (importParam.isActMfg() && !dataSet.isEmpty()) {
            Set<Long> cosIds = getEntityBillIds(importParam, "cad_mfgfeeallocco");
            if (cosIds.size() > 0) {
                logger.info("基本生产分配-删除基本生产单据数：{}", cosIds.size());
                expireMfgFeeBill(cosIds, "cad_mfgfeeallocco");
                asyncDeleteData(cosIds, "cad_mfgfeeallocco");
            }
        }
    }

    /**
     * 获取已确认基本生产单的成本中心
     *
     * @param importParam 引入参数
     */
    private DataSet getBasicAllocBillDataSet(MfgFeeAllocImportParam importParam) {
        QFilter filter = new QFilter("org", "=", importParam.getOrg());
        filter.and("costaccount", "=", importParam.getCostaccount());
        filter.and("period", "=", importParam.getPeriod());
        // manuorg is restricted only when factories are enabled; otherwise every manufacturing org
        // under the org is read.
        if (importParam.isEnableFactory()) {
            filter.and("manuorg", "in", importParam.getManuorg());
        }
        filter.and("allocstatus", "=", "2");
        // Reads cost centers from the plain entry, the comprehensive sub-entries and the parallel
        // sub-entries, so a bill with any of them counts as a row.
        String selectFields =
            "entryentity.entrycostcenter benefcostcenter,comentity.comsubentity.subcostcenter comsubbenefcostcenter,parallelentity.parallelsubentity.parsubcostcenter parsubbenefcostcenter";
        return QueryServiceHelper.queryDataSet(ALGO_KEY_CLASS_NAME + ".getBasicAllocBillDataSet()", "cad_basicalloc",
            selectFields, new QFilter[] {filter}, null);
    }

    /**
     * 辅助生产分配结果获取是否全部已分配
     *
     * @param importParam 引入参数
     * @return true代表不全部为已确认
     */
    public boolean getAuxProdBillIsAllConfirm(MfgFeeAllocImportParam importParam) {
        // Returns true as soon as one auxiliary allocation bill that matches the import filter on
        // costcenter has an allocstatus other than "2". It returns false only when none does. The
        // entity key comes from getMfgEntity according to isActMfg.
        QFilter filter = getImportParamFilter(importParam, "costcenter");
        filter.and("allocstatus", "!=", "2");
        String auxProdType = getMfgEntity(importParam.isActMfg(), "cad_auxprodalloc");
        boolean exists = QueryServiceHelper.exists(auxProdType, filter.toArray());
        if (exists) {
            return true;
        }
        return false;
    }

    /**
     * 辅助生产分配单据
     *
     * @param importDto         引入参数
     * @param carryForwardType 结转类型 A为综合  B为并列
     */
    public DataSet getBasProFroAuxBill(MfgFeeAllocImportParam importDto, String carryForwardType) {
        // 辅助分配单查询条件
        String algoKey = ALGO_KEY_CLASS_NAME + ".getBasicProdBillsFromAuxProdBill()";
        // Filters on org, cost account, period and plan scheme, and only bills in the
        // ScaAllocEnum.ALLOCSTATUS_CONFIRM status are read.
        QFilter filter = new QFilter("org", "=", importDto.getOrg());
        filter.and("costaccount", "=", importDto.getCostaccount());
        filter.and("period", "=", importDto.getPeriod());
        filter.and("planscheme", "=", importDto.getPlanscheme());
        String auxEntity = getMfgEntity(importDto.isActMfg(), "cad_auxprodalloc");
        // 成本中心
        if (importDto.isEnableFactory()) {
            // With factories enabled, the benefiting cost centers are limited to
            // getCostCenterIds(). The limit applies to the comprehensive or the parallel
            // sub-entry; any carryForwardType other than "A" is handled as parallel.
            if (StringUtils.equals("A", carryForwardType)) {
                filter.and("comentity.comsubentity.subcostcenter", "in", importDto.getCostCenterIds());
            } else {
                filter.and("parallelentity.parallelsubentity.parsubcostcenter", "in", importDto.getCostCenterIds());
            }
        }
        filter.and("allocstatus", "=", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
        String selectFields;
        if (StringUtils.equals("A", carryForwardType)) {
            // Only sub-entry cost centers whose orgduty equals 4 are read. amount takes the
            // out-amount column when allocmethod is mutual or algebra and the plain sub amount
            // otherwise. The constant type column marks each row's source once rows are unioned.
            filter.and("comentity.comsubentity.subcostcenter.orgduty", "=", 4L);
            selectFields =
                "id,billno,org,costaccount,manuorg,period,allocmold,allocmethod,costcenter,currency,currency.amtprecision amtprecision,comentity.comsubentity.id comsubentryid,comentity.comsubentity.subcostcenter benefcostcenter,comentity.comsubentity.subexpenseitem expenseitem,comentity.comsubentity.subcostdriver costdriver,comentity.comsubentity.subbaseunit baseunit,case when allocmethod ='mutual' or allocmethod='algebra' then comentity.comsubentity.suboutamt else comentity.comsubentity.subamt end amount, 'comprehensive' type";
        } else {
            filter.and("parallelentity.parallelsubentity.parsubcostcenter.orgduty", "=", 4L);
            // Same columns in the same order as the comprehensive branch, so both results fit the
            // later joins and union. comsubentryid here is read from the parallel sub-entry's own
            // field.
            selectFields =
                "id,billno,org,costaccount,manuorg,period,allocmold,allocmethod,costcenter,currency,currency.amtprecision amtprecision,parallelentity.parallelsubentity.comsubentryid comsubentryid,parallelentity.parallelsubentity.parsubcostcenter benefcostcenter,parallelentity.parallelsubentity.parsubexpenseitem expenseitem,parallelentity.parallelsubentity.parsubcostdriver costdriver,parallelentity.parallelsubentity.parsubbaseunit baseunit,case when allocmethod ='mutual' or allocmethod='algebra' then parallelentity.parallelsubentity.parsuboutamt else parallelentity.parallelsubentity.parsubamt end amount,'parallel' type";
        }
        return QueryServiceHelper.queryDataSet(algoKey, auxEntity, selectFields, filter.toArray(), null);
    }

    /**
     * 根据成本账户启用的会计期间单据ID集合反确认
     *
     * @param periodIdMap 成本账户启用的会计期间单据ID集合
     * @param appnum      应用号
     * @param progressId  进度条标识
     * @param planData    是否为方案数据
     * @return 返回分配结果
     */
    public MfgAllocResult doUnConfirmByPlanPeriod(Map<Long, List<Long>> periodIdMap, String appnum, String progressId, boolean planData) {
        // planData selects the plan or actual entity. Each period entry's ids are unconfirmed in
        // batches of at most 200; for example, 450 ids give calls of 200, 200 and 50.
        String entityType = planData ? "cad_planbasicalloc" : "cad_basicalloc";
        MfgAllocResult allocResult = new MfgAllocResult();
        try {
            int size = periodIdMap.size();
            int currindex = 0;
            for (Map.Entry<Long, List<Long>> entry : periodIdMap.entrySet()) {
                refreshProgress(String.format(ResManager.loadKDString("%s基本生产分配单反确认开始",
                        "MfgFeeBasicAllocService_30", "macc-cad-business"), getPeriodName(entry.getKey())),
                    currindex, size, false, progressId);
                List<List<Long>> splitLists = Lists.partition(entry.getValue(), 200);
                for (List<Long> list : splitLists) {
                    OperationResult result = OperationServiceHelper.executeOperate("op_unconfirm",
                        entityType, list.toArray(), OperateOption.create());
                    // A failed batch does not stop the loop; its error and validation messages are
                    // appended. verifyMsgs is created lazily, so a fully successful run leaves it
                    // null.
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
            // An exception stops the remaining batches and periods. Its message is added and the
            // partial result returned, while finally still closes the progress bar.
            logger.error("基本生产分配反确认失败-0", ex);
            if (allocResult.getVerifyMsgs() == null) {
                allocResult.setVerifyMsgs(new ArrayList<>(10));
            }
            allocResult.getVerifyMsgs().add(ex.getMessage());
            return allocResult;
        } finally {
            refreshProgress(ResManager.loadKDString("基本生产分配单反确认完成", "MfgFeeBasicAllocService_26",
                "macc-cad-business"), -1, 0, false, progressId);
        }
        return allocResult;
    }

    /**
     * 根据成本账户启用的会计期间单据ID集合确认分配单据
     *
     * @param periodIdMap 成本账户启用的会计期间单据ID集合
     * @param appnum      应用号
     * @param progressId  进度条标识
     * @param planData    是否为方案数据
     * @return 返回分配结果
     */
    public MfgAllocResult doConfirmByPlanPeriod(Map<Long, List<Long>> periodIdMap, String appnum, String progressId, boolean planData) {
        // Same flow as doUnConfirmByPlanPeriod but runs op_confirm: per-period batches of 200,
        // failures gathered into verifyMsgs, and progress closed in finally.
        String entityType = planData ? "cad_planbasicalloc" : "cad_basicalloc";
        MfgAllocResult allocResult = new MfgAllocResult();
        try {
            int size = periodIdMap.size();
            int currindex = 0;
            for (Map.Entry<Long, List<Long>> entry : periodIdMap.entrySet()) {
                refreshProgress(String.format(ResManager.loadKDString("%s基本生产分配单确认开始",
                        "MfgFeeBasicAllocService_31", "macc-cad-business"), getPeriodName(entry.getKey())),
                    currindex, size, false, progressId);
                List<List<Long>> splitLists = Lists.partition(entry.getValue(), 200);
                for (List<Long> list : splitLists) {
                    OperationResult result = OperationServiceHelper.executeOperate("op_confirm",
                        entityType, list.toArray(), OperateOption.create());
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
            logger.error("基本生产分配确认失败-0", ex);
            if (allocResult.getVerifyMsgs() == null) {
                allocResult.setVerifyMsgs(new ArrayList<>(10));
            }
            allocResult.getVerifyMsgs().add(ex.getMessage());
            return allocResult;
        } finally {
            refreshProgress(ResManager.loadKDString("基本生产分配单确认完成", "MfgFeeBasicAllocService_28",
                "macc-cad-business"), -1, 0, false, progressId);
        }
        return allocResult;
    }

    /**
     * 根据成本账户启用的会计期间单据ID集合分配
     *
     * @param ids           生产成本单据ID集合
     * @param appnum        应用号
     * @param progressId    进度条ID
     * @param planData      是否为方案数据
     * @param planschemeId  方案ID
     * @return 分配结果
     */
    public MfgAllocResult doAllocByPlanPeriod(List<Long> ids, String appnum, String progressId, boolean planData, Long planschemeId) {
        String entityType = planData ? "cad_planbasicalloc" : "cad_basicalloc";
        DynamicObjectCollection cols = getBasicBillByIds(ids, entityType);
        // LinkedHashMap keeps periods in the order the query returned the bills, so periods are
        // allocated one after another in that order. The periodname field is selected by
        // getBasicBillByIds only when isPlanMfg accepts the entity type.
        Map<String, List<Long>> periodBillIdsMap = new LinkedHashMap<>();
        // 按期间汇总单据
        for (DynamicObject dyn : cols) {
            periodBillIdsMap.computeIfAbsent(dyn.getString("periodname"), t -> new ArrayList<>(10)).add(dyn.getLong("id"));
        }
        MfgAllocResult allocResult = new MfgAllocResult();
        try {
            int size = periodBillIdsMap.size();
            int currindex = 0;
            for (Map.Entry<String, List<Long>> entry : periodBillIdsMap.entrySet()) {
                refreshProgress(String.format(ResManager.loadKDString("%s基本生产分配开始",
                        "MfgFeeBasicAllocService_29", "macc-cad-business"), entry.getKey()),
                    currindex, size, false, progressId);
                // Each period goes through doAlloc with a null progress id, while this method
                // reports its own per-period progress.
                MfgAllocResult result = this.doAlloc(entry.getValue(), appnum, null, planData, planschemeId);
                // dealAllocStatus folds each period's status into the running status, starting
                // from the status a new MfgAllocResult holds.
                allocResult.setAllocStatus(dealAllocStatus(result.getAllocStatus(), allocResult.getAllocStatus()));
                // The first non-null message list is taken over as the aggregate list itself, and
                // later periods' lists are appended to it.
                if (result.getVerifyMsgs() != null) {
                    if (allocResult.getVerifyMsgs() == null) {
                        allocResult.setVerifyMsgs(result.getVerifyMsgs());
                    } else {
                        allocResult.getVerifyMsgs().addAll(result.getVerifyMsgs());
                    }
                }
            }
        } catch (Exception ex) {
            logger.error("基本生产分配失败-0", ex);
            if (allocResult.getVerifyMsgs() == null) {
                allocResult.setVerifyMsgs(new ArrayList<>(10));
            }
            allocResult.getVerifyMsgs().add(ex.getMessage());
            return allocResult;
        } finally {
            refreshProgress(ResManager.loadKDString("基本生产分配完成", "MfgFeeBasicAllocService_20",
                "macc-cad-business"), -1, 0, false, progressId);
        }
        return allocResult;
    }

    /**
     * 生产分配
     */
    public MfgAllocResult doAlloc(List<Long> ids, String appId, String progressId, boolean planData, Long planschemeId) {
        //当前完成进度
        refreshProgress(ResManager.loadKDString("基本生产分配开始", "MfgFeeBasicAllocService_18",
            "macc-cad-business"), 1, 3, false, progressId);
        MfgAllocResult allocResult = new MfgAllocResult();
        // Keeps 0 when no bill passes validation, in which case the key released in finally is
        // "0basicAlloc".
        long costAccountId = 0L;
        try {
            String entityType = planData ? "cad_planbasicalloc" : "cad_basicalloc";
            DynamicObjectCollection cols = getBasicBillByIds(ids, entityType);
            // 分配校验
            List<String> errorMsg = new ArrayList<>();
            // validateCommon returns the bills that passed the shared checks and adds messages for
            // the others to errorMsg.
            List<DynamicObject> dynCols = validateCommon(cols, errorMsg, entityType, appId);
            // 校验成功，才能计算
            if (dynCols.size() > 0) {
                List<Long> allocIds = new ArrayList<>(dynCols.size());
                for (DynamicObject dynObj : dynCols) {
                    // Only the first validated bill's cost account is taken; it keys the
                    // basicAlloc mutex released in finally.
                    if (costAccountId == 0) {
                        costAccountId = dynObj.getLong("costaccount");
                    }
                    // Bills already in the confirmed allocation status are skipped with a message
                    // naming the bill number, so they are never allocated again by this call.
                    if (ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue().equals(dynObj.getString("allocstatus"))) {
                        String tips = ResManager.loadKDString("单据已分配，不能再分配。", "MfgFeeBasicAllocService_2", "macc-cad-business");
                        errorMsg.add(String.format("%s:%s", dynObj.getString("billno"), tips));
                        continue;
                    }
                    allocIds.add(dynObj.getLong("id"));
                }
                if (allocIds.size() > 0) {
                    try {
                        //调用分配算法,返回分配状态
                        refreshProgress(ResManager.loadKDString("获取分配标准分配中，请稍候。", "MfgFeeBasicAllocService_19",
                            "macc-cad-business"), 2, 3, false, progressId);
                        // Only the remaining ids reach BasicProdAlloc. An exception there becomes
                        // a message, so validation and skip messages collected earlier are still
                        // returned.
                        allocResult.setAllocStatus(new BasicProdAlloc().doBasicAlloc(allocIds, appId, planData, planschemeId));
                    } catch (Exception ex) {
                        logger.error("调用基本生产分配失败：" + ex.getMessage(), ex);
                        String tips = ResManager.loadKDString("分配失败。", "MfgFeeBasicAllocService_4", "macc-cad-business");
                        errorMsg.add(tips + ex.getMessage());
                    }
                }
            }
            // errorMsg holds validation, skip and algorithm messages together and replaces
            // whatever list the result had.
            allocResult.setVerifyMsgs(errorMsg);
        } catch (Exception e) {
            logger.error("基本生产分配失败", e);
            if (allocResult.getVerifyMsgs() == null) {
                allocResult.setVerifyMsgs(new ArrayList<>(10));
            }
            allocResult.getVerifyMsgs().add(e.getMessage());
        } finally {
            //解锁
            SimpleMutexHelper.releaseXMutex("basicAlloc", costAccountId + "basicAlloc");
            // Runs on every exit, after the mutex release, so the bar is closed even when
            // allocation failed or had nothing to do.
            refreshProgress(ResManager.loadKDString("基本生产分配完成", "MfgFeeBasicAllocService_20",
                "macc-cad-business"), -1, 0, false, progressId);
        }
        return allocResult;
    }

    /**
     * 根据单据ID获取单据信息
     *
     * @param ids       单据ID集合
     * @param entityKey 单据标识
     * @return 返回单据动态对象集合
     */
    private DynamicObjectCollection getBasicBillByIds(List<Long> ids, String entityKey) {
        // periodname is added only for entity types that isPlanMfg accepts; doAllocByPlanPeriod
        // groups bills by it.
        QFilter filter = new QFilter("id", "in", ids);
        String absorbSelectFields = "id,billno,org,costaccount,manuorg,period,allocstatus,planscheme";
        if (isPlanMfg(entityKey)) {
            absorbSelectFields += ",period.name periodname";
        }
        DynamicObjectCollection cols =
            QueryServiceHelper.query(entityKey, absorbSelectFields, filter.toArray());
        return cols;
    }

    /**
     * Builds a comma-separated id list for a DataSet IN filter; for example, {3, 5} gives "3,5" in
     * set order. The last character is cut off, so the collection must not be empty;
     * costCenterMatchStd calls it only after checking that.
     */
    private String getIdWithSplitStr(Collection<Long> ids) {
        StringBuilder sb = new StringBuilder();
        for (Long id : ids) {
            sb.append(id).append(",");
        }
        return sb.toString().substring(0, sb.length() - 1);
    }

    /**
     * 归集/结转单据上的成本中心与分配标准本身的成本中心不一致，校验下费用项目处理(分配检查内容：数据校验)
     *
     * @param ds          数据源
     * @param importParam 引入参数
     * @param type        A 判断综合   非A 判断并列
     */
    public String costCenterMatchStd(DataSet ds, MfgFeeAllocImportParam importParam, String type, Set<String> errorInfo) {
        // Standards here come straight from getBasicAllocStand, without the execution-condition
        // filter used elsewhere.
        DataSet stdCostcenterDs = getBasicAllocStand(importParam);
        Set<Long> costcenterIds = new HashSet<>();
        // Type "A" reads the benefiting cost center and any other value reads the bill's cost
        // center. The set is gathered from a copy so ds can be read again below.
        DataSet dsCopyDs = ds.copy();
        while (dsCopyDs.hasNext()) {
            if (StringUtils.equals("A", type)) {
                costcenterIds.add(dsCopyDs.next().getLong("benefcostcenter"));
            } else {
                costcenterIds.add(dsCopyDs.next().getLong("costcenter"));
            }
        }
        // 标准上的成本中心在归集/结转单据中存在
        Set<Long> setStdCostcenterIds = new HashSet<>();
        // Keeps only cost centers found both on the bills and on some standard. Bills whose cost
        // center has no standard at all are not reported by this method.
        DataSet stdCostcenterCopyDs = stdCostcenterDs.copy();
        while (stdCostcenterCopyDs.hasNext()) {
            Long costcneterId = stdCostcenterCopyDs.next().getLong("costcenter");
            if (costcenterIds.contains(costcneterId)) {
                setStdCostcenterIds.add(costcneterId);
            }
        }
        if (!setStdCostcenterIds.isEmpty()) {
            String ids = getIdWithSplitStr(setStdCostcenterIds);
            DataSet hasStdDs;
            // The matched cost centers' rows are left-joined to standards on org, manuorg, cost
            // center and expense item, so a null costdriver marks an expense item that the cost
            // center's standards do not cover. For type A the benefiting cost center is renamed
            // costcenter, so both branches produce the same columns.
            if (StringUtils.equals("A", type)) {
                hasStdDs = ds.copy().filter(String.format("benefcostcenter in(%s)", ids));
                hasStdDs = hasStdDs.leftJoin(stdCostcenterDs).on("org", "org").on("manuorg", "manuorg").on("benefcostcenter", "costcenter").on("expenseitem", "expenseitem").select(new String[] {
                    "id", "billno", "org", "costaccount", "manuorg", "period", "benefcostcenter as costcenter", "expenseitem", "currency", "amtprecision", "type"}, new String[]{"expenseitem expenseitemstd", "costdriver",
                    "costdriverstatus", "costdriverenable", "isrelatedwork", "unit"}).finish();
            } else {
                hasStdDs = ds.copy().filter(String.format("costcenter in(%s)", ids));
                hasStdDs = hasStdDs.leftJoin(stdCostcenterDs).on("org", "org").on("manuorg", "manuorg").on("costcenter", "costcenter").on("expenseitem", "expenseitem").select(new String[] {
                    "id", "billno", "org", "costaccount", "manuorg", "period", "costcenter", "expenseitem", "currency", "amtprecision", "type"}, new String[]{"expenseitem expenseitemstd", "costdriver",
                    "costdriverstatus", "costdriverenable", "isrelatedwork", "unit"}).finish();
            }
            // 费用项目未匹配到成本动因的数据
            DataSet costDriverNullDs = hasStdDs.copy().filter("costdriver is null");
            if (!costDriverNullDs.isEmpty()) {
                // A second left join on org, manuorg and cost center alone brings in the flag of
                // that cost center's standards. Gaps where the cost center has sub-element
                // standards (flag 1) form one message block and the rest form another, both built
                // by getCostcenterFeeTip, which also adds them to errorInfo.
                DataSet costDriverNullFlagDs =
                    costDriverNullDs.leftJoin(stdCostcenterDs).on("org", "org").on("manuorg", "manuorg")
                        .on("costcenter", "costcenter").select(new String[] {
                            "id", "billno", "org", "costaccount", "manuorg", "period", "costcenter", "expenseitem"}, new String[]{"flag"})
                        .finish();
                DataSet subElementDriverNullDs = costDriverNullFlagDs.filter("flag == 1");
                DataSet expenseDriverNullDs = costDriverNullFlagDs.filter("flag != 1");
                String errorMsg = "";
                if (!subElementDriverNullDs.isEmpty()) {
                    String tips = ResManager.loadKDString("“%1$s”下%2$s未维护分配标准，请检查成本中心间分配标准。",
                        "MfgFeeBasicAllocService_11", "macc-cad-business");
                    errorMsg = getCostcenterFeeTip(subElementDriverNullDs, tips, errorInfo);
                }

                if (!expenseDriverNullDs.isEmpty()) {
                    String tips = ResManager.loadKDString("“%1$s”下%2$s未维护分配标准，请检查成本中心间分配标准。",
                        "MfgFeeBasicAllocService_11", "macc-cad-business");
                    String expenseMsg = getCostcenterFeeTip(expenseDriverNullDs, tips, errorInfo);
                    // The two blocks are joined with a newline, and either one may be absent.
                    if (StringUtils.isNotBlank(errorMsg)) {
                        errorMsg = errorMsg + "\n" + expenseMsg;
                    } else {
                        errorMsg = expenseMsg;
                    }
                }
                return errorMsg;
            }
        }
        // An empty string means no uncovered expense item was found; validateAllocStand tests the
        // results with isBlank.
        return "";
    }

    /**
     * 校验归集成本中心费用项目是否匹配分配标准
     *
     * @param dataSet     数据集
     * @param importParam 引入参数
     * @param type        A  为综合  非A 为并列
     */
    public String checkCosCenterAndExpenseItemStand(DataSet dataSet, MfgFeeAllocImportParam importParam, String type) {
        // Reads dataSet directly without a copy, so the caller's data set is consumed. Builds a
        // map from cost center to expense item set, keyed on benefcostcenter for type "A" and on
        // costcenter otherwise.
        Map<Long, Set<Long>> centerExpenMap = new HashMap<>();
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Long costCenter;
            if (StringUtils.equals("A", type)) {
                costCenter = row.getLong("benefcostcenter");
            } else {
                costCenter = row.getLong("costcenter");
            }
            Long expenseItem = row.getLong("expenseitem");
            if (CollectionUtils.isEmpty(centerExpenMap.get(costCenter))) {
                Set<Long> expenseItemList = new HashSet<>();
                expenseItemList.add(expenseItem);
                centerExpenMap.put(costCenter, expenseItemList);
            } else {
                centerExpenMap.get(costCenter).add(expenseItem);
            }
        }
        // 补充成本中心在分配标准上还维护了哪些费用项目
        for (Map.Entry<Long, Set<Long>> entry : centerExpenMap.entrySet()) {
            // Adds every expense item that the cost center's standards (allocmold C, billstatus C,
            // this app) list, using one query per cost center.
            Set<Long> expenseItems = entry.getValue();
            QFilter filter = new QFilter("org", "=", importParam.getOrg());
            filter.and("allocmold", "=", "C");
            filter.and("billstatus", "=", "C");
            filter.and("costcenter", "=", entry.getKey());
            filter.and("appnum", "=", importParam.getAppnum());
            DynamicObjectCollection dynamicObjects =
                QueryServiceHelper.query("sca_mfgfeeallocstdnew", "costcenter,allocmold,entryentity.expenseitem expenseitem",
                    filter.toArray(), null);
            for (DynamicObject dynamicObject : dynamicObjects) {
                expenseItems.add(dynamicObject.getLong("expenseitem"));
            }
        }
        // 校验归集单的费用项目是否都存在于分配标准中
        Map<Long, List<Long>> notExistCosAndExpMap = new HashMap<>();
        for (Map.Entry<Long, Set<Long>> entry : centerExpenMap.entrySet()) {
            Set<Long> expenseItems = entry.getValue();
            Long costCenter = entry.getKey();
            List<Long> existExp = new ArrayList<>();
            // 存在多个费用项目才走分配标准校验
            if (expenseItems.size() > 1) {
                // Only sets with more than one item are checked. When the standard query for the
                // set returns no rows, or at least as many rows as there are items, the cost
                // center is skipped. For example, items {1, 2, 3} with rows for 1 and 2 only
                // report item 3.
                QFilter filter = new QFilter("org", "=", importParam.getOrg());
                filter.and("allocmold", "=", "C");
                filter.and("billstatus", "=", "C");
                filter.and("costcenter", "=", costCenter);
                filter.and("entryentity.expenseitem", "in", expenseItems);
                filter.and("appnum", "=", importParam.getAppnum());
                DynamicObjectCollection dynamicObjects =
                    QueryServiceHelper.query("sca_mfgfeeallocstdnew",
                        "costcenter,allocmold,entryentity.expenseitem expenseitem", filter.toArray(),
                        null);
                // 只有部分费用项目存在于分配标准中时才需要提示
                if (dynamicObjects == null || dynamicObjects.size() <= 0 || dynamicObjects.size() >= expenseItems.size()) {
                    continue;
                }

                for (DynamicObject dynamicObject : dynamicObjects) {
                    existExp.add(dynamicObject.getLong("expenseitem"));
                }
            }
            // existExp stays empty for single-item and skipped sets, so those never produce a
            // message.
            if (!CollectionUtils.isEmpty(existExp)) {
                // 遍历找出不存在于分配标准中的费用项目
                for (Long expenseItem : expenseItems) {
                    if (!existExp.contains(expenseItem)) {
                        List<Long> list = notExistCosAndExpMap.get(costCenter);
                        if (CollectionUtils.isEmpty(list)) {
                            List<Long> expenseItemList = new ArrayList<>();
                            expenseItemList.add(expenseItem);
                            notExistCosAndExpMap.put(costCenter, expenseItemList);
                        } else {
                            list.add(expenseItem);
                        }
                    }
                }
            }
        }

        // notExistCosAndExpMap不为空代表成本中心和费用项目匹配出了问题
        if (!CollectionUtils.isEmpty(notExistCosAndExpMap)) {
            // One line per cost center: its name, then the number and name of each reported
            // expense item in 【】 brackets, each line ended by a CR LF pair.
            StringBuilder errorMsg = new StringBuilder();
            for (Map.Entry<Long, List<Long>> entry : notExistCosAndExpMap.entrySet()) {
                List<Long> expenseItemList = entry.getValue();
                QFilter cosCenterFilter = new QFilter("id", "=", entry.getKey());
                QFilter expenseItemFilter = new QFilter("id", "in", expenseItemList);
                DynamicObject costCenter =
                    QueryServiceHelper.queryOne("bos_costcenter", "number,name", cosCenterFilter.toArray());
                DynamicObjectCollection expenseItems =
                    QueryServiceHelper.query("er_expenseitemedit", "number,name", expenseItemFilter.toArray(),
                        null);
                String centerName = costCenter.getString("name");
                errorMsg.append("【").append(centerName).append("】").append(ResManager.loadKDString("下",
                    "MfgFeeBasicAllocService_7", "macc-cad-business"));
                for (DynamicObject expenseItem : expenseItems) {
                    String expNumber = expenseItem.getString("number");
                    String expName = expenseItem.getString("name");
                    errorMsg.append("【").append(expNumber).append("/").append(expName).append("】");
                }
                errorMsg.append("\r\n");
            }
            return errorMsg.toString();
        }
        return "";
    }

    /**
     * 验证分配标准分配维度提示
     */
    public String validateAllocStand(MfgFeeAllocImportParam importDto, Set<String> errorInfo) {

        // First step: if getMulStandOnCostCenter returns any rows, only those cost centers are
        // reported and no further checks run. Each one is reported by number and name, both in
        // errorInfo and in the returned text.
        DataSet isMulStandDs = getMulStandOnCostCenter(importDto.getAppnum(), importDto.getOrg(),
                MfgFeeAllocTypeEnum.BASIXPROD.getValue(), "sca_mfgfeeallocstdnew", importDto.getPeriod());

        if (!isMulStandDs.isEmpty()) {
            String tips =
                ResManager.loadKDString("导入失败，“%1$s/%2$s”维护了多个分配标准。", "MfgFeeBasicAllocService_12", "macc-cad-business");
            StringBuilder sb = new StringBuilder();
            Set<Long> costCenterIds = new HashSet<>(16);
            for (Row row : isMulStandDs) {
                costCenterIds.add(row.getLong("costcenter"));
            }
            QFilter filter = new QFilter("id", "in", costCenterIds);
            // try-with-resources closes the cost center query; one message is built per cost
            // center it returns.
            try (DataSet costcenterDs = QueryServiceHelper.queryDataSet(ALGO_KEY_CLASS_NAME + ".getCostCenterDs()", "bos_costcenter",
                "id,number,name", filter.toArray(), null)) {
                for (Row row : costcenterDs) {
                    String errorMsg = String.format(tips, row.getString("number"), row.getString("name"));
                    errorInfo.add(errorMsg);
                    sb.append(errorMsg).append("\r\n");
                }
            }
            return sb.toString();
        } else { // 校验成本中心是否维护分配标准
            // Applies the same execution-condition filter as getBasicAllocStd, written out inline.
            DataSet basicAllocStandard = getBasicAllocStand(importDto);
            // 校验成本中心是否有生产任务单或产量统计单
            DataSet hasProductDs = getHasInputCostenterDs(importDto.getOrg(), importDto.getPeriod(), importDto.getAppnum());
            DataSet hasWipCompleteDs = getHasWipCompleteCenter(importDto.getOrg(), importDto.getPeriod(), importDto.getAppnum());
            basicAllocStandard = basicAllocStandard.leftJoin(hasProductDs).on("costcenter", "costcenter")
                .select(basicAllocStandard.getRowMeta().getFieldNames(), new String[]{"id as countId"}).finish();
            basicAllocStandard = basicAllocStandard.leftJoin(hasWipCompleteDs).on("costcenter", "costcenter")
                .select(basicAllocStandard.getRowMeta().getFieldNames(), new String[]{"completeqty"}).finish();

            // 有些分配标准不参与计算
            DataSet noExeConditionDs = basicAllocStandard.filter("execondition == '' or execondition is null");
            DataSet hasExeConditionDs = basicAllocStandard.filter("(execondition =='NO_WORK' and countId is null) or (execondition =='NO_COM' and completeqty is null)");
            basicAllocStandard = noExeConditionDs.union(hasExeConditionDs);

            DataSet auxDataSet = getBasProFroAuxBill(importDto, "A");
            auxDataSet = replaceManuOrgFromDs(auxDataSet, importDto, "benefcostcenter");
            // costAuxEnable also joins on expense item and keeps each exact match's cost driver
            // state for the final driver check. auxFinish joins without expense item, so it keeps
            // auxiliary rows whose cost center has any standard, and costCenterMatchStd then
            // checks those item by item.
            DataSet costAuxEnable = auxDataSet.copy().join(basicAllocStandard).on("org", "org")
                .on("benefcostcenter", "costcenter").on("expenseitem", "expenseitem").on("manuorg", "manuorg").select(auxDataSet.getRowMeta().getFieldNames(),
                    new String[]{"costdriverstatus", "costdriverenable"}).finish();
            DataSet auxFinish = auxDataSet.join(basicAllocStandard).on("org", "org").on("benefcostcenter", "costcenter").on("manuorg", "manuorg").select(auxDataSet.getRowMeta().getFieldNames(),
                new String[]{"costdriverstatus", "costdriverenable"}).finish();
            String auxResult = costCenterMatchStd(auxFinish, importDto, "A", errorInfo);
            // 制造费用归集单及非生产
            DataSet basicBillResult = getMfgCollocBills(importDto, MfgFeeAllocTypeEnum.BASIXPROD);
            DataSet nonProdBillResult = getNonProdBills(importDto, MfgFeeAllocTypeEnum.BASIXPROD);
            // 全无
            if (basicBillResult.isEmpty() && nonProdBillResult.isEmpty()) {
                // With neither fee collection nor non-production bills, only the auxiliary result
                // is returned, so the cost driver check below is not reached.
                return auxResult;
            }
            DataSet dataSet = mergeDataSet(basicBillResult, nonProdBillResult);
            dataSet = replaceManuOrgFromDs(dataSet, importDto, "costcenter");
            // As for the auxiliary rows: costNonEnable matches exact expense items for the driver
            // check, while nonFinish matches only org, cost center and manuorg for
            // costCenterMatchStd with type "B".
            DataSet costNonEnable = dataSet.copy().join(basicAllocStandard).on("org", "org").on("costcenter", "costcenter")
                .on("expenseitem", "expenseitem").on("manuorg", "manuorg").select(dataSet.getRowMeta().getFieldNames(), new String[]{"costdriverstatus", "costdriverenable", "costdriver"}).finish();
            DataSet nonFinish = dataSet.join(basicAllocStandard).on("org", "org").on("costcenter", "costcenter").on("manuorg", "manuorg").select(dataSet.getRowMeta().getFieldNames(),
                new String[]{"costdriverstatus", "costdriverenable", "costdriver"}).finish();
            String nonAndColResult = costCenterMatchStd(nonFinish, importDto, "B", errorInfo);
            if (StringUtils.isNotBlank(nonAndColResult)) {
                auxResult = auxResult + nonAndColResult;
            }
            // The cost driver check runs only when no uncovered-item messages were found. Rows
            // from either source whose driver has enable '0' or status A or B are reported
            // together through getCostcenterFeeTip.
            if (StringUtils.isBlank(auxResult)) {
                // 成本动因禁用或状态不可用时需要重新维护分配标准
                DataSet auxCostDriverNotEnableDs = costAuxEnable.filter("costdriverenable = '0' or costdriverstatus in('A','B')")
                    .select("costdriverenable,costdriverstatus,benefcostcenter costcenter,expenseitem,costdriver");
                DataSet nonCostDriverNotEnableDs = costNonEnable.filter("costdriverenable = '0' or costdriverstatus in('A','B')")
                    .select("costdriverenable,costdriverstatus,costcenter,expenseitem,costdriver");
                DataSet union = auxCostDriverNotEnableDs.union(nonCostDriverNotEnableDs);
                if (!union.isEmpty()) {
                    return getCostcenterFeeTip(union,
                        ResManager.loadKDString("导入失败，“%1$s”下%2$s需要重新维护对应的分配标准。", "MfgFeeBasicAllocService_13", "macc-cad-business"), errorInfo);
                }
            }
            // A blank return together with an empty errorInfo is what lets doImport go on to the
            // import.
            return auxResult;
        }
    }

    /**
     * 根据单据ID获取单据数据集
     */
    public DataSet getBasicProdBillByDs(List<Long> ids, String entityType) {
        // Selects the same fields as getBasicBillByIds but returns a data set sorted by period
        // ascending.
        QFilter filter = new QFilter("id", "in", ids);
        String absorbSelectFields = "id,billno,org,costaccount,manuorg,period,allocstatus,planscheme";
        if (isPlanMfg(entityType)) {
            absorbSelectFields += ",period.name periodname";
        }
        return QueryServiceHelper.queryDataSet("getNonProdBillByDs", entityType, absorbSelectFields,
            filter.toArray(), "period asc");
    }
}
