/*
 * Runs the production collection engine for one calculation org, cost account, period, set of
 * manufacturing orgs and cost centers, one target entity and one app. buildEngine fixes those
 * values in a shared context. getTargetDynamicObject then loads the valid collection configs and
 * reads their field, select-value and rule mappings. It queries source bills per config through
 * getSrcDynamicObjectList and passes them, in batches, to the transfer strategy for the target
 * entity. The instance caches the config list, and getSrcDynamicObjectList reads that cache
 * directly, so it must run after the list is set. The context carries cost-center source data,
 * field-to-entity and flex-field maps, the old-user flag and the bill range map from the query
 * phase into the transfer strategy.
 */
package kd.macc.cad.business.config.engine;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.business.config.costcenter.CostCenterRelationService;
import kd.macc.cad.business.config.engine.filter.CollConfigFilterService;
import kd.macc.cad.business.config.engine.formula.CollConfigFormulaService;
import kd.macc.cad.business.config.engine.helper.CollectEngineHelper;
import kd.macc.cad.business.config.engine.mapping.CollConfigMappingService;
import kd.macc.cad.business.config.service.CommonCollConfigService;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.helper.AccountViewHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.MfgfeeBillImportHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MaterialPropHelper;

/**
 * 生产归组分摊集成规则引擎
 */
public class CollConfigEngine {

    private static final Log logger = LogFactory.getLog(CollConfigEngine.class);

    private CollConfigFilterService filterService;

    private CollConfigFormulaService formulaService;

    private CollConfigMappingService mappingService;

    private CostCenterRelationService costCenterRelationService;

    /**
     * Cached once getTargetDynamicObject has stored a non-empty list; getValidCollConfigList then
     * returns it unchanged, ignoring any allCollConfigIds passed on later calls.
     * getSrcDynamicObjectList iterates this field, so it fails if called before the list is set.
     */
    private List<DynamicObject> collConfigList;

    /**
     * Holds the run parameters and the per-run maps filled during the query phase, and is handed
     * to every doTransfer call.
     */
    private CollConifgContext context;

    //归集规则集合
    private Map<String, DynamicObject> rulesMap;

    /**
     * Private so instances come only from buildEngine, which fills every service and the context.
     */
    private CollConfigEngine() {

    }

    /**
     * 初始化生产归组分摊集成规则引擎
     *
     * @return 引擎
     */
    public static CollConfigEngine buildEngine(
            Long calOrgId,
            Long costAccountId,
            Long curPeriodId,
            Long[] manuOrgIds,
            Long[] costCenterIds,
            String targetEntityType,
            Map<String, DynamicObject> rulesMap,
            String appnum
    ) {

        // Each call builds fresh services and a fresh context, so engines never share state;
        // rulesMap is kept by reference and read later for calculation dimensions.
        CollConfigEngine engine = new CollConfigEngine();
        engine.filterService = new CollConfigFilterService();
        engine.formulaService = new CollConfigFormulaService();
        engine.mappingService = new CollConfigMappingService();
        engine.costCenterRelationService = new CostCenterRelationService();
        engine.rulesMap = rulesMap;
        engine.context = new CollConifgContext();
        CollConifgParam param = new CollConifgParam();

        param.setAppnum(appnum);
        param.setCalOrgId(calOrgId);
        param.setCostAccountId(costAccountId);
        param.setCurPeriodId(curPeriodId);
        param.setManuOrgIds(manuOrgIds);
        param.setCostCenterIds(costCenterIds);
        param.setTargetEntity(targetEntityType);

        // Every later step reads org, account, period, centers, target and app from this param.
        // Cost center ids in it can be replaced while the query loop runs.
        engine.context.setParam(param);

        return engine;
    }


    /**
     * 获取可计算的归集配置列表
     *
     * @return 可计算的归集配置列表
     */
    public List<DynamicObject> getValidCollConfigList(Set<Long> allCollConfigIds) {
        // Only a non-empty cached list short-circuits; an empty or null cache repeats the query on
        // every call.
        if (collConfigList != null && collConfigList.size() > 0) {
            return collConfigList;
        }

        // Distinct costcalcdimension values of the rules become the dimension filter; for example
        // rules with dimensions 5, 5 and 7 give the set {5, 7}.
        List<DynamicObject> values = new ArrayList<>(rulesMap.values());
        Set<Long> calcDimensionIds = new HashSet<>(10);
        values.forEach(p -> calcDimensionIds.add(p.getLong("costcalcdimension")));

        return CommonCollConfigService.getCollConfigs(
                context.getParam().getCalOrgId(),
                context.getParam().getCostAccountId(),
                calcDimensionIds,
                context.getParam().getTargetEntity(),
                context.getParam().getAppnum(),
                allCollConfigIds
        );
    }


    /**
     * 根据归集配置获取归集目标单(外部调用归集用)
     *
     * @param collectReport     报告
     * @param mftOrderEntryIds  制造令（工序）ID
     * @param collectParamMap   生产归集方案信息
     * @return TransferResult 转换结果
     */
    public TransferResult getTargetDynamicObject(CollectReport collectReport,
                                                 List<Long> mftOrderEntryIds,
                                                 Map<String, Object> collectParamMap) {
        // Delegates with a null config id set; how null is treated is left to
        // CommonCollConfigService.getCollConfigs.
        return getTargetDynamicObject(collectReport, mftOrderEntryIds, collectParamMap, null);
    }


    /**
     * 根据归集配置获取归集目标单(外部调用归集用)
     *
     * @param collectReport     报告
     * @param mftOrderEntryIds  制造令（工序）ID
     * @param collectParamMap   生产归集方案信息
     * @param allCollConfigIds  归集配置ID集合
     * @return TransferResult 转换结果
     */
    public TransferResult getTargetDynamicObject(CollectReport collectReport,
                                                 List<Long> mftOrderEntryIds,
                                                 Map<String, Object> collectParamMap,
                                                 Set<Long> allCollConfigIds) {

        // Returned as is on the early exits below, so callers get empty maps rather than null when
        // there are no configs or no source data.
        TransferResult transferResult = new TransferResult();

        // 1 计算归集配置
        collConfigList = getValidCollConfigList(allCollConfigIds);
        // Stores the list on the instance first, because getSrcDynamicObjectList reads the field
        // rather than a parameter.
        if (CadEmptyUtils.isEmpty(collConfigList)) {
            return transferResult;
        }

        //2 归集配置约束
        //2.1 获取归集配置字段映射(配置字段key-源单字段value集合)
        Map<Long, Map<String, String>> collConfigMappingMap
                = mappingService.getCollConfigMappingMap(collConfigList);
        //2.2 选择型字段映射（以防选择型字段映射中无法关联到字段枚举）
        Map<Long, Map<String, String>> collSelectValueMappingMap
                = mappingService.getCollSelectValueMappingMap(collConfigList);
        //2.3 获取配置规则字段映射
        Map<Long, Map<String, String>> collConfigRuleMappingMap
                = mappingService.getCollConfigRuleMappingMap(collConfigList);
        //2.4 获取源单单据数据
        Map<DynamicObject, List<DynamicObject>> srcDynamicObjectMap
                = getSrcDynamicObjectList(
                        collConfigMappingMap,
                        collSelectValueMappingMap,
                        collConfigRuleMappingMap,
                        collectReport,
                        mftOrderEntryIds,
                        collectParamMap
        );
        // Empty only when no config passed the range, select-field and query steps; configs with
        // zero rows still appear as keys with empty lists.
        if (CadEmptyUtils.isEmpty(srcDynamicObjectMap)) {
            return transferResult;
        }

        //3 归集数据
        //3.1 获取对应目标单处理策略类
        IBillTransfer billTransfer = IBillTransfer.getTransferInstance(context.getParam().getTargetEntity(),
                context.getParam().getAppnum());
        //3.2 根据目标单处理策略类实现单据归集
        for (Map.Entry<DynamicObject, List<DynamicObject>> srcDynamicObject : srcDynamicObjectMap.entrySet()) {
            // Each config is transferred separately, and its target bills are grouped under that
            // config in the result.
            DynamicObject config = srcDynamicObject.getKey();
            List<DynamicObject> resResults = srcDynamicObject.getValue();

            // Gives configs without source rows an empty inner map, so callers can tell which
            // configs were processed.
            if (CadEmptyUtils.isEmpty(resResults)) {
                transferResult.getConfigSrcAndTargetBillMap().computeIfAbsent(config, p -> new HashMap<>());
                continue;
            }

            // Lists.partition splits the rows into consecutive sublists of at most 10000; 25,000
            // rows give batches of 10000, 10000 and 5000. That means three doTransfer calls whose
            // results are merged into one inner map, a later batch replacing any equal key from an
            // earlier one.
            List<List<DynamicObject>> listList = Lists.partition(resResults, 10000);
            for (List<DynamicObject> list : listList) {
                BillTransferResult result
                        = billTransfer.doTransfer(list.toArray(new DynamicObject[0]), config, context);
                transferResult.getConfigSrcAndTargetBillMap().computeIfAbsent(config, p -> new HashMap<>())
                        .putAll(result.getSrcAndTargetBillsMap());
            }
        }

        // The mapping maps are copied only on this full path; the early returns leave them empty
        // in the result.
        transferResult.getCollConfigMappingMap().putAll(collConfigMappingMap);
        transferResult.getCollConfigRuleMappingMap().putAll(collConfigRuleMappingMap);

        return transferResult;
    }


    /**
     * 查询归集配置对应的数据
     *
     * @param collConfigMappingMap        归集配置字段映射
     * @param collSelectValueMappingMap   归集配置选择字段值映射
     * @param collConfigRuleMappingMap    归集配置规则字段映射
     * @param collectReport               报告
     * @param mftOrderEntryIds            制造令（工序）ID
     * @param collectParamMap             生产归集方案信息
     * @return Map<DynamicObject, List<DynamicObject>> 对应数据
     */
    public Map<DynamicObject, List<DynamicObject>> getSrcDynamicObjectList(
            Map<Long, Map<String, String>> collConfigMappingMap,
            Map<Long, Map<String, String>> collSelectValueMappingMap,
            Map<Long, Map<String, String>> collConfigRuleMappingMap,
            CollectReport collectReport,
            List<Long> mftOrderEntryIds,
            Map<String, Object> collectParamMap) {

        // Keyed by config object, with one list of queried source rows per config that produced
        // select fields.
        Map<DynamicObject, List<DynamicObject>> resultMap = new HashMap<>(16);

        // 1 获取源单过滤条件
        Map<Long, List<QFilter>> collConfigFilterMap = filterService.getCollConfigFilterMap(collConfigList);
        //提前查询成本中心的设置
        List<Map<String, Date>> importScopeDate = SysParamHelper.getImportScopeDate(context.getParam().getCalOrgId(),
                context.getParam().getAppnum());//获取参数设置导入范围
        // Cost-center source data is fetched once for all configs, limited by the import scope
        // dates from the system parameters.
        Map<String, List<DynamicObject>> costCenterSourceDataMap = costCenterRelationService
                .getCostCenterSourceDataMap(context.getParam().getCostCenterIds(),importScopeDate);//按导入范围过滤
        context.setCostCenterSourceDataMap(costCenterSourceDataMap);
        //成本中心按《源单类型编码,[源单id]》分组
        Map<String, Set<Long>> costCentersourceTypeDataMap = new HashMap<>(16);
        // Keys are split on '@' into source type and source id; "X@1001" adds 1001 to the set
        // under "X". Keys with fewer than two parts are skipped, parts after the second are
        // ignored, and a non-numeric second part throws NumberFormatException.
        costCenterSourceDataMap.forEach((ccs, obj) -> {
            String[] srcDataStr = ccs.split("@");
            if (srcDataStr.length < 2) {
                return;
            }
            String sourceType = srcDataStr[0];
            Long sourceData = Long.parseLong(srcDataStr[1]);

            costCentersourceTypeDataMap.computeIfAbsent(sourceType, p -> new HashSet<>(10)).add(sourceData);
        });
        // 获取业务单据导入范围
        Boolean isOldUserForSysParamBizRange = ImportServiceHelper.isOldUserForSysParamBizRange();
        // The bill range map is built only when the old-user flag is true; otherwise it stays null
        // and the range check in the loop is skipped.
        Map<String, List<Long>> billRangeMap = isOldUserForSysParamBizRange.booleanValue()
                ? getBillRangeMap(context.getParam().getCalOrgId(),
                Arrays.asList(context.getParam().getCostCenterIds()), context.getParam().getTargetEntity(),
                context.getParam().getAppnum(), collectReport) : null;
        // 制造费用单元数据
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("cad_mfgfeebill");

        // 2 对每个归集配置进行处理
        collConfigList.forEach(config -> {
            // The mapping lookups may return null for a config missing from the maps; the voucher
            // branch iterates fieldMappingMap.
            long configId = config.getLong("id");
            String targetBillEntity = config.getString("costbill.id");
            String sourceBillEntity = config.getString("sourcebill.id");
            Map<String, String> fieldMappingMap = collConfigMappingMap.get(configId);
            Map<String, String> selectValueMappingMap = collSelectValueMappingMap.get(configId);
            Map<String, String> ruleMappingMap = collConfigRuleMappingMap.get(configId);

            // A "norange" key, set by getBillRangeMap for targets without a range parameter, turns
            // the range check off. Inside the lambda, return skips only the current config.
            if (isOldUserForSysParamBizRange && billRangeMap != null && !billRangeMap.containsKey("norange")) {
                // 先判断源单类型是否在目标单设置的范围内
                if (!billRangeMap.containsKey(sourceBillEntity)) {
                    logger.info("源单：【" + sourceBillEntity + "】，"
                            + "不在目标单【" + targetBillEntity + "】设置的归集单据范围内");
                    return;
                }
                // 判断此源单是否有符合要归集的成本中心
                List<Long> ccsIds = billRangeMap.get(sourceBillEntity);
                // When the source bill has centers in range, they replace the cost center ids on
                // the shared param. The replacement stays there for later configs in this loop,
                // including ones that skip this branch, and for later calls on this engine.
                if (CadEmptyUtils.isEmpty(ccsIds)) {
                    logger.info("源单：【" + sourceBillEntity + "】，"
                            + "目标单【" + targetBillEntity + "】，"
                            + "没有需要归集的成本中心");
                    return;
                }
                // 找到需要归集的成本中心后，重新设置
                context.getParam().setCostCenterIds(ccsIds.toArray(new Long[0]));
            }

            // 2.1 通过归集配置获取源单过滤条件
            List<QFilter> collConfigFilter = ImportServiceHelper.getSrcQFilters(
                    context.getParam().getCalOrgId(),
                    Arrays.asList(context.getParam().getCostCenterIds()),
                    context.getParam().getManuOrgIds() == null ? null
                            : Arrays.asList(context.getParam().getManuOrgIds()),
                    config,
                    collConfigFilterMap,
                    fieldMappingMap,
                    selectValueMappingMap,
                    costCentersourceTypeDataMap,
                    mftOrderEntryIds,
                    collectParamMap,
                    context.getParam().getCostAccountId(),
                    context.getParam().getCurPeriodId(),
                    context.getParam().getAppnum(),
                    context.getConfigProEntryIdWorkCenterMap(),
                    collectReport
            );
            //制造费用归集的源单查询条件需要特殊处理
            if ("cad_mfgfeebill".equals(targetBillEntity)) {
                // 凭证需要特殊处理
                if ("gl_voucher".equals(sourceBillEntity)) {
                    //账簿
                    DynamicObject accountBook = config.getDynamicObject("accountbook");
                    // Without an account book the org id falls back to 0, so the filter matches
                    // org 0.
                    long orgId = accountBook == null ? 0 : accountBook.getLong("org.id");
                    // Account and period conditions are added to this filter further down, before
                    // it joins the config's filter list.
                    QFilter mfgVouCherQF = new QFilter("org", "in", orgId);
                    // 配置中明细科目的ID
                    Set<Long> origAccountViewIds = new HashSet<>(16);
                    // Each entry of the multi-select accountviews holds its account in
                    // fbasedataid; the set drops repeats.
                    DynamicObjectCollection collection = config.getDynamicObjectCollection("accountviews");
                    for (DynamicObject dynamicObject : collection) {
                        origAccountViewIds.add(dynamicObject.getDynamicObject("fbasedataid").getLong("id"));
                    }
                    // 配置中的当前期间
                    DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(context.getParam().getCostAccountId());
                    // Falls back to period 0 when the cost account has no current period; that
                    // value drives both the account conversion and the period filter.
                    Long currPeriodId =  currentPeriod == null ? 0 : (Long) currentPeriod.getLong("id");
                    //以主组织转换会计期间id为维度，转换配置中的会计科目id
                    Set<Long> transAccountViewIds = MfgfeeBillImportHelper
                            .tranAccountViewIds(origAccountViewIds, currPeriodId);
                    // 获取转换后的最底层明细科目ID
                    Set<Long> leafAccountViewIds = AccountViewHelper.getLeafAccountViewByIds(transAccountViewIds);
                    logger.info("原科目==>{},查询到的叶子节点科目==>{}",transAccountViewIds,leafAccountViewIds);
                    // 遍历字段映射
                    for (Map.Entry<String, String> entry : fieldMappingMap.entrySet()) {
                        // Only fields mapped to entries.assgrp get a base entity. lot is bound to
                        // bd_lot directly, and other keys are looked up on cad_mfgfeebill. A
                        // property that is missing or not basedata is skipped, because instanceof
                        // is false for null.
                        if ("entries.assgrp".equals(entry.getValue())) {
                            // 批号参数特殊处理
                            if ("lot".equals(entry.getKey())) {
                                context.getFieldEntityMap().put(entry.getKey(), "bd_lot");
                                continue;
                            }
                            IDataEntityProperty property = dataEntityType.findProperty(entry.getKey());
                            if (property instanceof BasedataProp) {
                                String baseEntityId = ((BasedataProp) property).getBaseEntityId();
                                context.getFieldEntityMap().put(entry.getKey(), baseEntityId);
                            }
                        }
                    }
                    //设置辅助项字段
                    Set<String> entityNumSet = new HashSet<>(16);
                    // 根据最底层明细科目获取辅助项
                    QFilter accFilter = new QFilter("id","in", leafAccountViewIds);
                    // Reads, for every leaf account, the value type and the value-source entity
                    // number of each of its check items.
                    DataSet viewAsstactitemDs = QueryServiceHelper.queryDataSet(
                            "getAccountViewAsstactitem",
                            "bd_accountview",
                            "checkitementry.asstactitem.valuetype as valuetype,"
                                    + "checkitementry.asstactitem.valuesource.number AS entityNum",
                            new QFilter[]{ accFilter }, null);
                    viewAsstactitemDs.forEach(s -> {
                        String valueType = s.getString("valuetype");
                        // Value type "2" is recorded as bos_assistantdata_detail; any other type
                        // uses the value source number. The set keeps each entity once across all
                        // accounts.
                        if ("2".equals(valueType)) {
                            entityNumSet.add("bos_assistantdata_detail");
                        } else {
                            entityNumSet.add(s.getString("entityNum"));
                        }
                    });
                    // 获取对应的辅助项字段关系集合
                    Map<String, List<String>> flexFieldMap = MfgfeeBillImportHelper.getFlexFieldMap(entityNumSet.toArray(new String[0]));
                    // Merged into the shared context, so a later voucher config replaces entries
                    // with the same entity key.
                    context.getFlexFieldMap().putAll(flexFieldMap);
                    // 凭证过滤条件：科目与期间
                    mfgVouCherQF.and(new QFilter("entries.account", "in", leafAccountViewIds));
                    mfgVouCherQF.and(new QFilter("period.id", "=", currPeriodId));
                    collConfigFilter.add(mfgVouCherQF);
                } else if ("ap_finapbill".equals(sourceBillEntity)) {
                    //财务云采购应付单
                    DynamicObject costAcount = config.getDynamicObject("costaccount");
                    // For payable bills the org comes from the cost account's calculation org,
                    // with 0 when the cost account is absent.
                    long orgId = costAcount == null ? 0 : costAcount.getLong("calorg.id");
                    QFilter mfgVouCherQF = new QFilter("org", "in", orgId);
                    //归集数据类型（加工费用/运杂费用）
                    String srcDataType = config.getString("srcdatatype");
                    // processfee keeps rows whose expense item is 0 and freightfee keeps rows with
                    // a non-zero one; any other value leaves only the org condition.
                    if ("processfee".equals(srcDataType)) {
                        mfgVouCherQF.and("detailentry.expenseitem", "=", 0L);
                    } else if ("freightfee".equals(srcDataType)) {
                        mfgVouCherQF.and("detailentry.expenseitem", "!=", 0L);
                    }
                    collConfigFilter.add(mfgVouCherQF);
                } else if ("ap_busbill".equals(sourceBillEntity)) {

                    //业务应付单
                    DynamicObject costAcount = config.getDynamicObject("costaccount");
                    // Same rule as the finance payable branch, but this bill keeps the expense
                    // item under entry.e_expenseitem.
                    long orgId = costAcount == null ? 0 : costAcount.getLong("calorg.id");
                    QFilter mfgVouCherQF = new QFilter("org", "in", orgId);
                    //归集数据类型（加工费用/运杂费用）
                    String srcDataType = config.getString("srcdatatype");
                    if ("processfee".equals(srcDataType)) {
                        mfgVouCherQF.and("entry.e_expenseitem", "=", 0L);
                    } else if ("freightfee".equals(srcDataType)) {
                        mfgVouCherQF.and("entry.e_expenseitem", "!=", 0L);
                    }
                    collConfigFilter.add(mfgVouCherQF);
                }
            }
            //2.2 获取源单查询字段
            String selectFields
                    = CollectEngineHelper.getSrcSelectFields(config, fieldMappingMap, ruleMappingMap);
            // With no select fields the config gets no entry in resultMap, so
            // getTargetDynamicObject never records it in its result.
            if (CadEmptyUtils.isEmpty(selectFields)) {
                return;
            }
            logger.info("查询源单过滤条件：{}", collConfigFilter);

            // 2.3 查询源单
            DynamicObjectCollection resResults
                    = QueryServiceHelper.query(sourceBillEntity, selectFields, collConfigFilter.toArray(new QFilter[0]));
            //查询物料属性特殊处理
            MaterialPropHelper.queryMaterialPropAndSet(resResults, selectFields);

            // Adds a key even for zero rows, which is why getTargetDynamicObject sees such configs
            // with empty lists.
            resultMap.computeIfAbsent(config, cf -> new ArrayList<>()).addAll(resResults);
        });

        // Stored after the loop, so transfer strategies read the flag and the range map, which is
        // null when the flag was false.
        context.setOldUser(isOldUserForSysParamBizRange);
        context.setBillRangeMap(billRangeMap);

        return resultMap;
    }


    /**
     * 获取业务单据导入范围
     * @param accountOrg 归集核算组织
     * @param costCenters 归集成本中心
     * @param targetEntity 目标单据实体
     * @param appNum 应用编码
     * @param collectReport 日志
     * @return 范围集合
     */
    private Map<String, List<Long>> getBillRangeMap(Long accountOrg, List<Long> costCenters,
                                                    String targetEntity, String appNum, CollectReport collectReport) {
        // Never null. An empty target entity returns this empty map without "norange", and then
        // the loop skips every config because no source entity is in range.
        Map<String, List<Long>> billRangeMap = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(targetEntity)) {
            return billRangeMap;
        }
        // Each known target picks the system-parameter key whose range
        // ImportServiceHelper.getInnerSys reads; planned output uses plancollectrange only for app
        // "aca" and otherwise imposes no range.
        switch (targetEntity) {
            case "cad_plannedoutputbill":
                if ("aca".equals(appNum)) {
                    billRangeMap = ImportServiceHelper.getInnerSys(accountOrg, costCenters,
                            "plancollectrange", appNum, collectReport);
                } else {
                    billRangeMap.put("norange", new ArrayList<>());
                }
                break;
            case "cad_factnedoutputbill":
                billRangeMap = ImportServiceHelper.getInnerSys(accountOrg, costCenters,
                        "billrange", appNum, collectReport);
                break;
            // Both material-use collection targets share the matcollectrange parameter.
            case "sca_matusecollect":
            case "aca_matusecollect":
                billRangeMap = ImportServiceHelper.getInnerSys(accountOrg, costCenters,
                        "matcollectrange", appNum, collectReport);
                break;
            case "sca_resourceuse":
                billRangeMap = ImportServiceHelper.getInnerSys(accountOrg, costCenters,
                        "resourcerange", appNum, collectReport);
                break;
            // Any other target gets "norange", so the engine applies no bill range filtering to
            // it.
            default:
                billRangeMap.put("norange", new ArrayList<>());
        }
        return billRangeMap;
    }
}
