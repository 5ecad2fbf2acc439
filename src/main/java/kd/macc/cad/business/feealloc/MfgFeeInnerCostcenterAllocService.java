/*
 * Imports source fee rows into the in-cost-center allocation bill (cad_mfgfeeallocco), runs the
 * allocation on those bills and deletes them again. The import first checks that each chosen
 * allocation dimension exists as a field on five bill types. It then gathers rows from fee
 * collection, non-production, auxiliary and basic-production allocation bills, matches each row to
 * an allocation standard and an expense-to-subelement mapping, and stops with messages at the
 * first failing check. Rows that pass go to MfgFeeImportAlgoxService either as a whole or as a
 * difference against existing bills worked out by compareDiff. Import and allocation both release
 * the "coImport" mutex keyed by cost account in their finally blocks, so the caller must already
 * hold it.
 */
package kd.macc.cad.business.feealloc;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.cad.algox.constants.AllocResultEnum;
import kd.macc.cad.algox.mfgfee.alloc.InnerAlloc;
import kd.macc.cad.algox.mfgfee.importer.MfgFeeImportAlgoxService;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.MfgFeeAllocTypeEnum;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.SimpleMutexHelper;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.output.MfgAllocResult;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetUtils;

/**
 * 成本中心内分配业务
 */
public class MfgFeeInnerCostcenterAllocService extends MfgFeeAllocBase {
    /**
     * Prefix for algo keys: each query joins this canonical class name with a method suffix so it
     * can be identified in the query engine.
     */
    private static final String ALGO_KEY_CLASS_NAME = MfgFeeInnerCostcenterAllocService.class.getCanonicalName();
    private static final Log logger = LogFactory.getLog(MfgFeeInnerCostcenterAllocService.class);

    /**
     * 成本中心内分配导入
     *
     * @param importDto
     * @param progressId
     * @return
     */
    public ExecuteResult feeAllocInnerCostcenterImport(MfgFeeAllocImportParam importDto, String progressId) {
        // Progress runs through steps 1, 3, 5, 7 and 9 of 11. The finally block always sends a
        // last refresh with -1 and 0, on early returns as well as on exceptions.
        refreshProgress(ResManager.loadKDString("成本中心内分配导入开始。", "MfgFeeInnerCostcenterAllocService_22", "macc-cad-business", new Object[0]), 1, 11, false, progressId);
        logger.info("成本中心内分配-引入单据：{}", importDto);
        ExecuteResult result = new ExecuteResult();
        try {
            DataSet ds = null;
            // A set, so identical messages for the same dimension or cost center appear once here,
            // while the string builders used with it keep every appended copy.
            Set<String> errorInfo = new HashSet<>(16);

            long time = System.currentTimeMillis();
            refreshProgress(ResManager.loadKDString("获取制造费用归集单、非生产分配、辅助生产分配单数据",
                    "MfgFeeInnerCostcenterAllocService_23", "macc-cad-business",
                    new Object[0]), 3, 11, false, progressId);
            // 校验各相关单据是否包含引入的分配维度字段，缺少时阻止引入
            buildAllocDim(importDto);
            // Metadata for the five bill types is loaded once and probed below with findProperty
            // for every non-system dimension.
            MainEntityType costObjectEntityType = EntityMetadataCache.getDataEntityType("cad_costobject");
            MainEntityType mfgFeeBillEntityType = EntityMetadataCache.getDataEntityType("cad_mfgfeebill");
            MainEntityType nonProdEntityType = EntityMetadataCache.getDataEntityType("cad_nonprodalloc");
            MainEntityType basicEntityType = EntityMetadataCache.getDataEntityType("cad_basicalloc");
            MainEntityType coEntityType = EntityMetadataCache.getDataEntityType("cad_mfgfeeallocco");

            // Handed to getComboName on each pass so display names can be reused across
            // dimensions.
            Map<String, String> comboNameMap = new HashMap<>(4);
            StringBuilder tipSb = new StringBuilder();
            for (String allocDim : importDto.getAllocDimSet()) {
                String allocDimShowName = getComboName(comboNameMap, allocDim);
                // Dimensions in SYS_ALLOC_DIM skip the field check. Every other dimension is
                // tested against all five entities, and each entity without the field adds its own
                // message, so a dimension absent from three bills produces three messages.
                if (SYS_ALLOC_DIM.contains(allocDim)) {
                    continue;
                }
                if (costObjectEntityType.findProperty(allocDim) == null) {
                    String errorTip = String.format(ResManager.loadKDString("成本核算对象单据未增加标识为%1$s的%2$s维度字段，成本中心间费用分配标准分配维度不允许设置%3$s维度。",
                            "MfgFeeInnerCostcenterAllocService_33", "macc-cad-business",
                            new Object[0]), allocDim, allocDimShowName, allocDimShowName);
                    errorInfo.add(errorTip);
                    tipSb.append(errorTip);
                }
                if (mfgFeeBillEntityType.findProperty(allocDim) == null) {
                    String errorTip = String.format(ResManager.loadKDString("制造费用归集单据未增加标识为%1$s的%2$s维度字段，成本中心间费用分配标准分配维度不允许设置%3$s维度。",
                            "MfgFeeInnerCostcenterAllocService_34", "macc-cad-business",
                            new Object[0]), allocDim, allocDimShowName, allocDimShowName);
                    errorInfo.add(errorTip);
                    tipSb.append(errorTip);
                }
                if (nonProdEntityType.findProperty(allocDim) == null) {
                    String errorTip = String.format(ResManager.loadKDString("非生产分配单据未增加标识为%1$s的%2$s维度字段，成本中心间费用分配标准分配维度不允许设置%3$s维度。",
                            "MfgFeeInnerCostcenterAllocService_35", "macc-cad-business",
                            new Object[0]), allocDim, allocDimShowName, allocDimShowName);
                    errorInfo.add(errorTip);
                    tipSb.append(errorTip);
                }
                if (basicEntityType.findProperty(allocDim) == null) {
                    String errorTip = String.format(ResManager.loadKDString("基本生产分配单据未增加标识为%1$s的%2$s维度字段，成本中心间费用分配标准分配维度不允许设置%3$s维度。",
                            "MfgFeeInnerCostcenterAllocService_36", "macc-cad-business",
                            new Object[0]), allocDim, allocDimShowName, allocDimShowName);
                    errorInfo.add(errorTip);
                    tipSb.append(errorTip);
                }
                if (coEntityType.findProperty(allocDim) == null) {
                    String errorTip = String.format(ResManager.loadKDString("成本中心内分配单据未增加标识为%1$s的%2$s维度字段，成本中心间费用分配标准分配维度不允许设置%3$s维度。",
                            "MfgFeeInnerCostcenterAllocService_37", "macc-cad-business",
                            new Object[0]), allocDim, allocDimShowName, allocDimShowName);
                    errorInfo.add(errorTip);
                    tipSb.append(errorTip);
                }
            }

            // Any field error ends the import before data is queried; the returned result has
            // errors and no success quantity, and the finally block still releases the mutex.
            if (!CadEmptyUtils.isEmpty(errorInfo)) {
                result.setErrorInfo(errorInfo);
                result.setErrorNotification(tipSb.toString());
                return result;
            }

            // 从上游单据获取数据
            DataSet upDs = getDsFromUp(importDto);
            refreshProgress(ResManager.loadKDString("获取基本生产分配单数据",
                    "MfgFeeInnerCostcenterAllocService_24", "macc-cad-business",
                    new Object[0]), 5, 11, false, progressId);
            // 基本生产分配单增加字段“委外类型”和“委外”
            DataSet basicDs = getDsFromBasic(importDto);
            // The added empty-string and null columns give basic-production rows the same column
            // layout as the upstream rows, which the union on the next lines needs.
            basicDs = basicDs.addFields(new String[]{"''", "null"}, new String[]{"outsourcetype", "isoutsource"});
            logger.info("成本中心内分配单引入查询来源结果集耗时：{}ms", (System.currentTimeMillis() - time));
            // A null or empty union means there is nothing to import; the result goes back with no
            // errors and no success quantity set.
            ds = DataSetUtils.union(upDs, basicDs);
            if (ds == null || ds.isEmpty()) {
                return result;
            }

            // Returns cost centers that have more than one basic-production standard for the
            // period; any row aborts the import.
            DataSet isMulStandDs = getMulStandOnCostCenter(importDto.getAppnum(), importDto.getOrg(), MfgFeeAllocTypeEnum.BASIXPROD.getValue(), "sca_overheadallotcost", importDto.getPeriod());
            if (!isMulStandDs.isEmpty()) {
                String tips = ResManager.loadKDString("导入失败，“%1$s/%2$s”维护了多个分配标准。",
                        "MfgFeeInnerCostcenterAllocService_17", "macc-cad-business",
                        new Object[0]);
                StringBuilder sb = new StringBuilder();
                Set<Long> costCenterIds = new HashSet<>(16);
                // Collects the offending cost center ids, then looks up their number and name in
                // bos_costcenter so each message names the cost center; the lookup DataSet is
                // closed by try-with-resources.
                for (Row row : isMulStandDs) {
                    costCenterIds.add(row.getLong("costcenter"));
                }
                QFilter filter = new QFilter("id", "in", costCenterIds);
                try (DataSet costcenterDs = QueryServiceHelper.queryDataSet(ALGO_KEY_CLASS_NAME + ".getCostCenterDs()", "bos_costcenter", "id,number,name", filter.toArray(), null)) {
                    for (Row row : costcenterDs) {
                        errorInfo.add(String.format(tips, row.getString("number"), row.getString("name")));
                        sb.append(String.format(tips, row.getString("number"), row.getString("name"))).append("\r\n");
                    }
                }
                result.setErrorInfo(errorInfo);
                result.setErrorNotification(sb.toString());
                return result;
            }

            // 匹配成本中心内分配标准
            refreshProgress(ResManager.loadKDString("匹配成本中心内分配标准",
                    "MfgFeeInnerCostcenterAllocService_25", "macc-cad-business",
                    new Object[0]), 7, 11, false, progressId);
            // Left joins keep every bill row, so rows with no matching standard come out with a
            // null costdriver, which the checks below rely on.
            DataSet billAndStdDs = costcenterMatchStd(ds, importDto);

            // 分配标准缺失
            DataSet costdriverNullDs = billAndStdDs.copy().filter("costdriver is null and costobject=0");
            if (!costdriverNullDs.isEmpty()) {
                DataSet innerStdDs = getMfgAllocInnerStd(importDto.getOrg(), importDto.getAppnum(), importDto.getPeriod());
                // Joins the rows without a standard to the inner standards by org, manufacturing
                // org and cost center to obtain the flag that picks which message applies.
                DataSet costDriverNullFlagDs = costdriverNullDs.leftJoin(innerStdDs).on("org", "org").on("manuorg", "manuorg").on("costcenter", "costcenter").select(new String[]{"id", "billno", "org", "costaccount", "manuorg", "period", "costcenter", "expenseitem"},
                        new String[]{"flag"}).finish();
                // flag=1 的行提示未维护成本子要素，其余提示未维护分配标准
                DataSet subElementDriverNullDs = costDriverNullFlagDs.filter("flag == 1");
                DataSet expenseDriverNullDs = costDriverNullFlagDs.filter("flag != 1");

                StringBuilder errorMsgSb = new StringBuilder();

                String subElementMsg = "";
                if (!subElementDriverNullDs.isEmpty()) {
                    String tips = ResManager.loadKDString("导入失败，“%1$s”下%2$s没有在成本子要素与费用项目关系表维护对应的成本子要素。",
                            "MfgFeeInnerCostcenterAllocService_18", "macc-cad-business",
                            new Object[0]);
                    subElementMsg = getCostcenterFeeTip(subElementDriverNullDs, tips, errorInfo);
                }
                String expenseMsg = "";
                if (!expenseDriverNullDs.isEmpty()) {
                    String tips = ResManager.loadKDString("“%1$s”下“%2$s”未维护分配标准，请检查成本中心内分配标准。",
                            "MfgFeeInnerCostcenterAllocService_19", "macc-cad-business",
                            new Object[0]);
                    expenseMsg = getCostcenterFeeTip(expenseDriverNullDs, tips, errorInfo);
                }
                // Messages are joined with a newline only when the subelement part is non-empty,
                // e.g. subelement "A" and expense "B" give "A\nB", while an empty subelement part
                // gives just "B".
                if (subElementMsg.equals("")) {
                    errorMsgSb.append(expenseMsg);
                } else {
                    errorMsgSb.append(subElementMsg).append("\n").append(expenseMsg);
                }
                result.setErrorInfo(errorInfo);
                result.setErrorNotification(errorMsgSb.toString());
                // 关闭结果集
                billAndStdDs.close();
                return result;
            }

            // 分配标准存在，但标准未启用，需要重新维护标准信息
            DataSet costdriverNotEnableDs = billAndStdDs.copy().filter("costdriverenable = '0' or costdriverstatus in('A','B')");
            if (!costdriverNotEnableDs.isEmpty()) {
                String tips = ResManager.loadKDString("导入失败，“%1$s”下%2$s需要重新维护对应的分配标准。",
                        "MfgFeeInnerCostcenterAllocService_20", "macc-cad-business", new Object[0]);
                String errorMsg = getCostcenterFeeTip(costdriverNotEnableDs, tips, errorInfo);
                result.setErrorInfo(errorInfo);
                result.setErrorNotification(errorMsg);
                // 关闭结果集
                billAndStdDs.close();
                return result;
            }

            // 根据费用项目匹配对应的成本要素
            DataSet feeSubelementDs = getFeeAndSubElementDs(importDto.getOrg(), importDto.getAppnum());
            // Adds element and subelement by expense item while keeping every existing column;
            // rows with no mapping get a null or zero subelement and are caught by the next
            // filter.
            billAndStdDs = billAndStdDs.leftJoin(feeSubelementDs).on("expenseitem", "expenseitem").select(billAndStdDs.getRowMeta().getFieldNames(), new String[]{"element", "subelement"}).finish();
            DataSet elementNullDs = billAndStdDs.copy().filter("subelement is null or subelement=0");
            if (!elementNullDs.isEmpty()) {
                // getFeeTip reads elementNullDs to its end and builds one message naming every
                // expense item involved.
                String errorMsg = getFeeTip(elementNullDs, errorInfo);
                result.setErrorInfo(errorInfo);
                result.setErrorNotification(errorMsg);
                // 关闭结果集
                billAndStdDs.close();
                return result;
            }
            logger.info("成本中心内分配单引入查询结果集耗时：{}ms", (System.currentTimeMillis() - time));

            // 通过algox引入单据
            try {
                time = System.currentTimeMillis();
                MfgFeeImportAlgoxService algoxImportService = new MfgFeeImportAlgoxService();
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("appnum", importDto.getAppnum());
                Boolean isMergeBill = importDto.isMergeBill();
                paramMap.put("isMergeBill", isMergeBill);
                paramMap.put("allocDim", importDto.getAllocDimSet());
                refreshProgress(ResManager.loadKDString("成本中心内分配单引入",
                        "MfgFeeInnerCostcenterAllocService_26", "macc-cad-business",
                        new Object[0]), 9, 11, false, progressId);
                final int i;
                // For apps other than "eca" with bill merging on, the whole matched set is
                // imported; otherwise only the difference against existing bills from compareDiff
                // is sent.
                if (!"eca".equals(importDto.getAppnum()) && isMergeBill) {
                    i = algoxImportService.innerCostCenterBillImport(billAndStdDs, paramMap);
                } else {
                    DataSet finalDiffDs = compareDiff(billAndStdDs.copy(), importDto);
                    i = algoxImportService.innerCostCenterBillImport(finalDiffDs, paramMap);
                }
                // The success quantity is exactly the count returned by the algox import.
                result.setSuccessQty(i);
                logger.info("成本中心内分配单引入algox处理结果集耗时：{}ms", (System.currentTimeMillis() - time));
            } catch (Exception ex) {
                logger.error("成本中心内引入失败：" + ex.getMessage(), ex);
                result.setErrorNotification(String.format(ResManager.loadKDString("导入失败：%s。",
                        "MfgFeeInnerCostcenterAllocService_21", "macc-cad-business",
                        new Object[0]), ex.getMessage()));
            }
        } catch (Exception e) {
            logger.error("成本中心内引入失败：", e);
            result.setErrorNotification(String.format(ResManager.loadKDString("导入失败：%s。",
                    "MfgFeeInnerCostcenterAllocService_21", "macc-cad-business",
                    new Object[0]), e.getMessage()));
        } finally {
            // 释放互斥锁
            SimpleMutexHelper.releaseXMutex("coImport", importDto.getCostaccount() + "coImport");
            refreshProgress(ResManager.loadKDString("成本中心内分配导入完成。",
                    "MfgFeeInnerCostcenterAllocService_27", "macc-cad-business",
                    new Object[0]), -1, 0, false, progressId);
        }
        return result;
    }

    /**
     * 对比成本中心内分配单本层单据与上游单据，找出差异进行处理
     *
     * @param billAndStdDs 上层单据结果集
     * @param importDto
     */
    private DataSet compareDiff(DataSet billAndStdDs, MfgFeeAllocImportParam importDto) {
        // Every branch below is shaped to this field list or to the reversal list so the final
        // unions line up column by column.
        String[] selectFieldsArr = billAndStdDs.getRowMeta().getFieldNames();
        // 1.本层新增单据：数据源的单据存在，但本层不存在对应单据
        // 2.本层无效单据：数据源单据不存在，但本层存在对应的单据，需要冲回
        // 3.本层金额更新：数据源单据、本层单据都存在，但金额不同，需要重新引入(数据源金额-本层金额)
        DataSet mfgFeeAllocBills = getCoMfgFeeAllocBills(importDto);
        // 筛选出数据源存在，而本层不存在的单据
        DataSet leftDs = billAndStdDs.leftJoin(mfgFeeAllocBills).on("id", "sourceid").select(selectFieldsArr, new String[]{"sourceid"}).finish();

        // 筛选出本层单据中数据源不存在的单据
        DataSet rightDs = mfgFeeAllocBills.leftJoin(billAndStdDs).on("sourceid", "id")
                .select(mfgFeeAllocBills.getRowMeta().getFieldNames(), new String[]{"id as missid"})
                .finish();
        DataSet createSourceDs = leftDs.filter("sourceid is null").select(selectFieldsArr);

        // Reversal rows carry the negated existing amount, e.g. an existing 120 becomes -120, so
        // importing them cancels that amount. The dimension prefix is concatenated directly before
        // "id", so it must be empty or end with a comma.
        String reverseSelectFields = importDto.getAllocDim() + "id as mfgallocid,sourceid as id,org,costaccount,manuorg,period," +
                "costcenter,expenseitem,0 - cototalamount as totalamount,currency,srctype as type," +
                "costdriver,element,subelement,productgroup";
        DataSet missSourceDs = rightDs.filter("missid is null").select(reverseSelectFields);

        // Pairs each upstream id with every existing row built from that source, whatever its
        // dimensions.
        DataSet innerDs = billAndStdDs.join(mfgFeeAllocBills, JoinType.INNER).on("id", "sourceid")
                .select(new String[]{"id as srcid"}, mfgFeeAllocBills.getRowMeta().getFieldNames())
                .finish();

        // 筛选出本层单据与上层单据金额变化的行进行调整
        DataSet totalMfgFeeAllocBills = mfgFeeAllocBills.groupBy(new String[]{"sourceid", "org", "costaccount", "manuorg", "period", "costcenter", "productgroup", "subelement", "expenseitem"})
                .sum("cototalamount").finish();
        // Matches on source id plus every dimension. diffamount is upstream minus existing: for
        // example, upstream 100 against an existing 80 gives 20, and equal amounts give 0, which
        // is dropped below.
        DataSet sameDimensionDs = billAndStdDs
                .join(totalMfgFeeAllocBills, JoinType.INNER).on("id", "sourceid")
                .on("org", "org").on("costaccount", "costaccount").on("manuorg", "manuorg")
                .on("period", "period").on("costcenter", "costcenter").on("productgroup", "productgroup").on("subelement", "subelement").on("expenseitem", "expenseitem")
                .select(selectFieldsArr, new String[]{"totalamount - cototalamount as diffamount"}).finish();
        // 单据id相同但维度不同的行：本层冲回，按上游重新引入；维度相同的行同步差额
        DataSet diffDimensionDs = innerDs.leftJoin(sameDimensionDs).on("srcid", "id")
                .select(innerDs.getRowMeta().getFieldNames(), new String[]{"id as sameid"}).finish();
        diffDimensionDs = diffDimensionDs.filter("sameid is null");
        // Changed-dimension rows are reversed in full, and the next statement re-imports the
        // upstream rows. For example, a source moved to another cost center gives -80 on the old
        // row and 100 on the new one.
        DataSet reverseDimensionDs = diffDimensionDs.select(reverseSelectFields);
        DataSet newDimenSionDs = billAndStdDs.join(diffDimensionDs, JoinType.INNER).on("id", "sourceid")
                .select(selectFieldsArr)
                .finish();
        // Projects the delta rows onto the same columns as the other parts, with diffamount
        // becoming totalamount.
        String selectFields = importDto.getAllocDim() + "allocdim,id,org,costaccount,manuorg,period," +
                "costcenter,expenseitem,diffamount as totalamount,currency,type,productgroup," +
                "costobject,material,outsourcetype,isoutsource,costdriver,element,subelement";
        // Zero differences are dropped, and distinct removes duplicates produced by the join on
        // the grouped totals.
        sameDimensionDs = sameDimensionDs.filter("diffamount != 0").select(selectFields).distinct();
        DataSet tempDs = DataSetUtils.union(sameDimensionDs, createSourceDs);
        DataSet finalDiffDs = DataSetUtils.union(tempDs, newDimenSionDs);

        // Reversal rows have no allocdim, so a null column is added to match the import layout.
        DataSet reverseDs = missSourceDs.union(reverseDimensionDs).addNullField("allocdim");
        // 无分配标准的冲回行从本层单据分录补取物料、成本对象、委外标识、委外类型
        boolean hasDirectAllocData = false;
        // mfgallocid is the id of the existing bill, so it is the key for reading that bill's
        // entries. copy() keeps reverseDs readable.
        DataSet emptyCostDriverDs = reverseDs.copy().filter("costdriver is null or costdriver = 0");
        if (!emptyCostDriverDs.isEmpty()) {
            Set<Long> mfgAllocIds = new HashSet<>(16);
            while (emptyCostDriverDs.hasNext()) {
                mfgAllocIds.add(emptyCostDriverDs.next().getLong("mfgallocid"));
            }
            if (!CadEmptyUtils.isEmpty(mfgAllocIds)) {
                QFilter qFilter = new QFilter("id", "in", mfgAllocIds);
                String select = "id,entryentity.material material,entryentity.costobject costobject,entryentity.costobject.isoutsource isoutsource,entryentity.outsourcetype outsourcetype";
                DataSet reverseAllocBills = QueryServiceHelper.queryDataSet("getReverseAllocBills", "cad_mfgfeeallocco", select, qFilter.toArray(), null);
                // The left join runs over the whole reversal set, so rows that do have a cost
                // driver also pick up entry values from their bill.
                reverseDs = reverseDs.leftJoin(reverseAllocBills).on("mfgallocid", "id")
                        .select(emptyCostDriverDs.getRowMeta().getFieldNames(), new String[]{"costobject", "material", "isoutsource", "outsourcetype"})
                        .finish();
                hasDirectAllocData = true;
            }
        }
        // When no lookup ran, the four entry columns are added as nulls so the union below has the
        // same columns.
        if (!hasDirectAllocData) {
            reverseDs = reverseDs.addNullField(new String[]{"costobject", "material", "isoutsource", "outsourcetype"});
        }

        finalDiffDs = DataSetUtils.union(finalDiffDs, reverseDs);
        return finalDiffDs;
    }

    /**
     * 成本子要素与费用项目对应数据源查询
     *
     * @param orgId
     * @param appnum
     * @return
     */
    private DataSet getFeeAndSubElementDs(Long orgId, String appnum) {
        // The mapping is filtered by org and app only, not by period or cost account.
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("appnum", "=", appnum);
        return QueryServiceHelper.queryDataSet(ALGO_KEY_CLASS_NAME + "#getFeeAndSubElementDs", "cad_subelementexpense",
                "element,subelement,expenseitem", filter.toArray(), null);
    }

    /**
     * 获取成本中心内分配单ID
     *
     * @param importDto
     * @param allocStatus 分配状态
     * @return
     */
    public List<Long> getCoEntityBillIds(MfgFeeAllocImportParam importDto, String allocStatus) {
        // Returns an empty list when no bill matches. The manufacturing-org filter applies only
        // when factory mode is on, and getLong(0) reads the single selected id column.
        List<Long> ids = new ArrayList<>();
        QFilter filter = new QFilter("org", "=", importDto.getOrg());
        filter.and("costaccount", "=", importDto.getCostaccount());
        filter.and("period", "=", importDto.getPeriod());
        filter.and("allocstatus", "=", allocStatus);
        if (importDto.isEnableFactory()) {
            filter.and("manuorg", "in", importDto.getManuorg());
        }
        // 按应用过滤
        filter.and("appnum", "=", importDto.getAppnum());
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getCoEntityBillIds", "cad_mfgfeeallocco", "id", new QFilter[]{filter}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                ids.add(row.getLong(0));
            }
        }
        return ids;
    }

    /**
     * 成本中心的标准匹配,指定成本中心的标准和未指定成本中心的标准
     *
     * @param ds
     * @param importDto
     * @return
     */
    private DataSet costcenterMatchStd(DataSet ds, MfgFeeAllocImportParam importDto) {
        // 获取成本中心内分配标准资料
        DataSet stdDs = getMfgAllocInnerStd(importDto.getOrg(), importDto.getAppnum(), importDto.getPeriod());
        // A standard with cost center 0 is the general one for its org and manufacturing org; one
        // with a cost center above 0 applies only to that center. copy() is needed because stdDs
        // is filtered twice.
        DataSet stdNotCostcenterDs = stdDs.copy().filter("costcenter=0");
        DataSet stdCostcenterDs = stdDs.filter("costcenter>0");
        // 收集单据中的成本中心
        Set<Long> costcenterIds = new HashSet<>(16);
        // A copy is iterated so ds itself is still available for the filters and joins below.
        DataSet dsCopyDs = ds.copy();
        while (dsCopyDs.hasNext()) {
            costcenterIds.add(dsCopyDs.next().getLong("costcenter"));
        }

        // Keeps only cost centers that appear both in the bills and in specific standards, e.g.
        // bills with centers 1, 2, 3 and specific standards for 2 and 5 give {2}. Center 2 then
        // joins specific standards, while 1 and 3 join general ones.
        Set<Long> setStdCostcenterIds = new HashSet<>();
        DataSet stdCostcenterCopyDs = stdCostcenterDs.copy();
        while (stdCostcenterCopyDs.hasNext()) {
            Long costcneterId = stdCostcenterCopyDs.next().getLong("costcenter");
            if (costcenterIds.contains(costcneterId)) {
                setStdCostcenterIds.add(costcneterId);
            }
        }
        // Upstream columns plus the chosen dimension fields, so the dimension values survive the
        // join.
        List<String> leftFields = Lists.newArrayList("id", "billno", "org", "costaccount", "manuorg", "period", "costcenter", "expenseitem", "totalamount",
                "currency", "amtprecision", "type", "productgroup", "costobject", "material", "outsourcetype", "isoutsource");
        leftFields.addAll(importDto.getAllocDimSet());

        // The standard's expense item is renamed to expenseitemstd so it does not clash with the
        // bill's expenseitem.
        List<String> rightFields = Lists.newArrayList("expenseitem expenseitemstd", "costdriver",
                "costdriverstatus", "costdriverenable", "isrelatedwork", "unit", "allocdim");
        if (!setStdCostcenterIds.isEmpty()) {
            String ids = getIdWithSplitStr(setStdCostcenterIds);
            // The ids are Longs, so the filter text holds only digits and commas.
            DataSet hasStdDs = ds.copy().filter(String.format("costcenter in(%s)", ids));
            DataSet notStdDs = ds.filter(String.format("costcenter not in(%s)", ids));

            hasStdDs = hasStdDs.leftJoin(stdCostcenterDs).on("org", "org").on("manuorg", "manuorg").on("costcenter",
                            "costcenter").on("expenseitem", "expenseitem")
                    .select(leftFields.toArray(new String[0]), rightFields.toArray(new String[0]))
                    .finish();
            // When every row has a specific standard, the union with an empty set is skipped.
            if (notStdDs.isEmpty()) {
                return hasStdDs;
            }
            notStdDs = notStdDs.leftJoin(stdNotCostcenterDs).on("org", "org").on("manuorg", "manuorg").on("expenseitem", "expenseitem")
                    .select(leftFields.toArray(new String[0]), rightFields.toArray(new String[0]))
                    .finish();
            return hasStdDs.union(notStdDs);
        } else {
            return ds.leftJoin(stdNotCostcenterDs).on("org", "org").on("manuorg", "manuorg").on("expenseitem", "expenseitem")
                    .select(leftFields.toArray(new String[0]), rightFields.toArray(new String[0]))
                    .finish();
        }
    }

    /**
     * Joins ids with commas and drops the final comma, e.g. {3, 7} gives "3,7". The collection
     * must not be empty, since substring(0, -1) would throw.
     */
    private String getIdWithSplitStr(Collection<Long> ids) {
        StringBuilder sb = new StringBuilder();
        for (Long id : ids) {
            sb.append(id).append(",");
        }
        return sb.toString().substring(0, sb.length() - 1);
    }

    private DataSet mergeDs(DataSet ds1, DataSet ds2) {
        DataSet ds = null;
        if (ds1 != null && ds2 != null) {
            ds = ds1.select(ds2.getRowMeta().getFieldNames()).union(ds2);
        } else if (ds1 != null) {
            ds = ds1;
        } else {
            ds = ds2;
        }
        return ds;
    }

    /**
     * Reads the rows to their end and collects distinct expense items, then names them through
     * getFeeMap. It adds one errorInfo entry per item and returns one message listing every name
     * as 【name】 joined by commas. The input must have at least one row.
     */
    private String getFeeTip(DataSet costdriverNullDs, Set<String> errorInfo) {
        String tips = ResManager.loadKDString("导入失败，%s没有在成本子要素与费用项目关系表维护对应的成本子要素。",
                "MfgFeeInnerCostcenterAllocService_10", "macc-cad-business",
                new Object[0]);
        StringBuilder sb = new StringBuilder();
        Set<Long> expenseitemSet = new HashSet<>(16);
        while (costdriverNullDs.hasNext()) {
            Row row = costdriverNullDs.next();
            expenseitemSet.add(row.getLong("expenseitem"));
        }
        Map<Long, String> experMap = getFeeMap(expenseitemSet);
        for (Long expenseitem : expenseitemSet) {
            errorInfo.add(String.format(tips, experMap.get(expenseitem)));
            sb.append("【").append(experMap.get(expenseitem)).append("】").append(",");
        }
        return String.format(tips, sb.toString().substring(0, sb.length() - 1));
    }

    /**
     * 获取制造费用归集单数据
     *
     * @param importDto
     * @return
     */
    private DataSet getMfgCollocBills(MfgFeeAllocImportParam importDto) {
        // getImportParamFilter is told which field holds the cost center, and only
        // basic-production fee collection bills are read.
        String algoKey = ALGO_KEY_CLASS_NAME + ".getMfgCollocBills()";
        QFilter filter = getImportParamFilter(importDto, "costcenter");
        //类型为基本生产
        filter.and("allocmold", "=", MfgFeeAllocTypeEnum.BASIXPROD.getValue());
        // The constant 'feebill' type matches the value that getCoMfgFeeAllocBills maps from
        // srctype 'A', so upstream rows and reversal rows carry the same type.
        DataSet mfgfeebillList = QueryServiceHelper.queryDataSet(algoKey, "cad_mfgfeebill", importDto.getAllocDim() +
                        "id,billno,org,costaccount,manuorg,period,costcenter,expenseitem," +
                        "productgroup,totalamount,currency,currency.amtprecision amtprecision," +
                        "'feebill' type,costobject,costobject.material material,outsourcetype,costobject.isoutsource isoutsource",
                filter.toArray(), null);
        return mfgfeebillList;
    }

    /**
     * 获取本层成本中心内分配单的来源费用明细,benefcostcenter作为成本中心
     *
     * @param importDto
     * @return
     */
    private DataSet getCoMfgFeeAllocBills(MfgFeeAllocImportParam importDto) {
        // Reads existing bills at source-expense-entry level, one row per source entry, with
        // benefcostcenter renamed to costcenter so compareDiff can join it to upstream rows.
        String algoKey = ALGO_KEY_CLASS_NAME + ".getMfgFeeAllocBills()";
        QFilter filter = getImportParamFilter(importDto, "benefcostcenter");
        // srctype A to D maps to feebill, nonprod, aux and basic; any other value becomes 'noaux'.
        DataSet mfgFeeAllocBills = QueryServiceHelper.queryDataSet(algoKey, "cad_mfgfeeallocco",
                importDto.getAllocDim() + "id,org,costaccount,manuorg,period,benefcostcenter as costcenter,element,subelement," +
                        "srcexpentry.expenseitem as expenseitem,srcexpentry.colamt as cototalamount," +
                        "case when srcexpentry.srctype = 'A' then 'feebill' when srcexpentry.srctype = 'B' then 'nonprod' when srcexpentry.srctype = 'C' then 'aux' when srcexpentry.srctype = 'D' then 'basic' else 'noaux' end as srctype," +
                        "srcexpentry.expbillid as sourceid," +
                        "currency,costdriver,productgroup", filter.toArray(), null);
        return mfgFeeAllocBills;
    }

    /**
     * 获取制造费用归集单、非生产分配单、辅助生产分配单数据
     *
     * @param importDto
     * @return
     */
    private DataSet getDsFromUp(MfgFeeAllocImportParam importDto) {
        // Fee collection rows and basic-production non-production allocation rows are combined
        // first; the non-production rows get empty outsourcing columns to match.
        DataSet ds = getMfgCollocBills(importDto);
        DataSet nonDs = getNonProdBills(importDto, MfgFeeAllocTypeEnum.BASIXPROD);
        //非生产分配单增加字段“委外类型”和“委外”
        nonDs = nonDs.addFields(new String[]{"''", "null"}, new String[]{"outsourcetype", "isoutsource"});
        ds = unionDs(ds, nonDs);

        // Auxiliary rows get the same two outsourcing columns before being combined.
        DataSet auxComDs = getAuxComProdBill(importDto);
        auxComDs = auxComDs.addFields(new String[]{"''", "null"}, new String[]{"outsourcetype", "isoutsource"});
        ds = DataSetUtils.unionIfRowDiff(ds, auxComDs);

        ds = replaceManuOrgFromDs(ds, importDto, "costcenter");
        //与基本生产分配标准匹配，保留未匹配到标准或按成本核算对象的单据
        DataSet basicBillAndStdDs = null;
        if (ds != null) {
            // Grouping leaves one standard row per org, manufacturing org, cost center and
            // condition, so the joins below do not multiply bill rows.
            DataSet stdDs = getMfgAllocStd(importDto.getOrg(), MfgFeeAllocTypeEnum.BASIXPROD.getValue(),
                    importDto.getAppnum(), importDto.getPeriod());
            stdDs = stdDs.groupBy(new String[]{"org", "manuorg", "costcenter", "execondition"}).finish();
            //参与分配工时
            DataSet hasProductDs = getHasInputCostenterDs(importDto.getOrg(), importDto.getPeriod(), importDto.getAppnum());
            // 汇报完工成本中心
            DataSet hasWipCompleteDs = getHasWipCompleteCenter(importDto.getOrg(), importDto.getPeriod(), importDto.getAppnum());
            //标准与参与工时关联
            stdDs = stdDs.leftJoin(hasProductDs).on("costcenter", "costcenter")
                    .select(stdDs.getRowMeta().getFieldNames(), new String[]{"id as countId"})
                    .finish();
            //标准与完工成本中心关联
            stdDs = stdDs.leftJoin(hasWipCompleteDs).on("costcenter", "costcenter")
                    .select(stdDs.getRowMeta().getFieldNames(), new String[]{"completeqty"})
                    .finish();
            // Standards without a condition always apply; a 'NO_WORK' standard applies only when
            // the center has no participating hours, and a 'NO_COM' standard only when it has no
            // completion quantity.
            DataSet noExeConditionDs = stdDs.filter("execondition == '' or execondition is null");
            //分配条件为无生产工时或者无完工产量且条件成立
            DataSet hasExeConditionDs = stdDs.filter("(execondition =='NO_WORK' and countId is null) or (execondition =='NO_COM' and completeqty is null)");
            stdDs = noExeConditionDs.union(hasExeConditionDs);

            List<String> selectFields = Lists.newArrayList("id", "billno", "org", "costaccount", "manuorg", "period", "costcenter",
                    "expenseitem", "totalamount", "currency", "amtprecision", "type", "productgroup", "costobject",
                    "material", "outsourcetype", "isoutsource");
            selectFields.addAll(importDto.getAllocDimSet());
            // A row survives when no applicable basic-production standard covers its cost center
            // or when it carries a cost object, so covered rows with costobject 0 are left to
            // basic-production allocation.
            basicBillAndStdDs = ds.leftJoin(stdDs).on("org", "org").on("manuorg", "manuorg").on("costcenter", "costcenter").select(selectFields.toArray(new String[0]),
                            new String[]{"costcenter costcenterstd"})
                    .finish()
                    .filter("costcenterstd is null or costobject > 0")
                    .select(selectFields.toArray(new String[0]));
            return basicBillAndStdDs;
        } else {
            return ds;
        }
    }

    /**
     * 获取基本生产分配单的单据
     *
     * @param importDto
     * @return
     */
    private DataSet getDsFromBasic(MfgFeeAllocImportParam importDto) {
        // Combines entry rows from source type A with sub-entry rows from source type B, then
        // applies the same manufacturing-org replacement as the upstream set.
        DataSet ds = null;
        ds = getBasicCommonProdBill(importDto);
        DataSet auxDs = getBasicAuxProdBill(importDto);
        ds = DataSetUtils.unionIfRowDiff(ds, auxDs);
        return replaceManuOrgFromDs(ds, importDto, "costcenter");
    }

    /**
     * 成本中心内分配
     *
     * @param ids
     * @param appnum 应用编码
     * @param progressId
     * @return
     */
    
    public MfgAllocResult doAlloc(List<Long> ids, String appnum, String progressId) {
        // When parameter disableAllocCalcReport (default "1") is "1", calculation reports with the
        // given ids are deleted before allocating.
        if (!CadEmptyUtils.isEmpty(ids)) {
            String disableAllocCalcReport = CadBgParamUtils.getCadBgParamForString("disableAllocCalcReport", "1");
            if ("1".equals(disableAllocCalcReport)) {
                QFilter idQFilter = new QFilter("id", "in", ids);
                DeleteServiceHelper.delete("cad_alloccalcreport", idQFilter.toArray());
            }
        }
        refreshProgress(ResManager.loadKDString("成本中心内分配开始。",
                "MfgFeeInnerCostcenterAllocService_28", "macc-cad-business",
                new Object[0]), 1, 3, false, progressId);
        MfgAllocResult allocResult = new MfgAllocResult();
        // Set from the first bill that passes common validation, or from the first bill read if
        // none passes; it keys the mutex released in finally and stays 0 when nothing is read.
        long costAccountId = 0L;
        try {
            DynamicObjectCollection cols = getInnerCostcenterBill(ids);
            List<String> errorMsgs = new ArrayList<>();
            // validateCommon returns the bills that pass and appends a message for each failure to
            // errorMsgs.
            List<DynamicObject> dynCols = validateCommon(cols, errorMsgs, "cad_mfgfeeallocco", appnum);
            if (dynCols.size() > 0) {
                List<Long> allocIds = new ArrayList<>(dynCols.size());
                for (DynamicObject dynObj : dynCols) {
                    if (costAccountId == 0) {
                        costAccountId = dynObj.getLong("costaccount");
                    }
                    // Confirmed bills and direct-allocation bills are skipped with a
                    // "billno:reason" message; only the rest are allocated.
                    if (ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue().equals(dynObj.getString("allocstatus"))) {
                        String tips = ResManager.loadKDString("单据已确认，不能再进行分配。",
                                "MfgFeeInnerCostcenterAllocService_31", "macc-cad-business",
                                new Object[0]);
                        errorMsgs.add(String.format("%s:%s", dynObj.getString("billno"), tips));
                        continue;
                    }
                    if ("true".equals(dynObj.getString("directalloc"))) {
                        String tips = ResManager.loadKDString("为“直接分配”类型单据，不能进行分配。",
                                "MfgFeeInnerCostcenterAllocService_32", "macc-cad-business",
                                new Object[0]);
                        errorMsgs.add(String.format("%s:%s", dynObj.getString("billno"), tips));
                        continue;
                    }
                    allocIds.add(dynObj.getLong("id"));
                }
                //通过校验的单据执行分配
                if (allocIds.size() > 0) {
                    try {
                        refreshProgress(ResManager.loadKDString("获取分配标准分配中，请稍候。",
                                "MfgFeeInnerCostcenterAllocService_29", "macc-cad-business",
                                new Object[0]), 2, 3, false, progressId);
                        // The status comes from InnerAlloc; any message collected below still
                        // overrides it with failure.
                        allocResult.setAllocStatus(new InnerAlloc().doInnerAlloc(allocIds, appnum));
                    } catch (Exception ex) {
                        logger.error("调用成本中心间内分配失败：" + ex.getMessage(), ex);
                        String tips = ResManager.loadKDString("分配出现错误：",
                                "MfgFeeInnerCostcenterAllocService_14", "macc-cad-business",
                                new Object[0]);
                        errorMsgs.add(tips + ex.getMessage());
                    }
                }
            } else if (!CadEmptyUtils.isEmpty(cols)) {
                allocResult.setAllocStatus(AllocResultEnum.Failure.getResult());
                costAccountId = cols.get(0).getLong("costaccount");
            }
            // A single message makes the whole result a failure, even if some bills were
            // allocated.
            if (!CadEmptyUtils.isEmpty(errorMsgs)) {
                allocResult.setAllocStatus(AllocResultEnum.Failure.getResult());
            }
            allocResult.setVerifyMsgs(errorMsgs);
        } catch (Exception e) {
            logger.error("调用成本中心间内分配失败：", e);
            String tips = ResManager.loadKDString("分配出现错误：",
                    "MfgFeeInnerCostcenterAllocService_14", "macc-cad-business",
                    new Object[0]);
            allocResult.setAllocStatus(AllocResultEnum.Failure.getResult());
            allocResult.setVerifyMsgs(Lists.newArrayList(tips + e.getMessage()));
        } finally {
            // 释放互斥锁
            SimpleMutexHelper.releaseXMutex("coImport", costAccountId + "coImport");
            refreshProgress(ResManager.loadKDString("成本中心内分配完成。",
                    "MfgFeeInnerCostcenterAllocService_30", "macc-cad-business",
                    new Object[0]), -1, 0, false, progressId);
        }
        return allocResult;
    }

    /**
     * 删除本层成本中心内分配单及对应的分配计算报告
     *
     * @param importDto
     */
    
    public void deleteInnerCostcenterBills(MfgFeeAllocImportParam importDto) {
        logger.info("成本中心内分配-删除单据：{}", importDto);
        Set<Long> innerIds = new HashSet<>(16);
        // Uses the same branch as the import: in merge mode outside "eca" all matching bills are
        // removed, otherwise only unconfirmed ones.
        if (!"eca".equals(importDto.getAppnum()) && importDto.isMergeBill()) {
            innerIds.addAll(getEntityBillIds(importDto, "cad_mfgfeeallocco"));
        } else {
            innerIds.addAll(getCoUnConfirmEntityBillIds(importDto));
        }
        logger.info("成本中心内分配-删除本层单据数：{}", innerIds.size());
        if (innerIds.size() > 0) {
            // Bills and reports are expired first and then deleted asynchronously, both with the
            // same id set.
            expireMfgFeeBill(innerIds, "cad_mfgfeeallocco");
            expireCalcReport(innerIds, "cad_alloccalcreport");
            asyncDeleteData(innerIds, "cad_mfgfeeallocco");
            asyncDeleteData(innerIds, "cad_alloccalcreport");
        }
    }

    /**
     * 根据ids查询成本中心内分配单
     *
     * @param ids
     * @return
     */

    public DynamicObjectCollection getInnerCostcenterBill(List<Long> ids) {
        // Selects only the fields doAlloc checks: cost account, allocation status, bill number and
        // direct-allocation flag.
        QFilter filter = new QFilter("id", "in", ids);
        String absorbSelectFields = "id,billno,org,costaccount,manuorg,period,allocstatus,directalloc";
        DynamicObjectCollection sourceBills
                = QueryServiceHelper.query("cad_mfgfeeallocco", absorbSelectFields, filter.toArray());
        return sourceBills;
    }

    /**
     * 获取辅助生产分配单数据
     *
     * @param importDto
     * @return
     */
    public DataSet getAuxComProdBill(MfgFeeAllocImportParam importDto) {
        // Reads confirmed auxiliary allocation bills at sub-entry level, limited to cost centers
        // with orgduty 4 and, in factory mode, to the chosen cost centers.
        String algoKey = ALGO_KEY_CLASS_NAME + ".getAuxComProdBill()";
        QFilter filter = new QFilter("org", "=", importDto.getOrg());
        filter.and("costaccount", "=", importDto.getCostaccount());
        filter.and("period", "=", importDto.getPeriod());
        if (importDto.isEnableFactory()) {
            filter.and("comentity.comsubentity.subcostcenter", "in", importDto.getCostCenterIds());
        }
        filter.and("allocstatus", "=", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
        filter.and("comentity.comsubentity.subcostcenter.orgduty", "=", 4L);

        // Mutual and algebra methods take suboutamt, all others subamt. Cost object, material and
        // product group are fixed at 0, and no dimension columns are selected.
        String selectFields = "id,billno,org,costaccount,manuorg,period,"
                + "comentity.comsubentity.subcostcenter costcenter,"
                + "comentity.comsubentity.subexpenseitem expenseitem,"
                + "case when allocmethod ='mutual' or allocmethod='algebra' then comentity.comsubentity.suboutamt else comentity.comsubentity.subamt end totalamount,"
                + "currency,currency.amtprecision amtprecision,'aux' type,0 costobject,0 material,0 productgroup";
        return QueryServiceHelper.queryDataSet(algoKey, "cad_auxprodalloc", selectFields, filter.toArray(), null);

    }

    /**
     * 获取基本生产分配单中来源单据类型为A的分录数据，带出分配维度字段
     */

    public DataSet getBasicCommonProdBill(MfgFeeAllocImportParam importDto) {
        // Reads confirmed basic-production bills with source type A at entry level, using
        // entrycostcenter as the cost center.
        String algoKey = ALGO_KEY_CLASS_NAME + ".getAuxComProdBill()";
        QFilter filter = new QFilter("org", "=", importDto.getOrg());
        filter.and("costaccount", "=", importDto.getCostaccount());
        filter.and("period", "=", importDto.getPeriod());
        //基本生产分录上的成本中心字段为entrycostcenter
        if (importDto.isEnableFactory()) {
            filter.and("entryentity.entrycostcenter", "in", importDto.getCostCenterIds());
        }
        filter.and("allocstatus", "=", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
        filter.and("srcbilltype", "=", "A");
        filter.and("entryentity.entrycostcenter.orgduty", "=", 4L);

        // Unlike the auxiliary query, this one prefixes the dimension fields so dimension values
        // pass into the import.
        String selectFields = importDto.getAllocDim() + "id,billno,org,costaccount,manuorg,period,"
                + "entryentity.entrycostcenter costcenter,"
                + "entryentity.entryexpenseitem expenseitem,"
                + "entryentity.entryamount totalamount,currency,currency.amtprecision amtprecision,'basic' type,0 costobject,0 material,productgroup";
        return QueryServiceHelper.queryDataSet(algoKey, "cad_basicalloc", selectFields, filter.toArray(), null);
    }

    /**
     * 获取基本生产分配单中来源单据类型为B的子分录数据
     */

    public DataSet getBasicAuxProdBill(MfgFeeAllocImportParam importDto) {
        // Reads confirmed basic-production bills with source type B at sub-entry level, taking the
        // expense item from subcomexpenseitem and tagging rows 'basic_aux'.
        String algoKey = ALGO_KEY_CLASS_NAME + ".getAuxComProdBill()";
        QFilter filter = new QFilter("org", "=", importDto.getOrg());
        filter.and("costaccount", "=", importDto.getCostaccount());
        filter.and("period", "=", importDto.getPeriod());
        if (importDto.isEnableFactory()) {
            filter.and("comentity.comsubentity.subcostcenter", "in", importDto.getCostCenterIds());
        }
        filter.and("allocstatus", "=", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
        filter.and("srcbilltype", "=", "B");
        filter.and("comentity.comsubentity.subcostcenter.orgduty", "=", 4L);

        String selectFields = "id,billno,org,costaccount,manuorg,period,"
                + "comentity.comsubentity.subcostcenter costcenter,"
                + "comentity.comsubentity.subcomexpenseitem expenseitem,"
                + "comentity.comsubentity.subamt totalamount,currency,currency.amtprecision amtprecision,'basic_aux' type,0 costobject,0 material,productgroup";
        return QueryServiceHelper.queryDataSet(algoKey, "cad_basicalloc", selectFields, filter.toArray(), null);
    }

}
