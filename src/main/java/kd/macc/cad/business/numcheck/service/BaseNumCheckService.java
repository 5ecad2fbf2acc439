/*
 * Reconciles source bills against cost target bills, both as per-bill-type totals and line by
 * line, and explains each difference. Subclasses supply the target and source data sets through
 * the abstract getters. getTotalNumResultDs and getDetailConResultDs merge those sets, group or
 * join them, and add difference, suggestion and reason columns. Source sets usually come from
 * getTotalSrcDataSetByBill or getDetailSrcDataSetByBill. These read the collection configs for a
 * target entity, build a field list and filters per config, and query each source entity. setParam
 * must be called first, and getCollconfigsDataSet writes derived dimension ids, biztypes and the
 * cost-center source map back into the param it receives, so later calls reuse them.
 */
package kd.macc.cad.business.numcheck.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.business.numcheck.NumCheckService;
import kd.macc.cad.common.constants.LogarithmParam;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.LogarithmHelper;
import kd.macc.cad.common.helper.OldCollectConfigHelper;
import kd.macc.cad.common.helper.PlanFeeAllocHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Subclasses provide the target entity id and four data sets. The base class combines them, and it
 * treats PlanBillNumCheckServiceImpl instances differently by blanking every audit date.
 */
public abstract class BaseNumCheckService implements NumCheckService {
    protected static final Log logger = LogFactory.getLog(BaseNumCheckService.class);
    protected static final String ALGOPRE_KEY = "numcheck";

    /**
     * Read by almost every method here. getTotalNumResultDs, diffJudge and the config queries call
     * it directly, so it must be set before any of them runs.
     */
    protected LogarithmParam param;

    public LogarithmParam getParam() {
        return param;
    }

    public void setParam(LogarithmParam param) {
        this.param = param;
    }

    /**
     * 子类返回：目标单的表单id
     */
    public abstract String getTarEntity();


    /**
     * 子类返回：目标成本单-汇总对数结果单据集
     */
    public abstract DataSet getTotalNumTarResultDs();


    /**
     * 子类返回：目标来源单-汇总对数结果单据集
     */
    public abstract DataSet getTotalNumSrcResultDs();


    /**
     * 父类获取：汇总对数结果单据集
     */
    @Override
    public DataSet getTotalNumResultDs() {
        // Either side may be null, meaning there are no bills of that kind. The method returns
        // null only when both are null.
        DataSet targetDs = getTotalNumTarResultDs();
        DataSet srcDs = getTotalNumSrcResultDs();
        // Fixed date expression used to fill the date column a side lacks, so both sides end up
        // with identical columns. After grouping, a maximum equal to this date means that side had
        // no real rows, and it is blanked further down.
        String dateStr = String.format("to_date('%s','yyyy-MM-dd')", "2000-01-01");
        if (targetDs != null) {
            //已有单据，填充缺失字段并联合成完整的汇总结果
            targetDs = targetDs.select("manuorg,billtype,billtypename,tarauditdate,tarqty,1 tarsize," + dateStr + " as srcauditdate,0.0 srcqty,0 srcsize");
        }
        if (srcDs != null) {
            //存在源单，只保留有分录id的数据
            srcDs = srcDs.filter("entryId>0");
            // Mirror of the target projection: each source row counts once in srcsize, and the
            // target quantity and size are zero.
            srcDs = srcDs.select("manuorg,billtype,billtypeName," + dateStr + " tarauditdate,0.0 tarqty,0 tarsize,srcauditdate,srcqty,1 srcsize");
        }
        DataSet resultDs = null;
        if (targetDs != null) {
            resultDs = targetDs;
        }
        if (srcDs != null) {
            if (resultDs == null) {
                resultDs = srcDs;
            } else {
                resultDs = DataSetUtils.union(resultDs, srcDs);
            }
        }
        //有单据已填充空缺字段，可以分组求和了
        if (resultDs != null) {
            //按是否展示组织分组汇总
            if (param.isShowBizOrg()) {
                // Groups by org and bill type, summing quantities and row counts and keeping the
                // latest dates. For example, source rows of 3 and 2 plus one target row of 5 in
                // the same group give srcqty 5, srcsize 2, tarqty 5 and tarsize 1, which later
                // yield diffqty 0 and diffsize 1.
                resultDs = resultDs.groupBy(new String[]{"manuorg", "billtype", "billtypename"}).sum("srcqty").sum("srcsize").max("srcauditdate").sum("tarqty").sum("tarsize").max("tarauditdate")
                        .finish().addField(dateStr,"stdate");
            } else {
                // Without org display, org is dropped from the key, and manuorg is re-added as 0
                // so the output columns match the org branch.
                resultDs = resultDs.groupBy(new String[]{"billtype", "billtypename"}).sum("srcqty").sum("srcsize").max("srcauditdate").sum("tarqty").sum("tarsize").max("tarauditdate")
                        .finish().addField(dateStr,"stdate").addField("0L","manuorg");
            }
            //计算差异，默认日期置空
            String[] fieldNameStr = resultDs.getRowMeta().getFieldNames();
            List<String> fieldNames = new ArrayList<>(Arrays.asList(fieldNameStr));
            fieldNames.add("srcqty-tarqty as diffqty");
            fieldNames.add("srcsize-tarsize as diffsize");
            fieldNames.remove("srcauditdate");
            fieldNames.remove("tarauditdate");
            if (this instanceof PlanBillNumCheckServiceImpl){
                // For plan bills, dates are always null and no bill change is flagged.
                fieldNames.add("null as srcauditdate");
                fieldNames.add("null as tarauditdate");
                fieldNames.add("'0' as bizbillchange");
            }else{
                // A side that had only fill rows has a maximum equal to stdate, so its date shows
                // as null instead of the fill date.
                fieldNames.add("case when stdate=srcauditdate then null else srcauditdate end srcauditdate");
                fieldNames.add("case when stdate=tarauditdate then null else tarauditdate end tarauditdate");
                // Flags '1' when the latest source audit date is after the latest target audit
                // date, meaning a source changed after the target was produced.
                fieldNames.add("case when srcauditdate>tarauditdate then '1' else '0' end as bizbillchange");
            }
            resultDs = resultDs.select(fieldNames.toArray(new String[0]));
        }
        return resultDs;
    }

    /**
     * 获取：行对数结果单据集
     */
    @Override
    public DataSet getDetailConResultDs() {
        //1、查询目标-单据
        DataSet targetDs = getDetailConTarResultDs();
        //2、查询来源-单据
        DataSet srcDs = getDetailConSrcResultDs();
        DataSet resultDs = null;
        // With no source set, every target row is kept as-is. The filler source columns give each
        // row an id of null, so diffJudge labels it as having no source bill.
        if(srcDs == null){
            //只有目标，补齐来源字段
            targetDs = targetDs.addField("0L","entryId");
            targetDs = targetDs.addField("null","id");
            targetDs = targetDs.addField("null","srcauditdate");
            targetDs = targetDs.addField("''","srcbillno");
            targetDs = targetDs.addField("1","entryseq");
            targetDs = targetDs.addField("0.0","srcqty");
            //这里得数据一定是单据对应的成本中心
            targetDs = targetDs.addField("'1'","billsrc");
            //直接赋值给返回结果集
            resultDs = targetDs;
        }else{
            //存在来源，以来源左关联目标
            srcDs = srcDs.filter("entryId>0");
            // The left join keeps every source line and attaches the target line whose
            // sourcebillentry equals its entryId. A null tarid means no target was generated for
            // that line.
            DataSet leftDs = srcDs.leftJoin(targetDs).on("entryId","sourcebillentry")
                    .select(
                            new String[]{"id","srcauditdate","srcbillno","billtype","billtypeName","manuorg","entryId","entryseq","srcqty","billsrc"}
                            ,new String[]{"tarbillno","tarid","tarqty","tarauditdate","sourcebillentry"}
                    ).finish();
            // When only differences are wanted, source lines with a matching target and equal
            // quantity are dropped. The target-only rows added below are not affected by this
            // flag.
            if(param.isShowdiffonly())
                leftDs = leftDs.filter("tarid is null or tarqty<>srcqty");
            //找出所有没有与来源对应上的，即只有目标存在的数据
            DataSet rightDs = srcDs.rightJoin(targetDs).on("entryId","sourcebillentry")
                    .select(
                            new String[]{"id","srcauditdate","srcbillno","entryId","entryseq","srcqty","billsrc"}
                            ,new String[]{"billtype","manuorg","billtypeName","tarbillno","tarid","tarqty","tarauditdate","sourcebillentry"}
                    ).finish().filter("id is null");
            // The right-side columns are reselected in the left-side order so the union lines up
            // column for column.
            resultDs = leftDs.union(rightDs.select(leftDs.getRowMeta().getFieldNames()));
        }
        return diffJudge(resultDs);
    }

    /**
     * Appends a diff flag, a suggestion and a reason to each detail row. It may also replace
     * manuorg and the audit dates, depending on the subclass and the org display setting.
     */
    private DataSet diffJudge(DataSet resultDs) {
        List<String> fieldNames = new ArrayList<>(Arrays.asList(resultDs.getRowMeta().getFieldNames()));
        if (this instanceof PlanBillNumCheckServiceImpl){
            fieldNames.remove("srcauditdate");
            fieldNames.remove("tarauditdate");
            fieldNames.add("null as srcauditdate");
            fieldNames.add("null as tarauditdate");
        }
        // The messages are loaded by resource key so they follow the user's language. They are
        // built once per call and embedded as literals in the expressions below.
        String srcNotExistsName = ResManager.loadKDString("源单不存在", "BaseNumCheckService_1",
                "macc-cad-business", new Object[0]);
        String qtyDiffName = ResManager.loadKDString("源单与成本归集单数量存在差异。", "BaseNumCheckService_2",
                "macc-cad-business", new Object[0]);
        String tarNotExistsName = ResManager.loadKDString("成本单据不存在。", "BaseNumCheckService_3",
                "macc-cad-business", new Object[0]);
        String csNotExistsName = ResManager.loadKDString("源单未找到匹配的成本中心。", "BaseNumCheckService_4",
                "macc-cad-business", new Object[0]);
        String suColName = ResManager.loadKDString("建议重新归集。", "BaseNumCheckService_5",
                "macc-cad-business", new Object[0]);
        String suCostcenterName = ResManager.loadKDString("请检查成本中心映射来源数据是否正确。", "BaseNumCheckService_6",
                "macc-cad-business", new Object[0]);
        // '1' marks any quantity mismatch. Rows where one side is missing carry a zero or null
        // quantity and are compared the same way.
        fieldNames.add("case when srcqty<>tarqty then '1' else '0' end diff");
        // Source rows with billsrc null came only from the entry-id query and not from the
        // cost-center query, so the suggestion is to check the cost-center source mapping. Any
        // other mismatch suggests collecting again.
        fieldNames.add(String.format("case when srcqty==tarqty then '' when id is not null and billsrc is null then '%s' else '%s' end suggest", suCostcenterName, suColName));
        if (!param.isShowBizOrg()){
            //不展示组织，置为0
            fieldNames.remove("manuorg");
            fieldNames.add("0L as manuorg");
        }
        // The first matching branch wins, so order matters. For example, a source row with billsrc
        // null and no target gets the cost-center reason, not the missing-target reason.
        fieldNames.add(String.format("case when id is not null and billsrc is null then '%s' " +
                "when tarid is null then '%s' " +
                "when id is null then '%s' " +
                "when srcqty<>tarqty then '%s' else '' end diffreason",
                csNotExistsName,tarNotExistsName,srcNotExistsName,qtyDiffName));
        resultDs = resultDs.select(fieldNames.toArray(new String[]{}));
        return resultDs;
    }


    /**
     * 子类返回：目标成本表单-明细对数结果集
     */
    public abstract DataSet getDetailConTarResultDs();


    /**
     * 子类返回：目标来源表单-明细对数结果集
     */
    public abstract DataSet getDetailConSrcResultDs();


    /**
     * 获取对应的归集方案数据集
     */
    protected Map<String, DataSet> getCollconfigsDataSet(LogarithmParam logarithmParam, String entity, boolean isDetail) {
        // Result maps each source entity id to the union of its queried rows across all configs
        // that use it.
        Map<String, DataSet> map = new HashMap<>(16);
        Long orgId = logarithmParam.getOrgId();
        String appNum = logarithmParam.getAppnum();
        ORMImpl impl = new ORMImpl();
        List<Long> costCenterIds = logarithmParam.getCostCenterIds();
        // A null cost-center list returns an empty map, and callers then return a null data set.
        if (costCenterIds == null){
            return map;
        }
        //获取归集方案
        //获取归集维度 成本对象
        if (logarithmParam.getCalcDimensionIds() == null){
            Map<String, DynamicObject> objRules = CostObjectHelper.getCostObjectRulesMap(orgId,costCenterIds);
            Set<Long> calcDimensionIds = new HashSet<>(10);
            Set<String> biztypes = new HashSet<>(10);
            objRules.values().forEach(p -> {
                calcDimensionIds.add(p.getLong("costcalcdimension"));
                biztypes.add(p.getString("biztype"));
            });
            logarithmParam.setCalcDimensionIds(calcDimensionIds);
            logarithmParam.setBiztypes(biztypes);
        }
        // Configs are looked up by org, calculation dimensions, target entity, app and biztypes.
        List<DynamicObject> collConfigList = ImportServiceHelper.getCollConfigs(orgId, null, logarithmParam.getCalcDimensionIds(), entity, appNum, null, logarithmParam.getBiztypes());
        if (CadEmptyUtils.isEmpty(collConfigList)) {
            return map;
        }
        // Per-config lookups keyed by config id, used below to build the query filters for each
        // config.
        Map<Long, Map<String, String>> collConfigMappingMap = ImportServiceHelper.getCollConfigMappingMap(collConfigList);
        Map<Long, Map<String, String>> collSelectValueMappingMap = ImportServiceHelper.getCollSelectValueMappingMap(collConfigList);
        Map<Long, List<QFilter>> collConfigFilterMap = ImportServiceHelper.getCollConfigFilterMap(collConfigList, entity);

        //获取成本中心来源数据映射：来源类型 -> 来源数据id集合
        if (logarithmParam.getCostCentersourceTypeDataMap() == null){
            // Keys have the form type@id. For example, a key of X@100 adds 100 to the set for type
            // X. Keys without a second part are skipped, and a non-numeric id part throws a
            // NumberFormatException.
            Map<String, List<DynamicObject>> costCenterSourceDataMap = LogarithmHelper.getCostCenterSourceDataMap(costCenterIds, logarithmParam);
            Map<String, Set<Long>> costCentersourceTypeDataMap = new HashMap<>(16);
            costCenterSourceDataMap.forEach((ccs,obj) -> {
                String[] srcDataStr = ccs.split("@");
                if (srcDataStr.length <2 ) return;
                String sourceType = srcDataStr[0];
                Long sourceData = Long.parseLong(srcDataStr[1]);
                costCentersourceTypeDataMap.computeIfAbsent(sourceType, p -> new HashSet<>(10)).add(sourceData);
            });
            logarithmParam.setCostCentersourceTypeDataMap(costCentersourceTypeDataMap);
        }

        //获取旧的归集范围map-entity,costcenter
        boolean isOldUserForSysParamBizRange = ImportServiceHelper.isOldUserForSysParamBizRange();
        Map<String, List<Long>> billRangeMap = isOldUserForSysParamBizRange ? OldCollectConfigHelper.getBillRangeMap(logarithmParam.getOrgId(), logarithmParam.getCostCenterIds(), entity,
                logarithmParam.getAppnum(), new CollectReport()) : null;



        collConfigList.forEach(config -> {
            long configId = config.getLong("id");
            String billno = config.getString("number");
            String targetBillEntity = config.getString("costbill.id");
            String sourceBillEntity = config.getString("sourcebill.id");
            String sourceBillEntityName = config.getString("sourcebill.name");
            // A non-empty bill type list from the param restricts which source entities are
            // queried.
            if (!CadEmptyUtils.isEmpty(param.getBillTypes())
                    && !param.getBillTypes().contains(sourceBillEntity)){
                return;
            }
            //旧版本归集范围：源单不在范围内则跳过
            Map<String, String> fieldMappingMap = collConfigMappingMap.get(configId);
            Map<String, String> selectValueMappingMap = collSelectValueMappingMap.get(configId);
            if (isOldUserForSysParamBizRange){
                // A "norange" key disables the range check. Otherwise the source entity must be
                // listed and have at least one cost center.
                if (billRangeMap != null && !(billRangeMap.containsKey("norange"))){
                    if (!billRangeMap.containsKey(sourceBillEntity)){
                        logger.info("源单：【"+sourceBillEntity+"】，不在目标单【"+targetBillEntity+"】设置的归集单据范围内");
                        return;
                    }else{
                        //存在，确认有需要归集的成本中心
                        List<Long> ccsIds = billRangeMap.get(sourceBillEntity);
                        if (CadEmptyUtils.isEmpty(ccsIds)) {
                            logger.info("源单：【"+sourceBillEntity+"】，目标单【"+targetBillEntity+"】，没有需要归集的成本中心");
                            return;
                        }
                    }
                }
            }
            //查询字段，需要增加来源类型
            DynamicObjectCollection fields = config.getDynamicObjectCollection("fieldmapentity");
            String selectFields = getQueryConfigFields(fields,sourceBillEntity,sourceBillEntityName,entity, isDetail);
            //按成本中心单据查询

            DataSet tempDataInCenterSet = null;
            // In entry-id mode, two queries run. One uses cost-center filters without entry ids
            // and marks its rows billsrc '1'. The other uses the entry ids. Entry rows already
            // found by the first query are removed by the join, so each entry appears once, and
            // rows found only by entry id keep billsrc null.
            if(!CadEmptyUtils.isEmpty(param.getEntryIds()) && "1".equals(param.getEntryIdSearchType())){
                //按照分录id范围查询，需要分单据查询+成本中心单据，避免重复数据
                List<QFilter> allQfInCenters = getConfigQFilter(logarithmParam, entity, sourceBillEntity, config, collConfigFilterMap, fieldMappingMap, selectValueMappingMap, false);
                List<QFilter> allQfInCenters2 = getConfigQFilter(logarithmParam, entity, sourceBillEntity, config, collConfigFilterMap, fieldMappingMap, selectValueMappingMap, true);
                logger.info("归集对数-查询源单，方案：{}，查询字段：{}，数据条件：{}",
                        new Object[]{billno,selectFields,allQfInCenters});
                DataSet costcenterDs = impl.queryDataSet("LogarithmHelper_getCollconfigsDataSet", sourceBillEntity, selectFields,allQfInCenters.toArray(new QFilter[0]),"",-1,null);
                //按成本中心条件查出的数据
                costcenterDs = costcenterDs.addField("'1'", "billsrc");
                DataSet entryDs = impl.queryDataSet("LogarithmHelper_getCollconfigsDataSet", sourceBillEntity, selectFields,allQfInCenters2.toArray(new QFilter[0]),"",-1,null);
                entryDs = entryDs.leftJoin(costcenterDs).on("entryId","entryId")
                        .select(entryDs.getRowMeta().getFieldNames(),new String[]{"billsrc"}).finish();
                entryDs = entryDs.filter("billsrc is null");
                tempDataInCenterSet = entryDs.union(costcenterDs);
            }else{
                // In the normal mode, a single query runs and every row is marked billsrc '1'.
                List<QFilter> allQfInCenters = getConfigQFilter(logarithmParam, entity, sourceBillEntity, config,collConfigFilterMap,fieldMappingMap,selectValueMappingMap,true);
                logger.info("归集对数-查询源单，方案：{}，查询字段：{}，数据条件：{}",
                        new Object[]{billno,selectFields,allQfInCenters});
                tempDataInCenterSet = impl.queryDataSet("LogarithmHelper_getCollconfigsDataSet", sourceBillEntity, selectFields,allQfInCenters.toArray(new QFilter[0]),"",-1,null);
                tempDataInCenterSet = tempDataInCenterSet.addField("'1'", "billsrc");
            }
            DataSet result = map.get(sourceBillEntity);
            // Several configs can share a source entity. Their rows are appended in the column
            // order of the first config's set.
            if (result != null) {
                tempDataInCenterSet = result.union(tempDataInCenterSet.select(result.getRowMeta().getFieldNames()));
            }
            map.put(sourceBillEntity, tempDataInCenterSet);
        });
        return map;
    }

    /**
     * Returns the helper's base filters followed by the date, warehouse-point and bill-type
     * filters this method adds. The entrySearch argument decides whether entry ids restrict the
     * query.
     */
    private List<QFilter> getConfigQFilter(LogarithmParam logarithmParam, String entity, String sourceBillEntity, DynamicObject config,
                                           Map<Long, List<QFilter>> collConfigFilterMap, Map<String, String> fieldMappingMap, Map<String, String> selectValueMappingMap,boolean entrySearch) {
        // The entry id list is copied only when entrySearch is true. Otherwise null is passed,
        // which leaves out the entry restriction.
        List<QFilter> collConfigFilterInCenter = ImportServiceHelper.getSrcQFiltersForNoTime(logarithmParam.getOrgId(),
                logarithmParam.getCostCenterIds(),
                logarithmParam.getBizorgIds(),
                config,
                collConfigFilterMap,
                fieldMappingMap,
                selectValueMappingMap,
                logarithmParam.getCostCentersourceTypeDataMap(),
                entrySearch ? new ArrayList<>(logarithmParam.getEntryIds()) : null,
                param.getCostaccountId(),
                null,
                logarithmParam.getAppnum(),
                null,
                new CollectReport(),
                null);
        // For the output bill, these two source entities are also restricted to rows whose bill
        // type form matches the source entity.
        if ("cad_factnedoutputbill".equals(entity) && ("im_mdc_mftmanuinbill".equals(sourceBillEntity)
                || "im_mdc_mftreturnbill".equals(sourceBillEntity))){
            collConfigFilterInCenter.add(new QFilter("billtype.billformid", "=", sourceBillEntity));
        }
        List<QFilter> extraQfilters = new ArrayList<>();
        String timeField = "";
        // Plan-type targets filter on the source field mapped to bizdate, and the others on the
        // field mapped to bookdate.
        if ("cad_plannedoutputbill".equals(entity) || "aca_matalloc".equals(entity) || "cad_planresource".equals(entity)) {
            timeField = fieldMappingMap.get("bizdate");
        }else{
            //按照入账日期映射的来源字段范围查询
            timeField = fieldMappingMap.get("bookdate");
        }
        QFilter timeFilter = null;
        // With no mapped date field, no time filter is added at all.
        if (!CadEmptyUtils.isEmpty(timeField)) {
            if ("cad_planresource".equals(entity)) {
                // Plan resources filter by the enabled, unclosed periods of the plan scheme
                // instead of by a date range.
                List<Long> periodIds = PlanFeeAllocHelper.getPlanSchemeEnableUnclosePeriods(logarithmParam.getPlanSchemeId());
                 timeFilter = new QFilter(fieldMappingMap.get("period"), "in", periodIds);
            } else {
                // The date range is half-open: it includes the start date and excludes the end
                // date.
                timeFilter = new QFilter(timeField, ">=", logarithmParam.getStartDate());
                timeFilter.and(new QFilter(timeField, "<", logarithmParam.getEndDate()));
            }
            extraQfilters.add(timeFilter);
        }
        // 实际资源消耗汇总 增加资源取数规则-仓库点逻辑
        if ("sca_resourceuse".equals(entity) && "pom_mftorderreport".equals(sourceBillEntity) && logarithmParam.getIsWareHousePoint()) {
            extraQfilters.add(new QFilter("sumentry.warehousepoint", "=", true));
        }
        // 资源消耗明细/汇总
        if ("sca_resourceuse".equals(entity)) {
            // Resource usage filters on docbilltype only when the source entity has that property.
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(sourceBillEntity);
            if (mainEntityType.findProperty("docbilltype") != null){
                extraQfilters.add(new QFilter("docbilltype.billformid", "=", sourceBillEntity));
            }
        }else if (!"aca_matalloc".equals(entity) && !"cad_factnedoutputbill".equals(entity)){
            // The bill type filter is skipped for this entity, for aca_matalloc, and for the
            // output bill, which gets its own filter above for two sources.
            if (sourceBillEntity.equals("cal_costadjust_subentity")){
                //成本调整-专项调整单不按单据类型过滤
            }else{
                //判断单据是否存在构建可引用单据类型过滤
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(sourceBillEntity);
                if (mainEntityType.findProperty("billtype") != null) {
                    extraQfilters.add(new QFilter("billtype.billformid", "=", sourceBillEntity));
                }
            }
        }
        //合并查询条件
        List<QFilter> allQfInCenters = new ArrayList<>(collConfigFilterInCenter.size() + extraQfilters.size());
        allQfInCenters.addAll(collConfigFilterInCenter);
        allQfInCenters.addAll(extraQfilters);
        return allQfInCenters;
    }

    /**
     * 获取归集方案需要查询的字段
     */
    private String getQueryConfigFields(DynamicObjectCollection fields,String sourceBillEntity,String sourceBillEntityName,String entity, boolean isDetail){
        //预设来源id，来源审核日期
        Set<String> srcFields = new HashSet<>(10);
        // A set holds the select items, so duplicates collapse and their order is not fixed.
        // Callers read the columns by alias, never by position.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(sourceBillEntity);
        srcFields.add("id");
        srcFields.add(String.format("%s as srcauditdate", getSrcAuditDateField(mainEntityType,fields)));
        // Detail queries add a bill number so users can find the source. An empty string is used
        // when the entity has neither billno nor number.
        if (isDetail){
            //查询编码用户定位
            if ( mainEntityType.findProperty("billno") != null) {
                srcFields.add("billno as srcbillno");
            } else if (mainEntityType.findProperty("number") != null) {
                srcFields.add("number AS srcbillno");
            }else{
                srcFields.add("'' AS srcbillno");
            }
        }
        // The bill type comes from a billtype or docbilltype reference when the property holds a
        // DynamicObject. Otherwise the entity id and name are used as literals.
        if (sourceBillEntity.equals("cal_costadjust_subentity")){
            //成本调整-专项调整单，单据类型取来源单据本身
            srcFields.add("'" + sourceBillEntity + "' AS billtype ");
            srcFields.add("'" + sourceBillEntityName + "' AS billtypeName ");
        } else if (mainEntityType.findProperty("billtype") != null && mainEntityType.findProperty("billtype").getPropertyType().getName().endsWith("DynamicObject")) {
            srcFields.add("billtype.billformid AS billtype ");
            srcFields.add("billtype.billformid.name AS billtypeName ");
        }else if(mainEntityType.findProperty("docbilltype") != null && mainEntityType.findProperty("docbilltype").getPropertyType().getName().endsWith("DynamicObject")) {
            srcFields.add("docbilltype.billformid AS billtype ");
            srcFields.add("docbilltype.billformid.name AS billtypeName ");
        } else {
            srcFields.add("'" + sourceBillEntity + "' AS billtype ");
            srcFields.add("'" + sourceBillEntityName + "' AS billtypeName ");
        }
        //manuorg取目标字段映射的来源字段，没有映射则为0
        String manuorgField = getSrcFieldByTar(fields, "manuorg");
        if (CadEmptyUtils.isEmpty(manuorgField)) {
            srcFields.add("0L as manuorg");
        }else{
            srcFields.add(manuorgField+" as manuorg");
        }
        //明细查询单据得分录字段，需要区分分录、子分录
        Tuple2<String,String> entryTuple2 = getSrcFieldEntity(fields,mainEntityType);
        if (!StringUtils.isEmpty(entryTuple2.t1)) {
            if (!StringUtils.isEmpty(entryTuple2.t2)) {
                srcFields.add(String.format("%s.%s.id as entryId", entryTuple2.t1,entryTuple2.t2));
                if (isDetail) {
                    srcFields.add(String.format("%s.%s.seq as entryseq", entryTuple2.t1,entryTuple2.t2));
                }
            } else {
                //单层分录，只查询到分录层
                srcFields.add(entryTuple2.t1 + ".id AS entryId");
                if (isDetail){
                    srcFields.add(entryTuple2.t1 + ".seq AS entryseq");
                }
            }
        } else {
            // Bills without entry-level mappings use the header id as entryId with sequence 1, so
            // they still pass the entryId>0 filters.
            srcFields.add("id AS entryId");
            if (isDetail) {
                srcFields.add("1 AS entryseq");
            }
        }
        //数量，多个字段求和
        srcFields.add(getQtyFields(entity,fields));
        // Material allocation targets also need the cost object, post date, cost, project and
        // status.
        if ("aca_matalloc".equals(entity) || "sca_matalloc".equals(entity)) {
            //成本对象、过账日期、来源成本、项目、单据状态
            srcFields.add("bizentityobject AS bizobject");
            srcFields.add("bookdate");
            srcFields.add("entry.actualcost as srcamt");
            srcFields.add("entry.project as project");
            srcFields.add("billstatus");
        }
        return String.join(",", srcFields);
    }


    /**
     * 来源日期字段，优先取审核日期，其次记账日期，都没有取目标业务日期的映射
     */
    private String getSrcAuditDateField(MainEntityType mainEntityType,DynamicObjectCollection fields) {
        // The first property found is used: auditdate, then bookdate, then the source field mapped
        // to bizdate. If none exists, a null literal column is returned.
        if (mainEntityType.findProperty("auditdate") != null) {
            return "auditdate";
        } else if (mainEntityType.findProperty("bookdate") != null) {
            return "bookdate";
        } else {
            //取目标业务日期映射的来源字段，没有映射则为空
            String bizdate = getSrcFieldByTar(fields, "bizdate");
            if (!StringUtils.isEmpty(bizdate)){
                return bizdate;
            }else{
                return "null";
            }
        }
    }


    /**
     * 根据目标单据，构建来源数量字段，多个字段相加
     */
    private String getQtyFields(String entity,DynamicObjectCollection fields) {
        // The listed names are target-side fields. Their mapped source fields are added together.
        // For example, sca_resourceuse with facthour mapped to a.x, factuse mapped to a.y and
        // factbatch unmapped gives "a.x+a.y as srcqty".
        List<String> list = new ArrayList<>(10);
        // 计划产量汇总单/计划资源
        // 实际产量汇总单
        // 资源消耗
        // 物料消耗汇总
        // 物料消耗分配单，字段分配数量
        switch (entity){
            case "cad_plannedoutputbill":
            case "cad_planresource":
                list.add("qty");
                break;
            case "cad_factnedoutputbill":
                list.add("completeqty");
                break;
            case "sca_resourceuse":
                list.add("entryentity.facthour");
                list.add("entryentity.factuse");
                list.add("entryentity.factbatch");
                break;
            case "sca_matusecollect":
            case "aca_matusecollect":
                list.add("entryentity.qty");
                break;
            case "aca_matalloc":
            case "sca_matalloc":
                list.add("useqty");
                break;
        }
        StringBuilder sbField = new StringBuilder();
        for (String fieldName : list) {
            String sourceField = getSrcFieldByTar(fields, fieldName);
            // Unmapped target fields are skipped. When none are mapped, or the entity is not
            // listed, the expression is the constant 0.0.
            if (sourceField == null){
                continue;
            }
            if (sbField.length() > 0 ){
                sbField.append("+");
            }
            sbField.append(sourceField);
        }
        if(sbField .length() > 0){
            sbField.append(" as srcqty");
        }else{
            //没有填数量字段，数量缺省返回0
            sbField.append("0.0 as srcqty");
        }
        return sbField.toString();
    }


    /**
     * 根据归集方案，读取分录，子分录字段。
     */
    private Tuple2<String, String> getSrcFieldEntity(DynamicObjectCollection fields,MainEntityType mainEntityType) {
        // Collects only directly mapped source fields, those with selectvalue "0". A mapping may
        // list several fields separated by commas.
        Set<String> values = new HashSet<>(16);
        String entryEntity = "";
        String subEntryEntity = "";
        for (DynamicObject obj : fields) {
            String sourcefield = obj.getString("sourcefield");
            String selectValue = obj.getString("selectvalue");
            //只取字段映射的来源字段
            if ("0".equals(selectValue) && !StringUtils.isEmpty(sourcefield)) {
                String[] splitValue = sourcefield.split(",");
                values.addAll(Arrays.asList(splitValue));
            }
        }
        //同一单据最多有两层分录，这里从字段中取
        for (String value : values) {
            // The entry is taken from whichever dotted field the set yields first. A later path
            // with three or more parts becomes the sub-entry only if its middle part names an
            // entity whose parent is that entry. For example, entryentity.sub.qty gives
            // entryentity and sub.
            if (CadEmptyUtils.isEmpty(entryEntity) && value.contains(".")) {
                entryEntity = value.split("\\.")[0];
            }
            if (CadEmptyUtils.isEmpty(subEntryEntity) && value.split("\\.").length >= 3) {
                String[] split = value.split("\\.");
                String subEntry = split[1];
                //获取单据的子分录的配置，查看父实体是否为当前分录
                Map<String, EntityType> allEntities = mainEntityType.getAllEntities();
                EntityType childreportentity = allEntities.get(subEntry);
                if (childreportentity != null && childreportentity.getParent() != null){
                    if (entryEntity.equals(childreportentity.getParent().getName())){
                        subEntryEntity = subEntry;
                    }
                }
            }
        }
        // Empty strings in the result mean no entry or no sub-entry was found.
        Tuple2<String, String> entryTuple2 = new Tuple2<>(entryEntity, subEntryEntity);
        return entryTuple2;
    }


    /**
     * 获取归集方案中，目标字段指向的来源字段
     */
    private String getSrcFieldByTar(DynamicObjectCollection fields, String field) {
        // Returns the source field of the first mapping row for this target field whose
        // selectvalue is not "1", or null if there is none.
        for (DynamicObject obj : fields) {
            String costfield = obj.getString("costfield");
            String sourcefield = obj.getString("sourcefield");
            String selectValue = obj.getString("selectvalue");
            if (field.equals(costfield) && !"1".equals(selectValue)) {
                return sourcefield;
            }
        }
        return null;
    }


    /**
     * 根据单据来源表单id，获取对应表单归集方案的汇总数据
     *
     * @param billEntity 来源单据表单id
     * @return 来源单据数据
     */
    protected DataSet getTotalSrcDataSetByBill(String billEntity) {
        // The argument is used as the target entity for the config lookup. Each per-source set
        // that has entryId is collapsed so rows differing only by manuorg become one row with the
        // largest manuorg. For example, rows with manuorg 10 and 20 become one row with manuorg
        // 20. The method returns null when no config produced data.
        Map<String, DataSet> collConfigDataSetMap = getCollconfigsDataSet(param, billEntity, false);
        DataSet dataSet = null;
        if (!collConfigDataSetMap.isEmpty()) {
            for (DataSet tempDataSet : collConfigDataSetMap.values()) {
                if (tempDataSet.getRowMeta().getFieldIndex("entryId", false) >= 0){
                    //有entryId，按除manuorg外的字段分组去重
                    List<String> fieldNames = new ArrayList<>(Arrays.asList(tempDataSet.getRowMeta().getFieldNames()));
                    fieldNames.remove("manuorg");
                    tempDataSet = tempDataSet.groupBy(fieldNames.toArray(new String[0])).max("manuorg").finish();
                }
                if (dataSet == null) {
                    dataSet = tempDataSet;
                } else {
                    dataSet = DataSetUtils.union(dataSet, tempDataSet);
                }
            }
        }
        return dataSet;
    }

    /**
     * 根据单据来源表单id，获取对应表单归集方案的明细数据
     *
     * @param billEntity 来源单据表单id
     * @return 来源单据数据
     */
    protected DataSet getDetailSrcDataSetByBill(String billEntity) {
        // Same merge as the summary version, but it queries with detail fields, adding srcbillno
        // and entryseq, which therefore also take part in the grouping key.
        Map<String, DataSet> collConfigDataSetMap = getCollconfigsDataSet(param, billEntity, true);
        DataSet dataSet = null;
        if (!collConfigDataSetMap.isEmpty()) {
            for (DataSet tempDataSet : collConfigDataSetMap.values()) {
                if (tempDataSet.getRowMeta().getFieldIndex("entryId", false) >= 0){
                    //有entryId，按除manuorg外的字段分组去重
                    List<String> fieldNames = new ArrayList<>(Arrays.asList(tempDataSet.getRowMeta().getFieldNames()));
                    fieldNames.remove("manuorg");
                    tempDataSet = tempDataSet.groupBy(fieldNames.toArray(new String[0])).max("manuorg").finish();
                }
                if (dataSet == null) {
                    dataSet = tempDataSet;
                } else {
                    dataSet = DataSetUtils.union(dataSet, tempDataSet);
                }
            }
        }
        return dataSet;
    }

}
