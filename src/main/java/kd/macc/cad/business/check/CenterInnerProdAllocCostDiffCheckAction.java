/*
 * Checks, for one org, cost account, period and app, that the source amounts imported into
 * cost-center internal allocation bills match the amounts on their source bills: manufacturing
 * expense bills and non-production, auxiliary and basic production allocation bills. doCheck reads
 * each source as a dataset summed per cost center and expense item. It narrows the expense,
 * non-production and auxiliary rows against the centers that have basic allocation standards, then
 * unions everything with the internal allocation totals and keeps the keys whose two sums differ.
 * Each differing key becomes a detail row and the check is marked failed. In the "sca" app the
 * query helpers also fill per-source maps of bill numbers keyed "centerId@expId", and doCheck
 * appends these to each detail message.
 */
package kd.macc.cad.business.check;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.business.feealloc.MfgFeeBasicAllocService;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetUtils;

/**
 * Declares no fields; each run works only with the locals of doCheck and the inherited contexts.
 */
public class CenterInnerProdAllocCostDiffCheckAction extends AbstractSingleCalcCheckAction {

    /**
     * Compares two sums per cost center and expense item: "amount" from the source bills and
     * "inneramount" from the internal allocation bills. Each side carries the other side's column
     * as zero, so one groupBy over the union yields both sums. Example: source rows of 300 and 200
     * for center 100, expense 7 give amount 500; internal rows give inneramount 450, and since 500
     * != 450 the key is reported.
     */
    @Override
    protected void doCheck() {

        CalcCheckContext context = getContext();
        // One bill-number map per source. They are passed to the query helpers only when isSca()
        // is true; otherwise the helpers get null, skip filling, and these maps stay empty.
        Map<String, List<String>> mfgBillNosMap = Maps.newHashMapWithExpectedSize(10);
        Map<String, List<String>> nonBillNosMap = Maps.newHashMapWithExpectedSize(10);
        Map<String, List<String>> basicBillNosMap = Maps.newHashMapWithExpectedSize(10);
        Map<String, List<String>> auxBillNosMap = Maps.newHashMapWithExpectedSize(10);
        Map<String, List<String>> innerBillNosMap = Maps.newHashMapWithExpectedSize(10);

        // 1、成本中心内分配金额
        DataSet innerProdDataSet = getInnerProdDataSet(context, isSca() ? innerBillNosMap : null)
                .addField("0.0", "amount");

        // 2、制造费用明细
        DataSet mfgDataSet = getMfgDataSet("C", context, isSca() ? mfgBillNosMap : null);

        // Center type 4 keeps only beneficiary centers whose orgduty is 4. The added costobject of
        // 0 gives these rows the costobject column that the expense rows carry.
        DataSet nonProdDataSet = getNonProdDataSet(context, 4L, isSca() ? nonBillNosMap : null)
                .addField("0L", "costobject");

        // 辅助生产分配单
        DataSet auxProdDataSet =
                getAuxProdDataSet(context, isSca() ? auxBillNosMap : null).addField("0L", "costobject");

        // 制造费用-制造费用归集+非生产分配表(成本中心)+辅助生产分配表(成本中心)
        DataSet srcResultDs = DataSetUtils.union(mfgDataSet, nonProdDataSet);
        srcResultDs = DataSetUtils.union(srcResultDs, auxProdDataSet);

        // Distinct cost centers that have a basic production allocation standard; the join below
        // uses them to drop source rows those centers cover.
        DataSet stdDs = getBasicAllocStd(context);
        // The left join keeps every source row and fills costcenter only when the row's center has
        // a standard. The filter then keeps rows with a cost object, and keeps rows without one
        // (all non-production and auxiliary rows, plus expense rows with costobject 0) only when
        // their center has no standard. Example: a non-production row for a center with a standard
        // gets costcenter set and has costobject 0, so it is dropped. The last select removes
        // costobject and costcenter.
        srcResultDs = srcResultDs.leftJoin(stdDs).on("centerId", "costcenter")
                .select(srcResultDs.getRowMeta().getFieldNames(), new String[] { "costcenter" }).finish()
                // 成本对象不为0或者成本中心不在标准表中
                .filter("costobject>0 or costcenter is null")
                .select(new String[] { "centerId", "centerNumber", "centerName", "expId", "expNumber", "expName",
                        "amount" });

        // 基本生产分配单
        DataSet basicProdDataSet = getBasicProdDataSet(context, isSca() ? basicBillNosMap : null);
        // Basic allocation rows are added after the standard filter, so that filter never removes
        // them. The added inneramount of 0.0 is the zero for the internal side.
        srcResultDs = DataSetUtils.union(srcResultDs, basicProdDataSet).addField("0.0", "inneramount");

        // 制造费用+成本中心内分配金额
        DataSet resultDs = DataSetUtils.union(srcResultDs, innerProdDataSet);

        // Grouping by center and expense item merges the source rows and internal rows of the same
        // key into one row that holds both sums.
        resultDs = resultDs.groupBy(
                new String[] { "centerId", "centerNumber", "centerName", "expId", "expNumber", "expName" }).sum("amount")
                .sum("inneramount").finish();
        // A key found on only one side also differs here, because the missing side sums to zero.
        // Example: source 300 with no internal row gives 300 != 0.
        resultDs = resultDs.filter("amount != inneramount");
        // An empty result returns before any detail or result text is set, so this check records
        // no failure.
        if (resultDs.isEmpty()) {
            return;
        }
        
        String checkDesc = ResManager.loadKDString("请检查成本中心内分配单数据是否正确。",
                "CenterInnerProdAllocCostDiffCheckAction_0", "macc-cad-business");
        // The default message names both the center and the expense item. In "sca" the message
        // below names only the expense item, and the bill numbers are appended instead.
        String detailDesc = ResManager.loadKDString("成本中心内分配单下，“%1$s/%2$s”下“%3$s/%4$s”费用导入与源单金额不一致。",
                "CenterInnerProdAllocCostDiffCheckAction_2", "macc-cad-business");
        if (isSca()) {
            detailDesc = ResManager.loadKDString("成本中心内分配单下，费用项目“%1$s/%2$s”导入金额与源单金额不一致。",
                    "CenterInnerProdAllocCostDiffCheckAction_3", "macc-cad-business");
        }

        Iterator<Row> iterator = resultDs.iterator();
        while (iterator.hasNext()) {
            Row next = iterator.next();
            CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
            info.setCostCenter(next.getLong("centerId"));
            // Uses the same "centerId@expId" format as addBillNo, so lookups find the bill numbers
            // gathered for this center and expense item, for example "100@7".
            String mapKey = String.format("%s@%s", next.getLong("centerId"), next.getString("expId"));
            if (isSca()) {
                StringBuilder desc = new StringBuilder(
                        String.format(detailDesc, next.getString("expNumber"), next.getString("expName")));
                // Bill lists are appended in a fixed order: internal, expense, non-production,
                // auxiliary, basic. A source with no bills for the key adds nothing, because
                // getCollStr returns "" and getAllocBillNoInfo turns "" into "".
                desc.append(getAllocBillNoInfo(getCollStr(innerBillNosMap.get(mapKey)), "5"));
                desc.append(getAllocBillNoInfo(getCollStr(mfgBillNosMap.get(mapKey)), "1"));
                desc.append(getAllocBillNoInfo(getCollStr(nonBillNosMap.get(mapKey)), "2"));
                desc.append(getAllocBillNoInfo(getCollStr(auxBillNosMap.get(mapKey)), "3"));
                desc.append(getAllocBillNoInfo(getCollStr(basicBillNosMap.get(mapKey)), "4"));
                info.setCheckDetailResultNotCut(desc.toString());
            } else {
                info.setCheckDetailResultNotCut(String.format(detailDesc, next.getString("centerNumber"),
                        next.getString("centerName"), next.getString("expNumber"), next.getString("expName")));
            }
            getSingleCheckContext().getCheckDetailResult().add(info);
        }
        // Reached only when at least one key differs. The overall result becomes a failure
        // carrying the general prompt text.
        getSingleCheckContext().setPass(false);
        getSingleCheckContext().setCheckResult(checkDesc);
    }

    /**
     * Builds the import parameter from the check context and asks MfgFeeBasicAllocService for the
     * basic allocation standards. It then reduces them to the distinct costcenter column that
     * doCheck joins on.
     */
    private DataSet getBasicAllocStd(CalcCheckContext context) {
        // 基本生产分配标准
        MfgFeeAllocImportParam importParam = new MfgFeeAllocImportParam();
        importParam.setOrg(context.getOrgId());
        importParam.setCostaccount(context.getCostAccountId());
        // Factory mode is on exactly when the context has manufacturing orgs selected.
        importParam.setEnableFactory(!context.getManuOrgIds().isEmpty());
        importParam.setAppnum(context.getAppNum());
        importParam.setPeriod(context.getPeriodId());
        importParam.setManuorg(new ArrayList<>(context.getManuOrgIds()));

        MfgFeeBasicAllocService allocService = new MfgFeeBasicAllocService();

        DataSet stdDs = allocService.getBasicAllocStd(importParam).select("costcenter").distinct();
        return stdDs;
    }

    /**
     * Maps a source code to its labelled bill-number text: "1" expense collection, "2"
     * non-production, "3" auxiliary, "4" basic production. Any other code, including the "5" used
     * for internal bills, falls through to the internal-allocation label.
     */
    private String getAllocBillNoInfo(String billnos, String type) {
        // An empty list yields no text, so a source without bills leaves no label in the message.
        if (StringUtils.isEmpty(billnos)) {
            return "";
        } else if ("1".equals(type)) {
            return String.format(ResManager.loadKDString("制造费用归集单单号：[%s];",
                    "CenterInnerProdAllocCostDiffCheckAction_4",
                    "macc-cad-business"),
                    billnos);
        } else if ("2".equals(type)) {
            return String.format(ResManager.loadKDString("非生产分配单单号：[%s];",
                    "CenterInnerProdAllocCostDiffCheckAction_5",
                    "macc-cad-business"),
                    billnos);
        } else if ("3".equals(type)) {
            return String.format(ResManager.loadKDString("辅助生产分配单单号：[%s];",
                    "CenterInnerProdAllocCostDiffCheckAction_6",
                    "macc-cad-business"),
                    billnos);
        } else if ("4".equals(type)) {
            return String.format(ResManager.loadKDString("基本生产分配单单号：[%s];",
                    "CenterInnerProdAllocCostDiffCheckAction_7",
                    "macc-cad-business"),
                    billnos);
        }
        return String.format(ResManager.loadKDString("成本中心内分配单单号：[%s];",
                "CenterInnerProdAllocCostDiffCheckAction_8",
                "macc-cad-business"),
                billnos);
    }

    /**
     * 非生产分配单
     */
    public static DataSet getNonProdDataSet(CalcCheckContext context, Long centerType,
                                            Map<String, List<String>> csBillNosMap) {
        // Selects non-production allocation bills of the context's org, cost account, period and
        // app with allocstatus "2" whose beneficiary center has orgduty equal to centerType.
        QFilter filter = new QFilter("org", QCP.equals, context.getOrgId());
        filter.and("costaccount", QCP.equals, context.getCostAccountId());
        filter.and("period", QCP.equals, context.getPeriodId());
        filter.and("appnum", QCP.equals, context.getAppNum());
        filter.and("allocstatus", QCP.equals, "2");
        filter.and("entryentity.benefcostcenter.orgduty", QCP.equals, centerType);

        // When manufacturing orgs are selected, only bills whose costcenter is among the centers
        // OrgHelper derives from those orgs are read.
        if (!context.getManuOrgIds().isEmpty()) {
            Set<Long> centerIds = OrgHelper.getCenterIdsByManuOrgIds(context.getOrgId(),
                    new ArrayList<>(context.getManuOrgIds()), context.getAppNum());
            filter.and("costcenter", QCP.in, centerIds);
        }

        // Rows come per beneficiary entry, so one bill can yield several rows; the entry's
        // allocated amount becomes "amount".
        DataSet dataSet = QueryServiceHelper.queryDataSet("BasicProdAllocCostDiffCheckAction_getNonProdDataSet",
                "cad_nonprodalloc",
                "billno,entryentity.benefcostcenter.id as centerId,entryentity.benefcostcenter.number as centerNumber,entryentity.benefcostcenter.name as centerName,"
                        + "expenseitem.id as expId,expenseitem.number as expNumber,expenseitem.name as expName,entryentity.allocamt as amount",
                new QFilter[] { filter }, null);
        // addBillNo reads a copy, so the dataset itself is left for the groupBy below.
        if (csBillNosMap != null) {
            addBillNo(dataSet.copy(), csBillNosMap);
        }

        // Sums amount per beneficiary center and expense item; billno is dropped at this step.
        dataSet = dataSet.groupBy(
                new String[] { "centerId", "centerNumber", "centerName", "expId", "expNumber", "expName" }).sum("amount")
                .finish();
        return dataSet;
    }

    /**
     * 制造费用单
     */
    public static DataSet getMfgDataSet(String allocType, CalcCheckContext context,
                                        Map<String, List<String>> csBillNosMap) {
        QFilter filter = new QFilter("org", QCP.equals, context.getOrgId());
        filter.and("costaccount", QCP.equals, context.getCostAccountId());
        filter.and("period", QCP.equals, context.getPeriodId());
        // allocType selects the allocmold of the expense bills; doCheck passes "C".
        filter.and("allocmold", QCP.equals, allocType);
        filter.and("appnum", QCP.equals, context.getAppNum());
        if (!context.getManuOrgIds().isEmpty()) {
            Set<Long> centerIds = OrgHelper.getCenterIdsByManuOrgIds(context.getOrgId(),
                    new ArrayList<>(context.getManuOrgIds()), context.getAppNum());
            filter.and("costcenter", QCP.in, centerIds);
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet("queryBillDataSet", "cad_mfgfeebill",
                "billno,costobject,costcenter.id as centerId,costcenter.number as centerNumber,costcenter.name as centerName,"
                        + "expenseitem.id as expId,expenseitem.number as expNumber,expenseitem.name as expName,totalamount as amount",
                new QFilter[] { filter }, null);
        if (csBillNosMap != null) {
            addBillNo(dataSet.copy(), csBillNosMap);
        }
        // Unlike the other sources, costobject stays in the grouping. Rows with the same center
        // and expense item but different cost objects therefore stay separate for the costobject>0
        // filter in doCheck.
        dataSet = dataSet.groupBy(new String[] { "costobject", "centerId","centerNumber","centerName",
                "expId","expNumber","expName" }).sum("amount").finish();
        return dataSet;
    }

    private DataSet getAuxProdDataSet(CalcCheckContext context, Map<String, List<String>> csBillNosMap) {
        // 过滤条件
        QFilter filter = new QFilter("org", QCP.equals, context.getOrgId());
        filter.and("costaccount", QCP.equals, context.getCostAccountId());
        filter.and("period", QCP.equals, context.getPeriodId());
        filter.and("appnum", QCP.equals, context.getAppNum());
        filter.and("allocstatus", QCP.equals, "2");
        // Only sub-entries whose cost center has orgduty 4 are read, which matches the value
        // doCheck passes to the non-production query.
        filter.and("comentity.comsubentity.subcostcenter.orgduty", QCP.equals, 4L);

        if (!context.getManuOrgIds().isEmpty()) {
            Set<Long> centerIds = OrgHelper.getCenterIdsByManuOrgIds(context.getOrgId(),
                    new ArrayList<>(context.getManuOrgIds()), context.getAppNum());
            filter.and("costcenter", QCP.in, centerIds);
        }

        // For the allocation methods 'mutual' and 'algebra' the amount is suboutamt; for any other
        // method it is subamt.
        DataSet auxDataSet = QueryServiceHelper.queryDataSet(
                "CenterInnerProdAllocCostDiffCheckAction_getAuxProdDataSet",
                "cad_auxprodalloc",
                "billno,comentity.comsubentity.subcostcenter.id as centerId,comentity.comsubentity.subcostcenter.number as centerNumber,comentity.comsubentity.subcostcenter.name as centerName,"
                        + "comentity.comsubentity.subexpenseitem.id as expId,comentity.comsubentity.subexpenseitem.number as expNumber,"
                        + "comentity.comsubentity.subexpenseitem.name as expName,case when allocmethod ='mutual' or allocmethod='algebra' then comentity.comsubentity.suboutamt else comentity.comsubentity.subamt end amount",
                new QFilter[] { filter }, null);
        if (csBillNosMap != null) {
            addBillNo(auxDataSet.copy(), csBillNosMap);
        }
        auxDataSet = auxDataSet.groupBy(
                new String[] { "centerId", "centerNumber", "centerName", "expId", "expNumber", "expName" }).sum("amount")
                .finish();
        return auxDataSet;
    }

    /**
     * 基本生产分配单
     */
    private DataSet getBasicProdDataSet(CalcCheckContext context,
                                        Map<String, List<String>> csBillNosMap) {
        // 过滤条件
        QFilter filter = new QFilter("org", QCP.equals, context.getOrgId());
        filter.and("costaccount", QCP.equals, context.getCostAccountId());
        filter.and("period", QCP.equals, context.getPeriodId());
        filter.and("appnum", QCP.equals, context.getAppNum());
        filter.and("allocstatus", QCP.equals, "2");

        // 生产组织获取成本中心
        Set<Long> centerIds = null;
        // centerIds stays null when no manufacturing orgs are selected. The center restriction
        // below is then skipped, as it also is when OrgHelper returns an empty set.
        if (!context.getManuOrgIds().isEmpty()) {
            centerIds = OrgHelper.getCenterIdsByManuOrgIds(context.getOrgId(),
                    new ArrayList<>(context.getManuOrgIds()), context.getAppNum());
        }

        // Bills with srcbilltype "A" hold their amounts on entryentity rows, and bills with "B"
        // hold them on comentity.comsubentity rows. Each query reads its own paths and aliases
        // them to the same column names.
        QFilter mfgTypeFilter = new QFilter("srcbilltype", QCP.equals, "A");
        mfgTypeFilter.and("entryentity.entrycostcenter.orgduty", QCP.equals, 4L);
        if (!CadEmptyUtils.isEmpty(centerIds)) {
            mfgTypeFilter.and("entryentity.entrycostcenter", QCP.in, centerIds);
        }
        DataSet mfgDataSet = QueryServiceHelper.queryDataSet(
                "CenterInnerProdAllocCostDiffCheckAction_getBasicProdDataSet",
                "cad_basicalloc",
                "billno,entryentity.entrycostcenter.id as centerId,entryentity.entrycostcenter.number as centerNumber,entryentity.entrycostcenter.name as centerName,"
                        + "entryentity.entryexpenseitem.id as expId,entryentity.entryexpenseitem.number as expNumber,entryentity.entryexpenseitem.name as expName,entryentity.entryamount as amount",
                new QFilter[] { filter, mfgTypeFilter }, null);

        QFilter auxTypeFilter = new QFilter("srcbilltype", QCP.equals, "B");
        auxTypeFilter.and("comentity.comsubentity.subcostcenter.orgduty", QCP.equals, 4L);
        if (!CadEmptyUtils.isEmpty(centerIds)) {
            auxTypeFilter.and("comentity.comsubentity.subcostcenter", QCP.in, centerIds);
        }
        DataSet auxDataSet = QueryServiceHelper.queryDataSet(
                "CenterInnerProdAllocCostDiffCheckAction_getBasicProdDataSet",
                "cad_basicalloc",
                "billno,comentity.comsubentity.subcostcenter.id as centerId,comentity.comsubentity.subcostcenter.number as centerNumber,comentity.comsubentity.subcostcenter.name as centerName,"
                        + "comentity.comsubentity.subcomexpenseitem.id as expId,comentity.comsubentity.subcomexpenseitem.number as expNumber,comentity.comsubentity.subcomexpenseitem.name as expName,comentity.comsubentity.subamt as amount",
                new QFilter[] { filter, auxTypeFilter }, null);
        // Both queries select the same aliases in the same order, and the union joins them into
        // one source.
        DataSet result = mfgDataSet.union(auxDataSet);
        // Bill numbers are collected from both shapes together.
        if (csBillNosMap != null) {
            addBillNo(result.copy(), csBillNosMap);
        }
        result = result
                .groupBy(new String[] { "centerId", "centerNumber", "centerName", "expId", "expNumber", "expName" })
                .sum("amount").finish();
        return result;
    }

    /**
     * Reads internal allocation bills per beneficiary center and source expense item, summing
     * srcamt as inneramount. When manufacturing orgs are selected, the center restriction applies
     * to benefcostcenter.
     */
    private DataSet getInnerProdDataSet(CalcCheckContext context, Map<String, List<String>> csBillNosMap) {
        // 过滤条件
        QFilter filter = new QFilter("org", QCP.equals, context.getOrgId());
        filter.and("costaccount", QCP.equals, context.getCostAccountId());
        filter.and("period", QCP.equals, context.getPeriodId());
        filter.and("appnum", QCP.equals, context.getAppNum());
        if (!context.getManuOrgIds().isEmpty()) {
            Set<Long> centerIds = OrgHelper.getCenterIdsByManuOrgIds(context.getOrgId(), new ArrayList<>(context.getManuOrgIds()), context.getAppNum());
            filter.and("benefcostcenter", QCP.in, centerIds);
        }

        DataSet dataSet = QueryServiceHelper.queryDataSet("CenterInnerProdAllocCostDiffCheckAction_getInnerProdDataSet",
                "cad_mfgfeeallocco",
                "billno,benefcostcenter.id as centerId,benefcostcenter.number as centerNumber,benefcostcenter.name as centerName,"
                        + "comexpentry.srcexpenseitem.id as expId,comexpentry.srcexpenseitem.number as expNumber,comexpentry.srcexpenseitem.name as expName,"
                        + "comexpentry.srcamt as inneramount,comexpentry.colsrctype as type",
                new QFilter[] { filter }, null);
        if (csBillNosMap != null) {
            addBillNo(dataSet.copy(), csBillNosMap);
        }
        dataSet = dataSet.groupBy(new String[] { "centerId","centerNumber","centerName","expId","expNumber","expName" }).sum("inneramount").finish();
        // Keys whose internal amounts net to zero are removed. Such a key is reported only if its
        // source side is nonzero.
        dataSet = dataSet.filter("inneramount<>0");
        return dataSet;
    }

    /**
     * With the literal on the left, this returns false instead of throwing when the app number is
     * null.
     */
    private boolean isSca() {
        return "sca".equals(this.getContext().getAppNum());
    }

    /**
     * Appends each bill number to the list for its "centerId@expId" key, creating the list on
     * first use.
     */
    private static void addBillNo(DataSet ds, Map<String, List<String>> mfgBillNosMap) {
        // distinct keeps a bill from being listed twice for the same key when it has several
        // matching rows.
        DataSet resultDs = ds.select("billno,centerId,expId").distinct();
        for (Row row : resultDs) {
            mfgBillNosMap.computeIfAbsent(String.format("%s@%s", row.getLong("centerId"), row.getString("expId")),
                    t -> new ArrayList<>()).add(row.getString("billno"));
        }
    }

    /**
     * Joins bill numbers with commas and no spaces, in list order; for example ["A","B"] gives
     * "A,B". Null or empty input gives "".
     */
    private String getCollStr(Collection<String> billNos) {
        if (billNos == null || billNos.isEmpty()) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder();
            int seq = 0;
            for (String billno : billNos) {
                // The comma goes before every element except the first.
                if (seq > 0) {
                    sb.append(",");
                }
                sb.append(billno);
                seq++;
            }
            return sb.toString();
        }
    }

}
