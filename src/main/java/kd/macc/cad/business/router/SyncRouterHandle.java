/*
 * Copies production routes into cost routes ("cad_router") according to sync rules kept per
 * cost-accounting organization. syncRouter splits the route ids into batches. For each batch,
 * getCalOrg walks up each route's creating-organization hierarchy to find its accounting
 * organizations, and filterRouterIds groups the ids under the matching rule. createCostRouter then
 * loads the routes that also pass the rule's filter and builds cost routes, with fillBaseInfo
 * stamping organization, audit and key fields on each. saveCostRouter keeps only routes with an
 * activity resource and saves them, together with their use-organization rows, in one new
 * transaction per batch.
 */
package kd.macc.cad.business.router;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.CalcDimenHelper;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.EntityUtil;

/**
 * 根据同步规则，同步生产工艺路线到成本工艺路线。
 */
public class SyncRouterHandle {
    private static final Log logger = LogFactory.getLog(SyncRouterHandle.class);

    public static void syncRouter(String entity, List<Object> routerIds) {
        // 每批同步的工艺路线数量
        int syncRouterBatchSize = CadBgParamUtils.getCadParamForInt("pushSyncRouteBatchSize", 5000);

        // Batch size comes from the background parameter, defaulting to 5000; with 12000 ids that
        // gives batches of 5000, 5000 and 2000. Each batch is filtered, built and saved on its
        // own, so a failure in one batch does not undo batches already saved.
        Lists.partition(routerIds, syncRouterBatchSize).forEach(routerIdSubList -> {
            Map<DynamicObject, Set<Long>> ruleAndIds = filterRouterIds(entity, routerIdSubList);
            doSyncRouter(entity, ruleAndIds);
        });
    }

    /**
     * A route id that appears under several rules yields one cost route per rule. All of them are
     * collected and saved in a single call.
     */
    private static void doSyncRouter(String entity, Map<DynamicObject, Set<Long>> ruleAndIds) {
        List<DynamicObject> routers = new ArrayList<>();
        List<DynamicObject> tempCostRouter = null;
        for (Map.Entry<DynamicObject, Set<Long>> entry : ruleAndIds.entrySet()) {
            tempCostRouter = createCostRouter(entity,entry.getKey(), entry.getValue());
            routers.addAll(tempCostRouter);
        }
        saveCostRouter(routers);
    }

    /**
     * 根据id，制造应用工艺路线创建成本工艺路线，并补充基础字段信息；
     */
    private static List<DynamicObject> createCostRouter(String entity, DynamicObject rule, Set<Long> productRouterIds) {
        List<DynamicObject> costRouters = new ArrayList<>(10);

        // 拼接规则过滤条件
        QFilter ruleFs = parseQfilter(rule);
        // The route must be in this rule's id group and must also match the rule's own filter,
        // which parseQfilter builds.
        QFilter fs = new QFilter("id", "in", productRouterIds);
        if (ruleFs != null){
            fs.and(ruleFs);
        }
        logger.info("同步规则："+ rule + "，规则过滤条件："+ fs);

        // Passing -1 as the last argument puts no limit on how many primary keys are returned.
        List<Object> proRouterIds = QueryServiceHelper.queryPrimaryKeys(entity, new QFilter[]{fs}, null, -1);
        DynamicObject[] processroutes = BusinessDataServiceHelper.load(proRouterIds.toArray(), EntityMetadataCache.getDataEntityType(entity));
        // 根据ID获取制造应用工艺路线，并以此为基础信息创建成本工艺路线。
        if (CadEmptyUtils.isEmpty(processroutes)) {
            return costRouters;
        }

        // 查询物料主数据状态：已审核，启用状态，启用辅助属性
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter auxptFilter  = new QFilter("isuseauxpty", "=", Boolean.TRUE);
        // Collects masterid values of materials that are audited ("C"), enabled and have auxiliary
        // properties turned on. fillBaseInfo uses this set to decide whether a route without an
        // auxiliary property must stay in draft. The query runs once per rule call, not once per
        // route.
        DataSet materials = QueryServiceHelper.queryDataSet("material",
                "bd_material", "id,masterid as masterId",
                new QFilter[]{statusFilter, enableFilter, auxptFilter}, null);
        // 找出启用了辅助属性的物料id
        Set<Long> matWithAuxpt = new HashSet<>(10);
        for (Row material : materials){
            matWithAuxpt.add(material.getLong("masterId"));
        }

        for (DynamicObject processroute : processroutes) {
            DynamicObject cadrouter = BusinessDataServiceHelper.newDynamicObject("cad_router");
            // Copies every property except the id, so the new cost route gets its own key and
            // sourceid links it back to the production route.
            EntityUtil.copyPropertiesWithOutId(cadrouter, processroute);

            // 补充基础字段信息
            fillBaseInfo(cadrouter, processroute, rule, matWithAuxpt);
            costRouters.add(cadrouter);
        }

        return costRouters;
    }

    // 补充基础字段信息
    private static void fillBaseInfo(DynamicObject cadrouter, DynamicObject processRoute, DynamicObject rule, Set<Long> matWithAuxpt) {
        // 有启用辅助属性时，成本工艺路线辅助属性取自于生产工艺路线辅助属性
        // 当物料启用辅助属性时，如果生产工艺路线的辅助属性为空，则成本工艺路线状态为暂存
        // 同步规则包含3个信息：成本核算组织，过滤条件，同步人。
        Object org = rule.get("calorg");
        // The rule only supplies calorg, syncuser and filter_tag, as selected in getOrgSyncRule.
        // Creator and auditor are both set to the rule's sync user.
        Object syncUser = rule.get("syncuser");
        cadrouter.set("useorg", org);
        cadrouter.set("org", org);
        cadrouter.set("status", "C"); // 状态已审核
        cadrouter.set("creator", syncUser);
        cadrouter.set("creator_id",  syncUser);
        cadrouter.set("createtime", new  Date());
        cadrouter.set("auditor", syncUser);
        cadrouter.set("auditor_id", syncUser);
        cadrouter.set("audittime", new Date());
        // Sync time is the production route's audit time, not the current time.
        cadrouter.set("synctime", processRoute.getDate("audittime"));
        cadrouter.set("ctrlstrategy",
                BaseDataServiceHelper.getBdCtrlStrgy("cad_router", String.valueOf(org)));

        // createorg is set as a bos_org object holding only the id. insertUseOrgData later reads
        // createorg.id from it.
        DynamicObject createOrg = BusinessDataServiceHelper.newDynamicObject("bos_org");
        createOrg.set("id", org);
        cadrouter.set("createorg", createOrg);
        cadrouter.set("sourceid", processRoute.getLong("id"));
        cadrouter.set("manuorg", processRoute.get("createorg"));

        if (cadrouter.getDynamicObject("material") != null) {
            // 主产品物料
            Object materialId = cadrouter.getDynamicObject("material").getPkValue();
            // Replaces the material object with its primary key. Reads that follow, such as
            // material.masterid, depend on the object resolving that key again.
            cadrouter.set("material", materialId);
            // 当主产品启用辅助属性并且生产工艺路线的辅助属性为空时，成本工艺路线的状态是“暂存”
            if (matWithAuxpt.contains(Long.valueOf(String.valueOf(materialId)))
                    && (processRoute.getDynamicObject("auxproperty") == null
                    || processRoute.getDynamicObject("auxproperty").getLong("id") == 0)){
                cadrouter.set("status", "A"); // 暂存
                cadrouter.set("auditor", 0L); // 无审核信息
                cadrouter.set("auditor_id", 0L);
                cadrouter.set("audittime", null);
            }
            //  辅助属性值,保存与物料有关的辅助属性值，否则设为空。
            cadrouter.set("auxproperty",
                CalcDimenHelper.getAffectAuxpty(cadrouter.get("material"),
                        cadrouter.get("auxproperty")));
            //  计算维度关键字
            Map<String, Object> keycolMap = new HashMap<>(16);
            keycolMap.put("material", cadrouter.get("material.masterid"));
            keycolMap.put("auxproperty", cadrouter.get("auxproperty"));
            // The key is derived from material masterid plus auxiliary property, so two cost
            // routes with the same pair get the same keycol.
            cadrouter.set("keycol", CalcKeyHelper.getCalcKey(keycolMap, new ArrayList<>(), true).getKeycol());
        }
    }

    // 构造过滤条件
    private static QFilter parseQfilter(DynamicObject rule) {
        // filter_tag holds a serialized FilterCondition. It is parsed against the "pdm_route"
        // entity metadata, whatever entity the ids came from.
        String fsStr = rule.getString("filter_tag");
        FilterCondition condition = SerializationUtils.fromJsonString(fsStr, FilterCondition.class);
        FilterBuilder fb = new FilterBuilder(MetadataServiceHelper.getDataEntityType("pdm_route"), condition);
        fb.buildFilter();
        QFilter qFilter = fb.getQFilter();
        // 增加排除子项物料条件
        QFilter matTypeFilter = new QFilter("material.configproperties", "!=", "2");
        qFilter.and(matTypeFilter);
        return qFilter;
    }

    /**
     * 保存成本工艺路线，只保存含有作业资源的路线，并插入使用组织数据
     */
    private static void saveCostRouter(List<DynamicObject> routers) {
        if(routers.isEmpty()){
            return;
        }
        // requiresNew opens a transaction separate from any caller's. On failure it is marked for
        // rollback and the exception is rethrown, so the entity save and the use-organization
        // insert succeed or fail together.
        try (final TXHandle required = TX.requiresNew("kd.macc.cad.business.router.SyncRouterHandle.saveCostRouter")) {
            try {
                List<DynamicObject> list = new ArrayList<>(10);
                // Gathers the activity rows of all process entries of a route. A route qualifies
                // once any row has a non-empty actresource.id.
                for (DynamicObject router : routers) {
                    List<DynamicObject> actentrys = new ArrayList<>(10);
                    DynamicObjectCollection routersEntry = router.getDynamicObjectCollection("processentry");
                    for (
                            DynamicObject routerSubEntry : routersEntry) {
                        DynamicObjectCollection actEntryEntity = routerSubEntry.getDynamicObjectCollection("actentryentity");
                        for (DynamicObject act : actEntryEntity) {
                            actentrys.add(act);
                        }
                    }
                    // 没有作业的路线不同步，有作业资源的路线才同步
                    if(CadEmptyUtils.isEmpty(actentrys)){
                        continue;
                    }
                    for(DynamicObject actentry : actentrys){
                        if(! CadEmptyUtils.isEmpty(actentry.getLong("actresource.id"))){
                            list.add(router);
                            break;
                        }
                    }
                }
                DynamicObject[] array = list.toArray(new DynamicObject[0]);
                // When nothing qualifies the method returns before saving, which keeps
                // insertUseOrgData from running on an empty array.
                if (CadEmptyUtils.isEmpty(array)) {
                    return;
                }

                SaveServiceHelper.save(array);
                // 手动插入使用组织数据
                insertUseOrgData(array);
            } catch (Exception e) {
                // 标记回滚
                required.markRollback();
                logger.error("成本工艺路线同步时保存失败", e);
                throw e;
            }
        }
    }


    /**
     * 批量增加使用组织数据
     */
    private static void insertUseOrgData(DynamicObject[] productRouters) {
        // Table name and DB route come from the first object's entity type, which is valid because
        // every element is a cad_router.
        IDataEntityType type = productRouters[0].getDataEntityType();
        String tb = type.getAlias() + "_U";
        String sql = "insert into " + tb + " (fuseorgid, FDataID) values (?, ?)";
        List<Object[]> params = new ArrayList<>(10);
        for (DynamicObject pro : productRouters) {
            // One row per saved route, pairing its createorg (the rule's calculation org) with the
            // id assigned by the save.
            params.add(new Object[]{pro.getLong("createorg.id"), pro.getPkValue()});
        }
        DB.executeBatch(DBRoute.of(type.getDBRouteKey()), sql, params);
    }


    /**
     * Maps each sync rule to the route ids it applies to. Routes with no accounting organization,
     * or whose organizations have no rule, are dropped. A route whose org yields two accounting
     * orgs, each with a rule, lands in both groups.
     */
    private static Map<DynamicObject, Set<Long>> filterRouterIds(String entity, List<Object> routerIds) {
        Map<Long, List<Long>> billOrgs = getCalOrg(entity, routerIds);
        Map<Long, DynamicObject> orgRules = getOrgSyncRule(billOrgs);
        Map<DynamicObject, Set<Long>> idGroup = new HashMap<>();
        for (Map.Entry<Long, List<Long>> bomEntry : billOrgs.entrySet()) {
            // 没有找到存货核算组织的路线不同步
            if (bomEntry.getValue() == null) {
                continue;
            }
            for (Object orgId : bomEntry.getValue()) {
                DynamicObject rule = orgRules.get(orgId);
                if (rule != null){
                    Set<Long> ids = idGroup.get(rule);
                    // 按同步规则分组路线id
                    if (ids == null){
                        ids = new HashSet<>();
                        idGroup.put(rule, ids);
                    }
                    ids.add(bomEntry.getKey());
                }
            }
        }
        return idGroup;
    }


    /**
     * Loads the rules for all accounting organizations found. If two rules share a calorg, the one
     * read last wins.
     */
    private static Map<Long, DynamicObject> getOrgSyncRule(Map<Long, List<Long>> billOrgs) {
        Set<Long> orgIds = new HashSet<>();
        for (List<Long> orgs : billOrgs.values()){
            if (orgs != null) {
                orgIds.addAll(orgs);
            }
        }
        if(orgIds.isEmpty()){ return new HashMap<>(); }

        Map<Long, DynamicObject> ruleMap = new HashMap<>(orgIds.size());
        QFilter fs = new QFilter("calorg", "in", orgIds);
        DynamicObjectCollection rules =
                QueryServiceHelper.query("cad_syncrouter_rule",
                        "calorg,syncuser,filter_tag", fs.toArray());
        for (DynamicObject rule : rules){
            ruleMap.put(rule.getLong("calorg"), rule);
        }
        return ruleMap;
    }


    /**
     * Returns route id mapped to the accounting organizations of its creating org, or null when
     * none is found. Results are stored per creating org and copied to each route, so routes from
     * the same org share a list.
     */
    private static Map<Long, List<Long>> getCalOrg(String entity, List<Object> routerIds) {
        // 找出路线创建组织
        QFilter fs = new QFilter("id", "in", routerIds);
        DataSet data = QueryServiceHelper.queryDataSet("", entity,
                "id,createorg", fs.toArray(), null);
        Map<Long, Long> billOrg = new HashMap<>(); // 单据组织
        for (Row row : data){
            billOrg.put(row.getLong("id"), row.getLong("createorg"));
        }
        Map<Long, List<Long>> cacheAccOrg = new HashMap<>(); // 已查询过的组织及其存货核算组织
        Map<Long, List<Long>> findResult = new HashMap<>(); // 组织对应的存货核算组织

        // 逐级往上寻找上级组织
        Map<Long, Long> parents = findParents(new ArrayList<>(billOrg.values()));

        int count = 0;
        // Each pass resolves the orgs it can and hands back the unresolved ones, mapped to the
        // next ancestor to try. The count check stops after at most 11 passes even if orgs are
        // still unresolved; those, and orgs missing from the first parent lookup, map to null.
        while (! parents.isEmpty() && count <= 10){
            parents = findAccOrg(parents, findResult, cacheAccOrg);
            replaceNextParents(parents);
            count++;
        }

        Map<Long, List<Long>> result = new HashMap<>(16);
        for (Map.Entry<Long, Long> entry : billOrg.entrySet()){
            result.put(entry.getKey(), findResult.get(entry.getValue()));
        }
        return result;
    }


    // 获取组织的上级组织
    private static void replaceNextParents(Map<Long, Long> parents) {
        // Keys stay the original creating orgs while values move one level up. Putting into
        // existing keys during iteration does not change the map's structure. An ancestor missing
        // from the lookup becomes null, and findAccOrg then records null for it.
        if (parents.isEmpty()){ return; }
        Map<Long, Long> nextParent = findParents(new ArrayList<>(parents.values()));
        for (Map.Entry<Long, Long> entry : parents.entrySet()){
            parents.put(entry.getKey(), nextParent.get(entry.getValue()));
        }
    }


    private static Map<Long, Long> findParents(List<Long> orgIds) {
        // The view type "04" is passed as-is, matching getFromOrgs.
        return OrgUnitServiceHelper.getDirectSuperiorOrg("04", orgIds);
    }

    // 获取组织的存货核算组织
    private static Map<Long, Long> findAccOrg(Map<Long, Long> parents, Map<Long, List<Long>> findResult, Map<Long, List<Long>> cacheAccOrg) {
        Map<Long, Long> notFind = new HashMap<>(16);
        for (Map.Entry<Long, Long> entry : parents.entrySet()){
            // The org's own lookup is cached, so on later passes only the new ancestor causes a
            // service call. Example: org 5 has no accounting orgs and its parent 3 has none, so
            // the result is 5→3 and the next pass tries 3's parent.
            List<Long> fromOrg = getFromOrgs(entry.getKey(), cacheAccOrg);
            // 组织本身没有存货核算组织时，查上级组织
            if (fromOrg == null){
                Long parentId = entry.getValue();
                // A null or 0 parent means the top of the hierarchy was reached without a match,
                // so null is recorded and the org leaves the loop.
                if (parentId != null && parentId != 0){
                    fromOrg = getFromOrgs(parentId, cacheAccOrg);
                    if (fromOrg == null){
                        notFind.put(entry.getKey(), parentId);
                    } else {
                        findResult.put(entry.getKey(), fromOrg);
                    }
                } else {
                    findResult.put(entry.getKey(), null);
                }
            } else {
                findResult.put(entry.getKey(), fromOrg);
            }
        }
        return notFind;
    }


    private static List<Long> getFromOrgs(Long orgId, Map<Long, List<Long>> cacheAccOrg) {
        // containsKey is used rather than a null check so that cached "no result" entries, stored
        // as null, are not queried again.
        if (cacheAccOrg.containsKey(orgId)){
            return cacheAccOrg.get(orgId);
        }
        List<Long> fromOrgs = OrgUnitServiceHelper.getFromOrgs("04", orgId, "10", true);
        if (fromOrgs != null && fromOrgs.isEmpty()){
            // 多关联为空时， fromOrgs返回是空列表，调整为null
            fromOrgs = null;
        }
        cacheAccOrg.put(orgId, fromOrgs);
        return fromOrgs;
    }
}
