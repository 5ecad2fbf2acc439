package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadPermissionUtil;

public class ImportServiceHelper {

    /** The "view" permission item. */
    private static final String VIEW_PERM = "view";

    /** Source-bill fields that hold a work centre (cost-centre source type mpdm_workcentre). */
    public static final Collection<String> workCenterFields = Arrays.asList("workcenter",
            "treeentryentity.workcenter", "billentry.workcenter", "entryentity.workcenter", "sumentry.workcenter");

    /** Source-bill fields that hold an admin org / workshop (source type bos_adminorg). */
    public static final Collection<String> adminOrgFields = Arrays.asList("productworkshop", "dept", "bizdept",
            "producedept", "treeentryentity.producedept", "billentry.producedept", "billentry.dept");

    /** Source-bill fields that hold a business org (source type bos_org). */
    public static final Collection<String> orgFields = Arrays.asList("bizorg", "productionorg",
            "treeentryentity.productionorg", "billentry.productionorg", "entryentity.productionorg");

    /** Targets whose source rows are dated by the "bizdate" mapping; the others by "bookdate". */
    private static final Collection<String> BIZDATE_TARGETS = Arrays.asList("cad_plannedoutputbill", "aca_matalloc",
            "cad_planresource");

    /** Production orgs of the accounting org in which the current user may view the entity. */
    public static List<Long> getUserHasPermProOrgsByAccOrg(Long accOrgId, String entity, String appnum) {
        return getUserHasPermProOrgsByAccOrg(accOrgId, entity, VIEW_PERM, appnum);
    }

    /** Production orgs of the accounting org in which the current user has the permission item on the entity. */
    public static List<Long> getUserHasPermProOrgsByAccOrg(Long accOrgId, String entity, String permItem, String appnum) {
        long userId = RequestContext.get().getCurrUserId();
        List<Long> result = new ArrayList<>(16);
        for (Long proOrgId : OrgHelper.getProOrgsByAccOrg(accOrgId)) {
            if (CadPermissionUtil.check(userId, String.valueOf(proOrgId), false, appnum, entity, permItem)) {
                result.add(proOrgId);
            }
        }
        return result;
    }

    /** As getUserHasPermProOrgsByAccOrg, as combo items (value = org id, caption = org name). */
    public static List<ComboItem> getPermProOrgsByAccOrg(Long accOrgId, String entity, String appnum) {
        List<ComboItem> items = new ArrayList<>(16);
        List<Long> orgIds = getUserHasPermProOrgsByAccOrg(accOrgId, entity, appnum);
        if (orgIds.isEmpty()) {
            return items;
        }
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,name",
                new QFilter("id", "in", orgIds).toArray(), "number asc")) {
            items.add(new ComboItem(new LocaleString(org.getString("name")), org.getString("id")));
        }
        return items;
    }

    /** Orgs of the view type (e.g. "05" inventory) that belong to the accounting org. */
    public static List<Long> getUserHasPermOrgs(Long accOrgId, String viewType) {
        List<Long> orgIds = OrgUnitServiceHelper.getAllToOrg("10", viewType, accOrgId, false);
        return orgIds == null ? new ArrayList<>(0) : new ArrayList<>(orgIds);
    }

    /** Whether the old per-cost-centre bill ranges of the cost parameters apply (background parameter, default no). */
    public static Boolean isOldUserForSysParamBizRange() {
        return "1".equals(CadBgParamUtils.getCadBgParamForString("isOldUserForSysParamBizRange", "0"));
    }

    /** Whether source bills are collected through the collection-config schemes (background parameter, default yes). */
    public static Boolean isStartCollConfigScheme() {
        return "1".equals(CadBgParamUtils.getCadBgParamForString("isStartCollConfigScheme", "1"));
    }

    /**
     * Old bill ranges: source entity -> cost centres whose cost parameter (cad_sysparam cost-centre entry, field
     * rangeKey, comma-separated source entities) includes it. {"norange": []} when no cost centre has a range.
     */
    public static Map<String, List<Long>> getInnerSys(Long orgId, List<Long> costCenterIds, String rangeKey,
            String appnum, CollectReport collectReport) {
        Map<String, List<Long>> rangeMap = new HashMap<>(16);
        QFilter filter = new QFilter("accountorg", "=", orgId);
        filter.and("appnum", "=", appnum);
        for (DynamicObject row : QueryServiceHelper.query("cad_sysparam",
                "costcenterentry.costcenter costcenter,costcenterentry." + rangeKey + " billrange", filter.toArray())) {
            Long costCenterId = row.getLong("costcenter");
            String range = row.getString("billrange");
            if (CadEmptyUtils.isEmpty(range) || (costCenterIds != null && !costCenterIds.contains(costCenterId))) {
                continue;
            }
            for (String entity : range.split(",")) {
                List<Long> ccs = rangeMap.computeIfAbsent(entity.trim(), k -> new ArrayList<>(16));
                if (!entity.trim().isEmpty() && !ccs.contains(costCenterId)) {
                    ccs.add(costCenterId);
                }
            }
        }
        rangeMap.remove("");
        if (rangeMap.isEmpty()) {
            rangeMap.put("norange", new ArrayList<>());
        }
        return rangeMap;
    }

    /**
     * Collection configs (cad_costcollectconfig, fully loaded) of the plans (cad_costconfigplan) for the target
     * entity: per dimension and calc method the org's own plan, else the root org's (the preset one).
     * Null or empty dimensions/biz types/config ids do not narrow; a cost account narrows to the configs of that
     * account or of none.
     */
    public static List<DynamicObject> getCollConfigs(Long orgId, Long costAccountId, Set<Long> calcDimensionIds,
            String targetEntity, String appnum, Set<Long> collConfigIds, Set<String> bizTypes) {
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        QFilter filter = new QFilter("costbill", "=", targetEntity);
        filter.and("appnum", "=", appnum);
        filter.and("org", "in", Arrays.asList(orgId, rootOrgId));
        if (!CadEmptyUtils.isEmpty(calcDimensionIds)) {
            filter.and("costcalcdimension", "in", calcDimensionIds);
        }
        if (!CadEmptyUtils.isEmpty(bizTypes)) {
            filter.and("calmethod", "in", bizTypes);
        }
        List<DynamicObject> plans = QueryServiceHelper.query("cad_costconfigplan",
                "org,costcalcdimension,calmethod,configinfoentity.costconfig costconfig", filter.toArray());
        Set<String> ownPlanKeys = new HashSet<>(16);
        for (DynamicObject plan : plans) {
            if (plan.getLong("org") == orgId) {
                ownPlanKeys.add(plan.getLong("costcalcdimension") + "@" + plan.getString("calmethod"));
            }
        }
        Set<Long> configIds = new HashSet<>(16);
        for (DynamicObject plan : plans) {
            boolean own = plan.getLong("org") == orgId;
            if (own || !ownPlanKeys.contains(plan.getLong("costcalcdimension") + "@" + plan.getString("calmethod"))) {
                configIds.add(plan.getLong("costconfig"));
            }
        }
        configIds.remove(0L);
        if (!CadEmptyUtils.isEmpty(collConfigIds)) {
            configIds.retainAll(collConfigIds);
        }
        if (configIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        QFilter configFilter = new QFilter("id", "in", configIds);
        if (costAccountId != null) {
            configFilter.and("costaccount", "in", Arrays.asList(costAccountId, 0L));
        }
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load("cad_costcollectconfig",
                "id,number,name,org,appnum,costbill,sourcebill,calmethod,costaccount,plugin,filter_tag,srcdatatype,"
                + "expenseitemamt,accountbook,accountviews,workactivity,costdriver,materialgroupstd,fieldmapentity.costfield,"
                + "fieldmapentity.sourcefield,fieldmapentity.selectvalue,fieldmapentity.formula,fieldmapentity.sourcedata,"
                + "costruleinfoentity.rulefield,costruleinfoentity.sourcefield", configFilter.toArray(), "number")));
    }

    /** Per config: target field -> source field, for the mapping rows that take a source field (selectvalue "0"). */
    public static Map<Long, Map<String, String>> getCollConfigMappingMap(List<DynamicObject> collConfigs) {
        Map<Long, Map<String, String>> result = new HashMap<>(16);
        for (DynamicObject config : collConfigs) {
            Map<String, String> fieldMap = result.computeIfAbsent(config.getLong("id"), k -> new HashMap<>(16));
            for (DynamicObject row : config.getDynamicObjectCollection("fieldmapentity")) {
                if ("0".equals(row.getString("selectvalue")) && !CadEmptyUtils.isEmpty(row.getString("sourcefield"))) {
                    fieldMap.put(row.getString("costfield"), row.getString("sourcefield"));
                }
            }
        }
        return result;
    }

    /** Per config: target field -> how it is taken (selectvalue "0" source field, "1" formula, "2" fixed value). */
    public static Map<Long, Map<String, String>> getCollSelectValueMappingMap(List<DynamicObject> collConfigs) {
        Map<Long, Map<String, String>> result = new HashMap<>(16);
        for (DynamicObject config : collConfigs) {
            Map<String, String> selectMap = result.computeIfAbsent(config.getLong("id"), k -> new HashMap<>(16));
            for (DynamicObject row : config.getDynamicObjectCollection("fieldmapentity")) {
                selectMap.put(row.getString("costfield"), row.getString("selectvalue"));
            }
        }
        return result;
    }

    /**
     * Per config (only those of the target entity when one is given): its saved filter condition (filter_tag,
     * a serialized FilterCondition over the source bill) as QFilters; an empty list when it has none.
     */
    public static Map<Long, List<QFilter>> getCollConfigFilterMap(List<DynamicObject> collConfigs, String targetEntity) {
        Map<Long, List<QFilter>> result = new HashMap<>(16);
        for (DynamicObject config : collConfigs) {
            if (targetEntity != null && !targetEntity.equals(config.getString("costbill.id"))) {
                continue;
            }
            List<QFilter> filters = new ArrayList<>(1);
            String filterStr = config.getString("filter_tag");
            if (!CadEmptyUtils.isEmpty(filterStr)) {
                MainEntityType type = EntityMetadataCache.getDataEntityType(config.getString("sourcebill.id"));
                FilterBuilder builder = new FilterBuilder(type, SerializationUtils.fromJsonString(filterStr, FilterCondition.class));
                builder.buildFilter(false);
                if (builder.getQFilter() != null) {
                    filters.add(builder.getQFilter());
                }
            }
            result.put(config.getLong("id"), filters);
        }
        return result;
    }

    /**
     * Source filters of a config, with the time window: the "bizdate" (planned output, material allocation, plan
     * resource) or "bookdate" mapping within the period.
     */
    public static List<QFilter> getSrcQFilters(Long orgId, List<Long> costCenterIds, List<Long> manuOrgIds,
            DynamicObject config, Map<Long, List<QFilter>> collConfigFilterMap, Map<String, String> fieldMappingMap,
            Map<String, String> selectValueMappingMap, Map<String, Set<Long>> costCenterSourceTypeDataMap,
            List<Long> entryIds, Map<String, Object> collectParamMap, Long costAccountId, Long periodId, String appnum,
            Map<DynamicObject, Map<Long, Long>> proEntryIdWorkCenterMap, CollectReport collectReport) {
        List<QFilter> filters = srcQFilters(orgId, costCenterIds, manuOrgIds, config, collConfigFilterMap,
                fieldMappingMap, selectValueMappingMap, costCenterSourceTypeDataMap, entryIds, appnum, true);
        String timeField = fieldMappingMap.get(BIZDATE_TARGETS.contains(config.getString("costbill.id")) ? "bizdate" : "bookdate");
        Date[] range = periodId == null ? null : PeriodHelper.getPeriodStartAndEndTime(periodId);
        if (!CadEmptyUtils.isEmpty(timeField) && range != null) {
            Calendar end = Calendar.getInstance();
            end.setTime(range[1]);
            end.set(Calendar.HOUR_OF_DAY, 0);
            end.set(Calendar.MINUTE, 0);
            end.set(Calendar.SECOND, 0);
            end.set(Calendar.MILLISECOND, 0);
            end.add(Calendar.DAY_OF_MONTH, 1);
            filters.add(new QFilter(timeField, ">=", range[0]).and(new QFilter(timeField, "<", end.getTime())));
        }
        return filters;
    }

    /**
     * Source filters of a config without a time window: its own filter condition, audited bills, the production
     * orgs (manuorg mapping; none given: the org and its production orgs), the cost centres (directly or through
     * their work centres / admin orgs / orgs, or the fixed cost centre), the entry ids, and the transaction types the
     * cost parameters exclude. Searched by entry ids, the cost centres do not narrow (the number check compares both
     * searches to find rows outside the cost centres).
     */
    public static List<QFilter> getSrcQFiltersForNoTime(Long orgId, List<Long> costCenterIds, List<Long> manuOrgIds,
            DynamicObject config, Map<Long, List<QFilter>> collConfigFilterMap, Map<String, String> fieldMappingMap,
            Map<String, String> selectValueMappingMap, Map<String, Set<Long>> costCenterSourceTypeDataMap,
            List<Long> entryIds, Long costAccountId, Long periodId, String appnum, Map<String, Object> collectParamMap,
            CollectReport collectReport, Map<DynamicObject, Map<Long, Long>> proEntryIdWorkCenterMap) {
        return srcQFilters(orgId, costCenterIds, manuOrgIds, config, collConfigFilterMap, fieldMappingMap,
                selectValueMappingMap, costCenterSourceTypeDataMap, entryIds, appnum, CadEmptyUtils.isEmpty(entryIds));
    }

    private static List<QFilter> srcQFilters(Long orgId, List<Long> costCenterIds, List<Long> manuOrgIds,
            DynamicObject config, Map<Long, List<QFilter>> collConfigFilterMap, Map<String, String> fieldMappingMap,
            Map<String, String> selectValueMappingMap, Map<String, Set<Long>> costCenterSourceTypeDataMap,
            List<Long> entryIds, String appnum, boolean byCostCenter) {
        List<QFilter> filters = new ArrayList<>(8);
        String sourceEntity = config.getString("sourcebill.id");
        MainEntityType type = EntityMetadataCache.getDataEntityType(sourceEntity);
        List<QFilter> configFilters = collConfigFilterMap == null ? null : collConfigFilterMap.get(config.getLong("id"));
        if (configFilters != null) {
            filters.addAll(configFilters);
        }
        if (type.getProperties().get("billstatus") != null) {
            filters.add(new QFilter("billstatus", "=", "C"));
        }
        String manuOrgField = fieldMappingMap == null ? null : fieldMappingMap.get("manuorg");
        if (!CadEmptyUtils.isEmpty(manuOrgField)) {
            // 未指定生产组织（单工厂）：核算组织本身及其下的生产组织
            List<Long> proOrgIds = manuOrgIds;
            if (CadEmptyUtils.isEmpty(proOrgIds)) {
                proOrgIds = OrgHelper.getProOrgsByAccOrg(orgId);
                proOrgIds.add(orgId);
            }
            filters.add(new QFilter(manuOrgField, "in", proOrgIds));
        }
        if (byCostCenter && !CadEmptyUtils.isEmpty(costCenterIds)) {
            String costCenterSelect = selectValueMappingMap == null ? null : selectValueMappingMap.get("costcenter");
            // 凭证辅助核算（entries.assgrp）中的成本中心在转换时逐行解析，不能作为查询条件
            if ("0".equals(costCenterSelect) && fieldMappingMap.get("costcenter") != null
                    && !"entries.assgrp".equals(fieldMappingMap.get("costcenter"))) {
                QFilter ccFilter = getCostCenterQFilter(costCenterIds, fieldMappingMap.get("costcenter"),
                        costCenterSourceTypeDataMap, sourceEntity);
                filters.add(ccFilter == null ? new QFilter("id", "=", 0L) : ccFilter);
            } else if ("2".equals(costCenterSelect)) {
                for (DynamicObject row : config.getDynamicObjectCollection("fieldmapentity")) {
                    if ("costcenter".equals(row.getString("costfield")) && !costCenterIds.contains(row.getLong("sourcedata_id"))) {
                        filters.add(new QFilter("id", "=", 0L));
                    }
                }
            }
        }
        if (!CadEmptyUtils.isEmpty(entryIds)) {
            String entry = getSrcEntry(type, fieldMappingMap == null ? new ArrayList<>(0) : fieldMappingMap.values());
            filters.add(new QFilter(entry == null ? "id" : entry + ".id", "in", entryIds));
        }
        if (type.getProperties().get("transactiontype") != null) {
            Set<Long> excluded = SysParamHelper.getNotNeedCollectBillBizIds(orgId, config.getString("costbill.id"),
                    sourceEntity, "bizsettingentry.transactiontype.fbasedataid.id", appnum);
            if (!CadEmptyUtils.isEmpty(excluded)) {
                filters.add(new QFilter("transactiontype", "not in", excluded));
            }
        }
        return filters;
    }

    /** Rows whose cost-centre source fields point at one of the cost centres or at the data mapped to them. */
    private static QFilter getCostCenterQFilter(List<Long> costCenterIds, String costCenterField,
            Map<String, Set<Long>> sourceTypeDataMap, String sourceEntity) {
        QFilter result = null;
        List<String> otherFields = new ArrayList<>(4);
        for (String field : costCenterField.split(",")) {
            if (field.trim().contains("costcenter")) {
                result = or(result, new QFilter(field.trim(), "in", costCenterIds));
            } else if (!field.trim().isEmpty()) {
                otherFields.add(field.trim());
            }
        }
        if (!otherFields.isEmpty() && sourceTypeDataMap != null) {
            result = or(result, getWcOrOrgOrAoQFByWay(sourceTypeDataMap.get("mpdm_workcentre"),
                    sourceTypeDataMap.get("bos_adminorg"), sourceTypeDataMap.get("bos_org"),
                    String.join(",", otherFields), sourceEntity));
        }
        return result;
    }

    /**
     * Rows whose cost-centre source fields (comma-separated) hold one of the work centres, admin orgs or orgs. A
     * field is typed by the field lists above, else by the base data it refers to; an untyped field may hold any.
     * Null when nothing can match.
     */
    public static QFilter getWcOrOrgOrAoQFByWay(Set<Long> workCenterIds, Set<Long> adminOrgIds, Set<Long> bosOrgIds,
            String costCenterField, String sourceBillEntity) {
        QFilter result = null;
        MainEntityType type = sourceBillEntity == null ? null : EntityMetadataCache.getDataEntityType(sourceBillEntity);
        for (String field : costCenterField.split(",")) {
            field = field.trim();
            if (field.isEmpty() || field.contains("costcenter")) {
                continue;
            }
            String path = "productworkshop".equals(field) ? field + ".workshoporg" : field;
            String sourceType = getCostCenterSourceType(type, field);
            if ("mpdm_workcentre".equals(sourceType)) {
                result = or(result, in(path, workCenterIds));
            } else if ("bos_adminorg".equals(sourceType)) {
                result = or(result, in(path, adminOrgIds));
            } else if ("bos_org".equals(sourceType)) {
                result = or(result, in(path, bosOrgIds));
            } else {
                result = or(result, or(in(path, workCenterIds), or(in(path, adminOrgIds), in(path, bosOrgIds))));
            }
        }
        return result;
    }

    /** The entry (or "entry.subentry") of the source that the dotted source fields go into; null for header-only. */
    public static String getSrcEntry(MainEntityType type, Collection<String> sourceFields) {
        Map<String, ?> entities = type.getAllEntities();
        for (String fields : sourceFields) {
            for (String field : fields == null ? new String[0] : fields.split(",")) {
                String[] segs = field.trim().split("\\.");
                if (segs.length > 1 && !segs[0].equals(type.getName()) && entities.containsKey(segs[0])) {
                    return segs.length > 2 && entities.containsKey(segs[1]) ? segs[0] + "." + segs[1] : segs[0];
                }
            }
        }
        return null;
    }

    private static String getCostCenterSourceType(MainEntityType type, String field) {
        if (workCenterFields.contains(field)) {
            return "mpdm_workcentre";
        } else if (adminOrgFields.contains(field)) {
            return "bos_adminorg";
        } else if (orgFields.contains(field)) {
            return "bos_org";
        }
        IDataEntityProperty p = type == null ? null : findPath(type, field);
        return p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : null;
    }

    /** The property at a path of entries and fields ("entry.field"), or null. */
    private static IDataEntityProperty findPath(DynamicObjectType type, String path) {
        IDataEntityProperty p = null;
        for (String seg : path.split("\\.")) {
            p = type == null ? null : type.getProperties().get(seg);
            type = p instanceof DynamicCollectionProperty ? ((DynamicCollectionProperty) p).getItemType() : null;
        }
        return p;
    }

    private static QFilter in(String field, Set<Long> ids) {
        return CadEmptyUtils.isEmpty(ids) ? null : new QFilter(field, "in", ids);
    }

    private static QFilter or(QFilter a, QFilter b) {
        return a == null ? b : b == null ? a : a.or(b);
    }
}
