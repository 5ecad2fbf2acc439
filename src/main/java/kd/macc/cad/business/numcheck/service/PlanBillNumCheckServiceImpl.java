/*
 * Supplies the target and source data sets for a quantity check of audited planned output bills,
 * scoped by accounting org, optional manufacturing orgs, source bill types, period and application
 * from getParam(). The target side queries planned bills in the period. The source side starts
 * from the base class's configured source rows and adds quantity deltas taken from production and
 * outsourced work order change logs and split logs. Each log row is left-joined to the configured
 * rows on the work order entry id to borrow manufacturing org, audit date and bill source. Rows
 * that find no match take those values from an earlier-period planned bill found by getPlanDs.
 */
package kd.macc.cad.business.numcheck.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.constants.LogarithmParam;
import kd.macc.cad.common.helper.InFilterHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Holds no state of its own; every method rebuilds its filters from getParam() on each call, and
 * the source builders and logger are inherited from BaseNumCheckService.
 */
public class PlanBillNumCheckServiceImpl extends BaseNumCheckService {

    /**
     * Returns the audited planned output bills whose business date falls in the period; the fields
     * are aliased with a tar prefix for the target side.
     */
    @Override
    public DataSet getTotalNumTarResultDs() {
        LogarithmParam param = getParam();
        QFilter filter = new QFilter("accountorg", QCP.equals, param.getOrgId());
        filter.and(new QFilter("billstatus", QCP.equals, "C"));
        if (!CadEmptyUtils.isEmpty((List) param.getBizorgIds())) {
            filter.and(new QFilter("manuorg", QCP.in, param.getBizorgIds()));
        }
        // The test is on the requested types, but the filter uses getBilltypes(), which adds the
        // matching log types, so planned bills whose source type is a change or split log stay in.
        if (!CadEmptyUtils.isEmpty(param.getBillTypes())) {
            filter.and("srcbilltype", QCP.in, getBilltypes());
        }
        // The period is half-open: start date inclusive, end date exclusive.
        filter.and(new QFilter("bizdate", QCP.large_equals, param.getStartDate()));
        filter.and(new QFilter("bizdate", QCP.less_than, param.getEndDate()));
        filter.and(new QFilter("appnum", QCP.equals, param.getAppnum()));
        // The entry id restriction applies only when the search type is "0"; InFilterHelper splits
        // the ids into IN batches of at most 490000.
        if (!CadEmptyUtils.isEmpty(param.getEntryIds()) && "0".equals(param.getEntryIdSearchType())) {
            filter.and(InFilterHelper.getQFilterByBachSize("sourcebillentry", new ArrayList<>(param.getEntryIds()), "in", 490000));
        }
        String selectField = "manuorg,id tarid,qty tarqty,srcbilltype billtype,srcbilltype.name billtypename,bizdate tarauditdate,sourcebillentry";
        return QueryServiceHelper.queryDataSet("numcheckplan", getTarEntity(), selectField, new QFilter[]{filter}, null);
    }

    /**
     * Builds the source side as configured source rows plus work order log deltas; an empty bill
     * type list means both production and outsourced work orders are included.
     */
    @Override
    public DataSet getTotalNumSrcResultDs() {
        LogarithmParam param = getParam();
        DataSet resultDs = null;
        if (CadEmptyUtils.isEmpty(param.getBillTypes()) || param.getBillTypes().contains("pom_mftorder")) {
            resultDs = unionDs(resultDs, getPomXmftOrderLog(param));
            resultDs = unionDs(resultDs, getPomMftOrderSplitLog(param));
        }
        if (CadEmptyUtils.isEmpty(param.getBillTypes()) || param.getBillTypes().contains("om_mftorder")) {
            resultDs = unionDs(resultDs, getOmXmftOrderLog(param));
            // The metadata check comes first because getOmMftOrderSplitLog reads the entity
            // metadata before its own existence check.
            boolean metaDataExist = MetadataDao.checkNumber("om_mftorder_splitog");
            if (metaDataExist) {
                resultDs = unionDs(resultDs, getOmMftOrderSplitLog(param));
            }
        }
        DataSet configResultDs = getTotalSrcDataSetByBill(getTarEntity());
        // If either side is null, no log rows are merged and configResultDs is returned as it is,
        // which may itself be null.
        if (resultDs != null && configResultDs != null) {
            // Joins each log row on its work order entry id to a configured row's entryId; for
            // example, a change log on entry 1001 matching a configured row with entryId 1001
            // takes that row's id, manuorg, srcauditdate and billsrc.
            resultDs = resultDs.leftJoin(configResultDs.copy()).on("srcbillentryid", "entryId")
                    .select(resultDs.getRowMeta().getFieldNames(), new String[]{"id", "manuorg", "srcauditdate", "billsrc"}).finish();
            // resultDs is read twice, once for matched and once for unmatched rows, so the matched
            // pass works on a copy.
            DataSet resultCurDs = resultDs.copy().filter("id is not null");
            if (!resultCurDs.isEmpty()) {
                // Projecting to the configured field names keeps the union columns in the same
                // order.
                configResultDs = configResultDs.union(resultCurDs.select(configResultDs.getRowMeta().getFieldNames()));
            }
            DataSet resultLastDs = resultDs.filter("id is null");
            if (!resultLastDs.isEmpty()) {
                // Iterating a data set consumes it, so the ids are collected from a copy and
                // resultLastDs stays usable for the join below.
                DataSet resultCopyDs = resultLastDs.copy();
                Set<Long> entryIds = new HashSet<>(20);
                for (Row row : resultCopyDs) {
                    entryIds.add(row.getLong("srcbillentryid"));
                }
                if (!entryIds.isEmpty()) {
                    DataSet planDs = getPlanDs(entryIds);
                    List<String> fieldNames = new ArrayList<String>(Arrays.asList(resultLastDs.getRowMeta().getFieldNames()));
                    // These two columns are null after the left join; they are dropped so that the
                    // join can supply them from the earlier planned bill.
                    fieldNames.remove("manuorg");
                    fieldNames.remove("srcauditdate");
                    // This is an inner join, so unmatched log rows for which no earlier planned
                    // bill exists are dropped.
                    resultLastDs = resultLastDs.join(planDs).on("srcbillentryid", "sourcebillentry")
                            .select(fieldNames.toArray(new String[0]), new String[]{"manuorg", "srcauditdate"}).finish();
                    if (!resultLastDs.isEmpty()) {
                        configResultDs = configResultDs.union(resultLastDs.select(configResultDs.getRowMeta().getFieldNames()));
                    }
                }
            }
        }
        return configResultDs;
    }

    /**
     * Finds audited planned bills dated before the period for the given work order entries; the
     * callers use only manuorg and srcauditdate (the bill's bizdate) from the result, joined on
     * sourcebillentry.
     */
    private DataSet getPlanDs(Set<Long> entryIds) {
        LogarithmParam param = getParam();
        QFilter filter = new QFilter("accountorg", QCP.equals, param.getOrgId());
        filter.and(new QFilter("billstatus", QCP.equals, "C"));
        if (!CadEmptyUtils.isEmpty((List) param.getBizorgIds())) filter.and(new QFilter("manuorg", QCP.in, param.getBizorgIds()));
        filter.and(new QFilter("bizdate", QCP.less_than, param.getStartDate()));
        if (!CadEmptyUtils.isEmpty(param.getBillTypes())) {
            filter.and("srcbilltype", QCP.in, param.getBillTypes());
        }
        filter.and(new QFilter("appnum", QCP.equals, param.getAppnum()));
        // A fromlogid of 0 keeps only bills that were not created from a log, that is, bills that
        // point directly at the work order entry.
        filter.and(new QFilter("fromlogid", QCP.equals, 0L));
        if (!CadEmptyUtils.isEmpty(param.getEntryIds()) && "0".equals(param.getEntryIdSearchType())) {
            // When an entry restriction is active, the caller's set is narrowed in place to the
            // requested entries.
            entryIds.retainAll(param.getEntryIds());
        }
        filter.and(new QFilter("sourcebillentry", QCP.in, entryIds));
        String selectField = "0 as entryseq,manuorg,bizdate srcauditdate,sourcebillentry";
        return QueryServiceHelper.queryDataSet("numcheckplan", getTarEntity(), selectField, new QFilter[]{filter}, null);
    }

    /**
     * Unions two data sets while tolerating null on either side, so the log builders can return
     * null when their entity is not registered.
     */
    private DataSet unionDs(DataSet ds, DataSet srcDs) {
        if (srcDs == null) {
            return ds;
        }
        if (ds == null) {
            return srcDs;
        }
        // srcDs is projected to ds's field names so that its columns line up by position with ds.
        return ds.union(srcDs.select(ds.getRowMeta().getFieldNames()));
    }

    /**
     * Returns null when the split log entity is not registered in bos_objecttype; otherwise
     * returns one row for each distinct audited split log dated in the period.
     */
    private static DataSet getPomMftOrderSplitLog(LogarithmParam param) { // 生产工单拆分日志
        if (!QueryServiceHelper.exists("bos_objecttype", new QFilter[]{new QFilter("number", "=", "pom_mftorder_splitlog")})) {
            return null;
        }
        QFilter mftsplitlogFilter = new QFilter("orderstatus", "=", "C"); // 日志订单状态已审核
        String dateField = "createtime";
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("pom_mftorder_splitlog");
        // The date is filtered on billentry.beginbookdate when the entity has a beginbookdate
        // property, and on createtime otherwise.
        if (mainEntityType.findProperty("beginbookdate") != null) {
            dateField = "billentry.beginbookdate";
        }
        mftsplitlogFilter.and(new QFilter(dateField, QCP.large_equals, param.getStartDate()));
        mftsplitlogFilter.and(new QFilter(dateField, QCP.less_than, param.getEndDate()));
        DataSet dataSet = QueryServiceHelper.queryDataSet("splitlog", "pom_mftorder_splitlog",
                "id as entryId,0 as entryseq,orderid as srcbillid,orderentryid as srcbillentryid,aftsplitqty as aftqty,befsplitqty as befqty",
                mftsplitlogFilter.toArray(), null).distinct();
        String proBillSplit = ResManager.loadKDString("生产工单拆分日志", "PlanBillNumCheckServiceImpl_0", "macc-cad-business", new Object[0]);
        // srcqty is after minus before: splitting 100 down to 60 yields -40. Rows with a null
        // difference are dropped, and the log id doubles as srcbillno.
        return dataSet.select("entryId,entryseq,srcbillid,srcbillentryid,aftqty-befqty as srcqty")
                .filter("srcqty is not null").addField("'pom_mftorder_splitlog'","billtype").addField("cast(entryId as String)", "srcbillno")
                .addField(String.format("'%s'", proBillSplit), "billtypename");
    }

    /**
     * Works like the production split log builder, but reads the entity metadata before checking
     * that the object type exists, so the caller guards it with MetadataDao.checkNumber.
     */
    private static DataSet getOmMftOrderSplitLog(LogarithmParam param) { // 委外工单拆分日志
        QFilter mftsplitlogFilter = new QFilter("orderstatus", "=", "C"); // 日志订单状态已审核
        String dateField = "createtime";
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("om_mftorder_splitog");
        if (mainEntityType.findProperty("beginbookdate") != null) {
            dateField = "billentry.beginbookdate";
        }
        mftsplitlogFilter.and(new QFilter(dateField, QCP.large_equals, param.getStartDate()));
        mftsplitlogFilter.and(new QFilter(dateField, QCP.less_than, param.getEndDate()));
        if (!QueryServiceHelper.exists("bos_objecttype", new QFilter[]{new QFilter("number", "=", "om_mftorder_splitog")})) {
            return null;
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet("splitlog", "om_mftorder_splitog",
                "id as entryId,0 as entryseq,orderid as srcbillid,orderentryid as srcbillentryid,aftsplitqty as aftqty,befsplitqty as befqty",
                mftsplitlogFilter.toArray(), null).distinct();
        String proBillSplit = ResManager.loadKDString("委外工单拆分日志", "PlanBillNumCheckServiceImpl_5", "macc-cad-business", new Object[0]);
        return dataSet.select("entryId,entryseq,srcbillid,srcbillentryid,aftqty-befqty as srcqty")
                .filter("srcqty is not null").addField("'om_mftorder_splitog'","billtype").addField("cast(entryId as String)", "srcbillno")
                .addField(String.format("'%s'", proBillSplit), "billtypename");
    }

    /**
     * Returns null when the change log entity is not registered; otherwise returns one row per
     * change entry, with srcqty taken from the text change recorded in qty.
     */
    private static DataSet getPomXmftOrderLog(LogarithmParam param) { // 生产工单变更日志
        if (!QueryServiceHelper.exists("bos_objecttype", new QFilter[]{new QFilter("number", "=", "pom_xmftorderlog")})) {
            return null;
        }
        QFilter mftorglogFilter = new QFilter("changestatus", "=", "B"); // 变更单状态已审核
        String dateField = "biztime";
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("pom_xmftorderlog");
        if (mainEntityType.findProperty("beginbookdate") != null) {
            dateField = "beginbookdate";
        }
        mftorglogFilter.and(new QFilter(dateField, QCP.large_equals, param.getStartDate()));
        mftorglogFilter.and(new QFilter(dateField, QCP.less_than, param.getEndDate()));
        // qty holds text rather than a number, and srcqty starts as the 0.0 placeholder that the
        // loop below fills in.
        DataSet dataSet = QueryServiceHelper.queryDataSet("xmftorder", "pom_xmftorderlog",
                "id as entryId,xbillno srcbillno,0 entryseq,srcbillid,srcbillentryid,entryentity.qty as qty,0.0 srcqty",
                new QFilter[]{mftorglogFilter}, null);
        int len = dataSet.getRowMeta().getFields().length;
        List<Object[]> dataList = new ArrayList<>(10);
        // The rows are rebuilt in Java because the delta has to be parsed from text, which the
        // data set expressions here cannot do; the other columns are copied by position.
        while(dataSet.hasNext()){
            Row row = dataSet.next();
            String qty = row.getString("qty");
            BigDecimal srcqty = parseQty(qty);
            // Entries with no quantity change are skipped here, so the later srcqty filter removes
            // nothing further for this log.
            if(srcqty == null || srcqty.compareTo(BigDecimal.ZERO) == 0){
                continue;
            }
            Object[] dataRow = new Object[len];
            for(int i = 0; i < len; i++){
                if("srcqty".equals(dataSet.getRowMeta().getFieldName(i))){
                    dataRow[i] = srcqty;
                }else{
                    dataRow[i] = row.get(i);
                }
            }
            dataList.add(dataRow);
        }
        String proBillChange = ResManager.loadKDString("生产工单变更日志", "PlanBillNumCheckServiceImpl_3", "macc-cad-business", new Object[0]);
        // The new data set reuses the query's row meta, so the column order matches the copied
        // arrays; the raw qty text is removed afterwards.
        return Algo.create("macc.cad.rpt").createDataSet(dataList.iterator(),dataSet.getRowMeta()).filter("srcqty != 0")
                .addField("'pom_xmftorderlog'","billtype").addField(String.format("'%s'", proBillChange), "billtypename").removeFields(new String[]{"qty"});
    }

    /**
     * Same as the production change log, except that zero deltas are kept in the loop and removed
     * by the srcqty != 0 filter.
     */
    private static DataSet getOmXmftOrderLog(LogarithmParam param) { // 委外工单变更日志
        if (!QueryServiceHelper.exists("bos_objecttype", new QFilter[]{new QFilter("number", "=", "om_xmftorderlog")})) {
            return null;
        }
        QFilter mftorglogFilter = new QFilter("changestatus", "=", "B"); // 变更单状态已审核
        String dateField = "biztime";
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("om_xmftorderlog");
        if (mainEntityType.findProperty("beginbookdate") != null) {
            dateField = "beginbookdate";
        }
        mftorglogFilter.and(new QFilter(dateField, QCP.large_equals, param.getStartDate()));
        mftorglogFilter.and(new QFilter(dateField, QCP.less_than, param.getEndDate()));
        DataSet dataSet = QueryServiceHelper.queryDataSet("xmftorderlog", "om_xmftorderlog",
                "id entryId,xbillno srcbillno,0 entryseq,srcbillid,srcbillentryid,entryentity.qty as qty,0.0 srcqty",
                mftorglogFilter.toArray(), null);
        int len = dataSet.getRowMeta().getFields().length;
        List<Object[]> dataList = new ArrayList<>(10);
        while(dataSet.hasNext()){
            Row row = dataSet.next();
            String qty = row.getString("qty");
            BigDecimal srcqty = parseQty(qty);
            Object[] dataRow = new Object[len];
            for(int i = 0; i < len; i++){
                if("srcqty".equals(dataSet.getRowMeta().getFieldName(i))){
                    dataRow[i] = srcqty;
                }else{
                    dataRow[i] = row.get(i);
                }
            }
            dataList.add(dataRow);
        }
        String outBillChange = ResManager.loadKDString("委外工单变更日志", "PlanBillNumCheckServiceImpl_4", "macc-cad-business", new Object[0]);
        return Algo.create("macc.cad.rpt").createDataSet(dataList.iterator(),dataSet.getRowMeta()).filter("srcqty != 0")
                .addField("'om_xmftorderlog'","billtype").addField(String.format("'%s'", outBillChange), "billtypename").removeFields(new String[]{"qty"});
    }

    /**
     * Returns the end quantity minus the start quantity and falls back to zero on any input it
     * does not recognise, so callers never receive null.
     */
    private static BigDecimal parseQty(String qty) { // qty字段为<开始数量-结束数量>需要解析获取srcqty
        if(StringUtils.isEmpty(qty)){
            return BigDecimal.ZERO;
        }
        String splictStr = "->";
        if(!qty.contains(splictStr)){
            return BigDecimal.ZERO;
        }
        // Example: "100 -> 120↑" becomes "100->120↑", which splits into "100" and "120↑" and
        // yields 20; "120->100↓" yields -20.
        String[] split = qty.trim().replace(" ", "").split(splictStr);
        // A trailing "->" such as "100->" splits into one part, because Java's split drops
        // trailing empty strings, so it gives zero.
        if(split.length != 2){
            return BigDecimal.ZERO;
        }
        String endQtyStr = split[1];
        // The end value must carry an up or down arrow; without one the result is zero.
        if(endQtyStr.endsWith("↓") || endQtyStr.endsWith("↑")){
            String substring = endQtyStr.substring(0, endQtyStr.length()-1);
            try {
                BigDecimal endQty = new BigDecimal(substring);
                BigDecimal startQty = new BigDecimal(split[0]);
                return endQty.subtract(startQty);
            } catch (Exception e) {
                logger.error("数量字符串解析异常,可能导致部分差异单数量错误：", e);
            }
        }
        return BigDecimal.ZERO;
    }

    /**
     * Uses the same filter as the total target query, but also returns billno and maps each bill
     * to its source entry or to the log it came from.
     */
    @Override
    public DataSet getDetailConTarResultDs() {
        LogarithmParam param = getParam();
        QFilter filter = new QFilter("accountorg", QCP.equals, param.getOrgId());
        filter.and(new QFilter("billstatus", QCP.equals, "C"));
        if (!CadEmptyUtils.isEmpty((List) param.getBizorgIds())) {
            filter.and(new QFilter("manuorg", QCP.in, param.getBizorgIds()));
        }
        if (!CadEmptyUtils.isEmpty(param.getBillTypes())) {
            filter.and("srcbilltype", QCP.in, getBilltypes());
        }
        filter.and(new QFilter("bizdate", QCP.large_equals, param.getStartDate()));
        filter.and(new QFilter("bizdate", QCP.less_than, param.getEndDate()));
        filter.and(new QFilter("appnum", QCP.equals, param.getAppnum()));
        if (!CadEmptyUtils.isEmpty(param.getEntryIds()) && "0".equals(param.getEntryIdSearchType())) {
            filter.and(InFilterHelper.getQFilterByBachSize("sourcebillentry", new ArrayList<>(param.getEntryIds()), "in", 490000));
        }
        String selectField = "billno tarbillno,manuorg,id tarid,qty tarqty,srcbilltype billtype,srcbilltype.name billtypename,bizdate tarauditdate,sourcebillentry,fromlogid";
        DataSet ds = QueryServiceHelper.queryDataSet("numcheckplan", getTarEntity(), selectField, new QFilter[]{filter},null);
        List<String> fieldNames = new ArrayList<String>(Arrays.asList(ds.getRowMeta().getFieldNames()));
        fieldNames.remove("fromlogid");
        fieldNames.remove("sourcebillentry");
        // A bill created from a log (fromlogid > 0) reports the log id as sourcebillentry, the
        // same id that the log-derived source rows carry in entryId; other bills keep their work
        // order entry id. The entry id filter above still applies to the original sourcebillentry.
        fieldNames.add("case when fromlogid>0 then fromlogid else sourcebillentry end sourcebillentry");
        ds = ds.select(fieldNames.toArray(new String[0]));
        return ds;
    }

    /**
     * Mirrors getTotalNumSrcResultDs step for step, except that the configured rows come from
     * getDetailSrcDataSetByBill.
     */
    @Override
    public DataSet getDetailConSrcResultDs() {
        LogarithmParam param = getParam();
        DataSet resultDs = null;
        if (CadEmptyUtils.isEmpty(param.getBillTypes()) || param.getBillTypes().contains("pom_mftorder")) {
            resultDs = unionDs(resultDs, getPomXmftOrderLog(param));
            resultDs = unionDs(resultDs, getPomMftOrderSplitLog(param));
        }
        if (CadEmptyUtils.isEmpty(param.getBillTypes()) || param.getBillTypes().contains("om_mftorder")) {
            resultDs = unionDs(resultDs, getOmXmftOrderLog(param));
            boolean metaDataExist = MetadataDao.checkNumber("om_mftorder_splitog");
            if (metaDataExist) {
                resultDs = unionDs(resultDs, getOmMftOrderSplitLog(param));
            }
        }
        DataSet configResultDs = getDetailSrcDataSetByBill(getTarEntity());
        if (resultDs != null && configResultDs != null) {
            resultDs = resultDs.leftJoin(configResultDs.copy()).on("srcbillentryid", "entryId")
                    .select(resultDs.getRowMeta().getFieldNames(), new String[]{"id", "manuorg", "srcauditdate", "billsrc"}).finish();
            DataSet resultCurDs = resultDs.copy().filter("id is not null");
            if (!resultCurDs.isEmpty()) {
                configResultDs = configResultDs.union(resultCurDs.select(configResultDs.getRowMeta().getFieldNames()));
            }
            DataSet resultLastDs = resultDs.filter("id is null");
            if (!resultLastDs.isEmpty()) {
                DataSet resultCopyDs = resultLastDs.copy();
                Set<Long> entryIds = new HashSet<>(20);
                for (Row row : resultCopyDs) {
                    entryIds.add(row.getLong("srcbillentryid"));
                }
                if (!entryIds.isEmpty()) {
                    DataSet planDs = getPlanDs(entryIds);
                    List<String> fieldNames = new ArrayList<String>(Arrays.asList(resultLastDs.getRowMeta().getFieldNames()));
                    fieldNames.remove("manuorg");
                    fieldNames.remove("srcauditdate");
                    resultLastDs = resultLastDs.join(planDs).on("srcbillentryid", "sourcebillentry")
                            .select(fieldNames.toArray(new String[0]), new String[]{"manuorg", "srcauditdate"}).finish();
                    if (!resultLastDs.isEmpty()) {
                        configResultDs = configResultDs.union(resultLastDs.select(configResultDs.getRowMeta().getFieldNames()));
                    }
                }
            }
        }
        return configResultDs;
    }

    /**
     * Expands the requested types with the split and change log types of each work order type
     * present; returns null when no types are requested, and the callers then skip the filter.
     */
    private Set<String> getBilltypes() {
        if (CadEmptyUtils.isEmpty(getParam().getBillTypes())) {
            return null;
        }
        Set<String> billTypes = new HashSet<>(getParam().getBillTypes());
        if (getParam().getBillTypes().contains("pom_mftorder")) {
            billTypes.add("pom_mftorder_splitlog");
            billTypes.add("pom_xmftorderlog");
        }
        if (getParam().getBillTypes().contains("om_mftorder")) {
            billTypes.add("om_mftorder_splitog");
            billTypes.add("om_xmftorderlog");
        }
        return billTypes;
    }

    /**
     * The planned output bill entity used by every target query here and passed to the base
     * class's source builders.
     */
    @Override
    public String getTarEntity() {
        return "cad_plannedoutputbill";
    }
}
