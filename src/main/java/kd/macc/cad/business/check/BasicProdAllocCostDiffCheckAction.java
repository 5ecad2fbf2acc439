/*
 * Checks that, for each cost center and expense item, the amount imported into basic production
 * allocation bills matches the total of the source bills: manufacturing expense collection,
 * non-production allocation and auxiliary production allocation. doCheck builds one grouped data
 * set per source, sums and filters the sources against the basic allocation standard, then merges
 * them with the basic allocation amounts. Each center/expense pair whose two totals differ becomes
 * a detail result. In the "sca" application the helper queries also fill per-key bill-number maps,
 * so each message can list the bills involved.
 */
package kd.macc.cad.business.check;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.business.feealloc.MfgFeeBasicAllocService;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.check.CalcCheckHelper;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.DataSetUtils;

public class BasicProdAllocCostDiffCheckAction extends AbstractSingleCalcCheckAction {

    @Override
    protected void doCheck() {


        CalcCheckContext context = this.getContext();
        // The four maps are keyed "centerId@expNumber", for example "1001@E01", and are filled
        // only when isSca() is true; otherwise null is passed and no bill numbers are collected.
        Map<String, List<String>> mfgBillNosMap = Maps.newHashMapWithExpectedSize(10);
        Map<String, List<String>> nonBillNosMap = Maps.newHashMapWithExpectedSize(10);
        Map<String, List<String>> basicBillNosMap = Maps.newHashMapWithExpectedSize(10);
        Map<String, List<String>> auxBillNosMap = Maps.newHashMapWithExpectedSize(10);
        DataSet mfgDataSet = CalcCheckHelper.getMfgDataSet("C", context, isSca() ? mfgBillNosMap : null, true);
        DataSet nonProdDataSet = CalcCheckHelper.getNonProdDataSet(context, 4L, isSca() ? nonBillNosMap : null);
        DataSet auxProdDataSet = getAuxProdDataSet(context, isSca() ? auxBillNosMap : null);
        // The same basicBillNosMap is passed to both basic queries, so its lists gather bill
        // numbers from both source-type groups.
        DataSet nonMfgDataSet = getBasicProdDataSet(context, "nonMfg", isSca() ? basicBillNosMap : null);
        DataSet basicAuxDataSet = getBasicProdDataSet(context, "aux", isSca() ? basicBillNosMap : null);

        DataSet basicStdDs = getBasicAllocStd(context);


        // Each source set carries its total in "amount"; the union and group-by add up all three
        // sources per center/expense pair.
        DataSet billDataSet = nonProdDataSet.union(mfgDataSet)
                .union(auxProdDataSet)
                .groupBy(new String[]{"centerId", "centerNumber", "centerName", "expenseitem", "expNumber", "expName"})
                .sum("amount")
                .finish();

        // keep only center/expense item pairs that have a basic allocation standard
        billDataSet = billDataSet.join(basicStdDs)
                .on("centerId", "costcenter")
                .on("expenseitem", "expenseitem")
                .select(billDataSet.getRowMeta()
                        .getFieldNames(), new String[]{})
                .finish();

        // Unlike the source side, basic allocation rows are not joined against the allocation
        // standard, so a basic bill for a pair with no standard still takes part in the
        // comparison.
        DataSet basicDataSet = nonMfgDataSet.union(basicAuxDataSet);
        // Each side gets the other side's column as a zero so both sets share the same fields for
        // the union; after the sum, "amount" holds only the source total and "billamount" only the
        // basic bill total.
        billDataSet = billDataSet.addField("0.0", "billamount");
        basicDataSet = basicDataSet.addField("0.0", "amount");
        DataSet resultDs = DataSetUtils.unionIfRowDiff(billDataSet, basicDataSet);
        // Worked example: source rows 100 and 50 give amount 150, a basic bill of 140 gives
        // billamount 140, and the filter below keeps the pair because 150 != 140.
        resultDs = resultDs.groupBy(new String[]{"centerId", "centerNumber", "centerName", "expenseitem", "expNumber", "expName"})
                .sum("amount").sum("billamount").finish();

        resultDs = resultDs.filter("amount != billamount");

        String checkDesc = ResManager.loadKDString("请检查基本生产分配单数据是否正确。", "BasicProdAllocCostDiffCheckAction_0", "macc-cad-business");
        String detailDesc = ResManager.loadKDString("基本生产分配单下，“%1$s/%2$s”下“%3$s/%4$s”费用导入与源单金额不一致。", "BasicProdAllocCostDiffCheckAction_2", "macc-cad-business");
        // The sca message names only the expense item; the center is identified through the bill
        // numbers appended per row.
        if (this.isSca()) {
            detailDesc = ResManager.loadKDString("基本生产分配单下，费用项目“%1$s/%2$s”导入金额与源单金额不一致。", "BasicProdAllocCostDiffCheckAction_3", "macc-cad-business");
        }

        if (!resultDs.isEmpty()) {
            Iterator<Row> iterator = resultDs.iterator();

            CalcCheckDetailResultInfo info;
            while (iterator.hasNext()) {
                Row next = iterator.next();
                info = new CalcCheckDetailResultInfo();
                info.setCostCenter(next.getLong("centerId"));

                if (isSca()) {
                    String mapKey = String.format("%s@%s", next.getLong("centerId"), next.getString("expNumber"));
                    StringBuilder desc = new StringBuilder(String.format(detailDesc, next.getString("expNumber"), next.getString("expName")));
                    // Bill-number lists are appended in a fixed order: basic allocation,
                    // manufacturing collection, non-production, then auxiliary production; empty
                    // lists add nothing.
                    desc.append(getAllocBillNoInfo(getCollStr(basicBillNosMap.get(mapKey)), "4"));
                    desc.append(getAllocBillNoInfo(getCollStr(mfgBillNosMap.get(mapKey)), "1"));
                    desc.append(getAllocBillNoInfo(getCollStr(nonBillNosMap.get(mapKey)), "2"));
                    desc.append(getAllocBillNoInfo(getCollStr(auxBillNosMap.get(mapKey)), "3"));
                    info.setCheckDetailResultNotCut(desc.toString());
                } else {
                    info.setCheckDetailResultNotCut(String.format(detailDesc, next.getString("centerNumber"), next.getString("centerName"), next.getString("expNumber"), next.getString("expName")));
                }
                this.getSingleCheckContext().getCheckDetailResult().add(info);
            }
        }

        // With no mismatching rows, the check keeps its default pass state and sets no summary
        // message.
        if (this.getSingleCheckContext().getCheckDetailResult().isEmpty()) {
            return;
        }
        this.getSingleCheckContext().setPass(false);
        this.getSingleCheckContext().setCheckResult(checkDesc);

    }

    /**
     * Gets the distinct cost center / expense item pairs that have a basic allocation standard for
     * the context's org, cost account, period and app; factory mode is enabled exactly when
     * manufacturing orgs are given.
     */
    private DataSet getBasicAllocStd(CalcCheckContext context) {
        MfgFeeAllocImportParam importParam = new MfgFeeAllocImportParam();
        importParam.setOrg(context.getOrgId());
        importParam.setCostaccount(context.getCostAccountId());
        importParam.setEnableFactory(!context.getManuOrgIds().isEmpty());
        importParam.setAppnum(context.getAppNum());
        importParam.setPeriod(context.getPeriodId());
        importParam.setManuorg(new ArrayList<>(context.getManuOrgIds()));
        MfgFeeBasicAllocService allocService = new MfgFeeBasicAllocService();
        return allocService.getBasicAllocStd(importParam).select(new String[]{"costcenter", "expenseitem"}).distinct();
    }

    /**
     * Formats one labelled bill-number segment ending in ";". An empty or null list yields "", and
     * codes "1"–"4" pick the source label; any other code falls through to the
     * cost-center-internal label.
     */
    private String getAllocBillNoInfo(String billnos, String type) {
        if (StringUtils.isEmpty(billnos)) {
            return "";
        } else if ("1".equals(type)) {
            return String.format(ResManager.loadKDString("制造费用归集单单号：[%s];", "BasicProdAllocCostDiffCheckAction_4", "macc-cad-business"), billnos);
        } else if ("2".equals(type)) {
            return String.format(ResManager.loadKDString("非生产分配单单号：[%s];", "BasicProdAllocCostDiffCheckAction_5", "macc-cad-business"), billnos);
        } else if ("3".equals(type)) {
            return String.format(ResManager.loadKDString("辅助生产分配单单号：[%s];", "BasicProdAllocCostDiffCheckAction_6", "macc-cad-business"), billnos);
        } else if ("4".equals(type)) {
            return String.format(ResManager.loadKDString("基本生产分配单单号：[%s];", "BasicProdAllocCostDiffCheckAction_7", "macc-cad-business"), billnos);
        } else {
            return String.format(ResManager.loadKDString("成本中心内分配单单号：[%s];", "BasicProdAllocCostDiffCheckAction_8", "macc-cad-business"), billnos);
        }
    }

    /**
     * Reads basic allocation bills and returns their "billamount" grouped by center and expense
     * item. "aux" selects source type D and takes expense items and amounts from the comentity
     * rows; any other value selects types B and C and uses the header expense item and amount.
     */
    private DataSet getBasicProdDataSet(CalcCheckContext context, String type, Map<String, List<String>> basicBillNosMap) {
        QFilter filter = new QFilter("org", "=", context.getOrgId());
        filter.and("costaccount", "=", context.getCostAccountId());
        filter.and("period", "=", context.getPeriodId());
        filter.and("appnum", "=", context.getAppNum());
        // When manufacturing orgs are given, only the cost centers belonging to them are read;
        // otherwise every center of the org is included.
        if (!context.getManuOrgIds().isEmpty()) {
            Set<Long> centerIds = OrgHelper.getCenterIdsByManuOrgIds(context.getOrgId(), new ArrayList<>(context.getManuOrgIds()), context.getAppNum());
            filter.and("costcenter", "in", centerIds);
        }
        Set<String> types = new HashSet<>(5);
        DataSet dataSet;


        if (type.equals("aux")) {
            types.add("D");
            filter.and("sourcetype", "in", types);
            dataSet = QueryServiceHelper.queryDataSet("BasicProdAllocCostDiffCheckAction_getBasicProdDataSet", "cad_basicalloc",
                    "billno,costcenter.id as centerId,costcenter.number as centerNumber,costcenter.name as centerName," +
                            "comentity.comexpenseitem expenseitem,"
                            + "comentity.comexpenseitem.number as expNumber,comentity.comexpenseitem.name as expName," +
                            "comentity.allocamount as billamount",
                    new QFilter[]{filter}, null);
            if (basicBillNosMap != null) {
                // The rows are walked on a copy so the original data set stays available for the
                // grouping returned below.
                DataSet copyDs = dataSet.copy();
                for (Row row : copyDs) {
                    basicBillNosMap.computeIfAbsent(String.format("%s@%s", row.getLong("centerId"), row.getString("expNumber")), t -> new ArrayList<>()).add(row.getString("billno"));
                }
            }
            return dataSet.groupBy(new String[]{"centerId", "centerNumber", "centerName", "expenseitem", "expNumber", "expName"})
                    .sum("billamount")
                    .finish();
        } else {
            types.add("B");
            types.add("C");
            filter.and("sourcetype", "in", types);
            dataSet = QueryServiceHelper.queryDataSet("BasicProdAllocCostDiffCheckAction_getBasicProdDataSet", "cad_basicalloc",
                    "billno,costcenter.id as centerId,costcenter.number as centerNumber,costcenter.name as centerName,expenseitem," +
                            "expenseitem.number as expNumber,expenseitem.name as expName,amount as billamount",
                    new QFilter[]{filter}, null);
            if (basicBillNosMap != null) {
                DataSet copyDs = dataSet.copy();
                for (Row row : copyDs) {
                    basicBillNosMap.computeIfAbsent(String.format("%s@%s", row.getLong("centerId"), row.getString("expNumber")), t -> new ArrayList<>()).add(row.getString("billno"));
                }
            }
            return dataSet.groupBy(new String[]{"centerId", "centerNumber", "centerName", "expenseitem", "expNumber", "expName"})
                    .sum("billamount")
                    .finish();
        }
    }

    /**
     * Reads auxiliary production allocation bills whose allocstatus is "2", taking their sub-entry
     * lines for sub cost centers whose duty number is "4", and returns the summed "amount" per
     * center and expense item.
     */
    private DataSet getAuxProdDataSet(CalcCheckContext context, Map<String, List<String>> auxBillNosMap) {
        QFilter filter = new QFilter("org", "=", context.getOrgId());
        filter.and("costaccount", "=", context.getCostAccountId());
        filter.and("period", "=", context.getPeriodId());
        filter.and("appnum", "=", context.getAppNum());
        filter.and("allocstatus", "=", "2");
        filter.and("comentity.comsubentity.subcostcenter.orgduty.number", "=", "4");
        if (!context.getManuOrgIds().isEmpty()) {
            Set<Long> centerIds = OrgHelper.getCenterIdsByManuOrgIds(context.getOrgId(), new ArrayList<>(context.getManuOrgIds()), context.getAppNum());
            // With manufacturing orgs set, the restriction applies to the sub-entry's cost center,
            // which is the center the amount is reported under.
            filter.and("comentity.comsubentity.subcostcenter", "in", centerIds);
        }
        // For the mutual and algebra allocation methods the sub-entry's suboutamt is used as the
        // amount; every other method uses subamt.
        DataSet dataSet = QueryServiceHelper.queryDataSet("BasicProdAllocCostDiffCheckAction_getAuxProdDataSet", "cad_auxprodalloc", "billno,comentity.comsubentity.subcostcenter.id as centerId,comentity.comsubentity.subcostcenter.number as centerNumber,comentity.comsubentity.subcostcenter.name as centerName," +
                        "comentity.comsubentity.subexpenseitem expenseitem,"
                        + "comentity.comsubentity.subexpenseitem.number as expNumber,comentity.comsubentity.subexpenseitem.name as expName," +
                        "case when allocmethod ='mutual' or allocmethod='algebra' then comentity.comsubentity.suboutamt else comentity.comsubentity.subamt end amount",
                new QFilter[]{filter}, null);
        // Each source line adds its bill number, so a bill with several lines under one key
        // appears more than once in the list.
        if (auxBillNosMap != null) {
            DataSet copyDs = dataSet.copy();
            for (Row row : copyDs) {
                auxBillNosMap.computeIfAbsent(String.format("%s@%s", row.getLong("centerId"), row.getString("expNumber")), t -> new ArrayList<>()).add(row.getString("billno"));
            }
        }
        dataSet = dataSet.groupBy(new String[]{"centerId", "centerNumber", "centerName", "expenseitem", "expNumber", "expName"})
                .sum("amount")
                .finish();
        return dataSet;
    }

    /**
     * Compares the context's app number with "sca"; a null app number simply gives false.
     */
    private boolean isSca() {
        return "sca".equals(this.getContext().getAppNum());
    }

    /**
     * Joins bill numbers with commas in iteration order, keeping duplicates: ["B1","B2"] gives
     * "B1,B2". A null or empty collection gives "", which makes getAllocBillNoInfo omit the
     * segment.
     */
    private String getCollStr(Collection<String> billNos) {
        if (billNos == null || billNos.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();

        int seq = 0;
        for (String billno : billNos) {
            if (seq > 0) {
                sb.append(",");
            }
            sb.append(billno);
            seq++;

        }
        return sb.toString();
    }
}
