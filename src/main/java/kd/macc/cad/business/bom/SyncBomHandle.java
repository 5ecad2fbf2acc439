/*
 * Copies production BOMs of the given entity into new cost BOM records, batch by batch. For each
 * batch, every BOM's creating org is walked up the org tree until orgs with linked cost orgs are
 * found. The sync rule kept for those orgs is chosen, and BOM ids are grouped by rule. Each group
 * is re-queried under its rule's filter: header and co-product rows build one cost BOM per source
 * id, and component rows are appended to it. Common fields, ids and status are then stamped, and
 * the whole batch is saved in one new transaction together with its use-org rows.
 */
package kd.macc.cad.business.bom;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.CalcDimenHelper;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 成本BOM同步处理类
 */
public class SyncBomHandle {

	/**
	 * Shared by the per-rule trace in createCostBom and the failure log in saveCostBom.
	 */
	private static final Log logger = LogFactory.getLog(SyncBomHandle.class);

    /**
     * 同步成本BOM
     * 
     * @param entity
     *            BOM表单标识
     * @param bomIds
     *            BOM id集合
     */
    public static void syncBom(String entity, List<Object> bomIds) {
        // The batch size comes from a parameter with a default of 5000, and Lists.partition cuts
        // the ids into consecutive slices. For example, 12000 ids give slices of 5000, 5000 and
        // 2000. Each slice is resolved and saved on its own, through its own new transaction in
        // saveCostBom.
        int syncBomBatchSize = CadBgParamUtils.getCadParamForInt("pushSyncBomBatchSize", 5000);
        List<List<Object>> bomIdSubLists = Lists.partition(bomIds, syncBomBatchSize);
        bomIdSubLists.forEach(bomIdSubList -> {
            // Rules are map keys, so BOMs group together only when their orgs map to the same rule
            // object returned by getOrgSyncRule.
            Map<DynamicObject, Set<Long>> ruleAndIds = filterBomIds(entity, bomIdSubList);
            doSyncBom(entity, ruleAndIds);
        });
    }

    /**
     * 写入成本BOM并提交
     * 
     * @param entity
     *            实体标识
     * @param ruleAndIds
     *            规则及其对应的BOM主键ID
     */
    private static void doSyncBom(String entity, Map<DynamicObject, Set<Long>> ruleAndIds) {
        // One timestamp serves as create time and audit date for every cost BOM in the batch.
        Date now = TimeServiceHelper.now();
        List<DynamicObject> boms = new ArrayList<DynamicObject>();
        List<DynamicObject> tempCostBom = null;
        for (Entry<DynamicObject, Set<Long>> entry : ruleAndIds.entrySet()) {
            // The rule is passed on to setCommonData because it supplies the org and user stamped
            // on every record of its group.
            tempCostBom = createCostBom(entity, entry.getKey(), entry.getValue());
            // 设置公共字段
            setCommonData(tempCostBom, now, entry.getKey());
            boms.addAll(tempCostBom);
        }
        // All rule groups of the batch go to a single save call.
        saveCostBom(boms);
    }

    /**
     * 设置公共字段
     */
    private static void setCommonData(List<DynamicObject> boms, Date now, DynamicObject rule) {
        // An empty group returns before any ids are reserved or materials are queried.
        if (boms.isEmpty()) {
            return;
        }
        Object org = rule.get("calorg");
        Object syncUser = rule.get("syncuser");
        // 生成主键ID
        long[] ids = DB.genGlobalLongIds(boms.size());
        int index = 0;
        // 查询生效且维护多辅助属性物料
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter auxptFilter = new QFilter("isuseauxpty", "=", Boolean.TRUE);
        // Master ids are collected because a cost BOM's material field holds the source material's
        // master id, which setBomHeadInfo sets from material.masterid.
        DynamicObjectCollection materials = QueryServiceHelper.query("bd_material", "id,masterid as masterId",
                new QFilter[] {statusFilter, enableFilter, auxptFilter});
        Set<Long> matWithAuxpt = new HashSet<Long>(10);
        for (DynamicObject material : materials) {
            matWithAuxpt.add(material.getLong("masterId"));
        }
        // 循环设置赋值
        for (DynamicObject bom : boms) {
            // All three org fields take the rule's calorg, not the source BOM's create org, which
            // setBomHeadInfo already stored in manuorg.
            bom.set("createorg", org);
            bom.set("useorg", org);
            bom.set("org", org);
            bom.set("enable", "1");
            bom.set("ctrlstrategy", "5");
            bom.set("creator", syncUser);
            bom.set("createtime", now);
            // A BOM whose material is in the set and whose aux property is null or 0 stays at
            // status "A" and gets no auditor. Every other BOM gets "C" with auditor and audit
            // date. For example, material master 100 is in the set and auxproperty is 0, so the
            // status is "A".
            if (matWithAuxpt.contains(bom.getLong("material"))
                && (bom.get("auxproperty") == null || bom.getLong("auxproperty") == 0L)) {
                // 启用辅助属性但未指定辅助属性的物料BOM需要手动提交
                bom.set("status", "A");
            } else {
                bom.set("status", "C");
                bom.set("auditor", syncUser);
                bom.set("auditdate", now);
            }
            // 手动设置ID
            bom.set("id", ids[index]);
            bom.set("masterid", ids[index]);
            index++;
        }
    }

    /**
     * 解析规则过滤条件
     */
    private static QFilter parseQfilter(DynamicObject rule) {
        // filter_tag holds a FilterCondition serialized as JSON. It is always built against the
        // pdm_mftbom metadata, whatever entity was passed to syncBom.
        String fsStr = rule.getString("filter_tag");
        FilterCondition condition = SerializationUtils.fromJsonString(fsStr, FilterCondition.class);
        FilterBuilder fb = new FilterBuilder(MetadataServiceHelper.getDataEntityType("pdm_mftbom"), condition);
        // buildFilter has to run before getQFilter, or there is no filter to read.
        fb.buildFilter();
        QFilter fbQFilter = fb.getQFilter();
        // 排除物料类型为配置件的BOM，成本BOM不允许存在物料类型为配置件的数据
        QFilter matTypeFilter = new QFilter("material.masterid.configproperties", "!=", "2");
        fbQFilter.and(matTypeFilter);
        return fbQFilter;
    }

    /**
     * 生成成本BOM
     * 
     * @param rule
     *            同步规则
     * @param productBomIds
     *            同步前BOM集合
     */
	private static List<DynamicObject> createCostBom(String entity, DynamicObject rule, Set<Long> productBomIds) {
        // 解析规则
        QFilter ruleFs = parseQfilter(rule);
        // 规则过滤值及过滤条件
        QFilter fs = new QFilter("id", "in", productBomIds);
        // The builder collects a trace of the rule, its filter, the component dataset and each
        // component line, and all of it is logged once before returning.
        StringBuilder sb = new StringBuilder();
        sb.append(
                String.format(ResManager.loadKDString("同步规则：%1$s,同步规则过滤条件：%2$s", "SyncBomHandle_8", "macc-cad-business", new Object[0]),
                        rule, ruleFs));
        if (ruleFs != null) {
            fs.and(ruleFs);
        }
        // 存放BOM
        Map<Object, DynamicObject> costBoms = new HashMap<Object, DynamicObject>();
        // 根据BOM id查询BOM表头及联产品分录
        DataSet datas = QueryServiceHelper.queryDataSet("kd.macc.cad.business.bom.SyncBomHandle.createCostBom",
                entity,
                "id,copentry.id,number,type,group,material.masterid,version,replaceno,yieldrate,auxproperty,configuredcode,iscoproduct,auditdate,copentry.copentrytype,copentry.copentrymaterial.masterid,copentry.copentryunit,"
                        + "copentry.copentryqty,copentry.copentryoperation,copentry.copentryvaliddate,copentry.copentryinvaliddate,copentry.copentryversion,copentry.copentryauxproperty,createorg,ctrlstrategy",
                fs.toArray(), null);
		//查询BOM对应变更单的最新审核时间
		Map<Long, Date> bomSyncDateMap = getPdm_eco(productBomIds);
        Object id = null;
        DynamicObject costBom = null;
        // The header query joins co-product entries, so a BOM with n co-products comes back as n
        // rows. The first row for an id creates the cost BOM and fills its header, and every row
        // may add one co-product line. For example, BOM 7 with two co-products gives two rows, one
        // cost BOM and two co-product lines.
        for (Row row : datas) {
            // 按id区分收集成组bom数据
            id = row.getLong("id");
            costBom = costBoms.get(id);
            if (costBom == null) {
                costBom = BusinessDataServiceHelper.newDynamicObject("cad_costbom");
                costBoms.put(id, costBom);
                // 设置表头
                setBomHeadInfo(costBom, row,bomSyncDateMap);
            }
            setBomCopentryInfo(costBom, row);
        }
        // When no BOM passes the id and rule filters, the component query is skipped.
        if (costBoms.isEmpty()) {
            return new ArrayList<DynamicObject>();
        }
        // 过滤替代件和跳层件
        fs = new QFilter("id", "in", costBoms.keySet());
        boolean isreplace = rule.getBoolean("isreplace");
        boolean isjumplevel = rule.getBoolean("isjumplevel");
        // Unless the rule allows them, replacement and jump-level component rows are filtered out.
        // A BOM that loses all of its components ends up with an empty entry and is dropped in
        // saveCostBom.
        if (!isreplace) {
            QFilter qFilter = new QFilter("entry.entryisreplace", "=", false);
            fs = fs.and(qFilter);
        }
        if (!isjumplevel) {
            QFilter qFilter = new QFilter("entry.entryisjumplevel", "=", false);
            fs = fs.and(qFilter);
        }
        // 查询BOM组件分录
        DataSet entryData = QueryServiceHelper.queryDataSet("kd.macc.cad.business.bom.SyncBomHandle.createCostBom", entity,
                "id,entry.id,entry.entrymaterial.masterid,entry.entrytype,entry.entryownertype,entry.entryqty,entry.entryunit,entry.entryversion,entry.entryqtytype,"
                        + "entry.entryqtynumerator,entry.entryqtydenominator,entry.entryfixscrap,entry.entryscraprate,entry.entryvaliddate,entry.entryinvaliddate,entry.entryauxproperty,"
                        + "entry.entryowner,entry.entryconfiguredcode,entry.entryisreplace,entry.entryisjumplevel",
                fs.toArray(), null);
        sb.append("#");
        sb.append(entryData);
        sb.append("#");
        // Each component row is appended to the cost BOM built for its id during the header pass.
        for (Row row : entryData) {
            id = row.getLong("id");
            costBom = costBoms.get(id);
            sb.append(String.format(ResManager.loadKDString("BOM组件信息：BomId:%1$s,Bom组件:%2$s,Bom组件number:%3$s","SyncBomHandle_9","macc-cad-business" ,new Object[0]),id, costBom, costBom.getString("number")));
            if (costBom != null) {
                setBomEntryInfo(costBom, row);
            }
        }
        logger.info(sb.toString());
        // The result is a new list of the built cost BOMs, one per source BOM that passed the
        // filters.
        return new ArrayList<DynamicObject>(costBoms.values());
    }

    /**
     * 设置成本BOM联产品分录信息
     */
	private static void setBomCopentryInfo(DynamicObject costBom, Row row) {
        // A row without a co-product material, as with a BOM that has no co-products, adds no
        // line.
        Object materialId = row.get("copentry.copentrymaterial.masterid");
        if (materialId == null) {
            return;
        }
        DynamicObjectCollection costCopentry = costBom.getDynamicObjectCollection("copentry");
        DynamicObject addNew = costCopentry.addNew();
        addNew.set("copentrytype", row.getString("copentry.copentrytype"));
        addNew.set("copentrymaterial", materialId);
        addNew.set("copentryunit", row.get("copentry.copentryunit"));
        addNew.set("copentryqty", row.get("copentry.copentryqty"));
        addNew.set("copentryoperation", row.get("copentry.copentryoperation"));
        addNew.set("copentryvaliddate", row.get("copentry.copentryvaliddate"));
        addNew.set("copentryinvaliddate", row.get("copentry.copentryinvaliddate"));
        addNew.set("copentryversion", row.get("copentry.copentryversion"));
        // The aux property is passed through CalcDimenHelper with the co-product's material master
        // id, which must parse as a long.
        addNew.set("copentryauxproperty", CalcDimenHelper.getAffectAuxpty(Long.parseLong(materialId.toString()), row.getLong("copentry.copentryauxproperty")));
        // 设置成本组件联产品键值列
        Map<String, Object> keycolMap = new HashMap<String, Object>(16);
        keycolMap.put("material", addNew.get("copentrymaterial"));
        keycolMap.put("auxproperty", addNew.get("copentryauxproperty"));
        keycolMap.put("configuredcode", costBom.get("configuredcode"));
        addNew.set("copentrykeycol", CalcKeyHelper.getCalcKey(keycolMap, new ArrayList<>(), true).getKeycol());
    }

    /**
     * 设置成本BOM分录信息
     * 
     * @param costBom
     *            成本BOM
     * @param row
     *            数据行
     */
    private static void setBomEntryInfo(DynamicObject costBom, Row row) {
        // A row without a component material adds nothing, which can leave the entry empty and
        // keep the BOM from being saved.
        Object materialId = row.get("entry.entrymaterial.masterid");
        if (materialId == null) {
            return;
        }
        DynamicObjectCollection entryentity = costBom.getDynamicObjectCollection("entry");
        DynamicObject addNew = entryentity.addNew();
        addNew.set("entrytype", row.getString("entry.entrytype"));
        addNew.set("entrymaterial", materialId);
        addNew.set("ownertype", row.get("entry.entryownertype"));
        addNew.set("entryqty", row.get("entry.entryqty"));
        addNew.set("entryunit", row.get("entry.entryunit"));
        addNew.set("entryversion", row.get("entry.entryversion"));
        addNew.set("entryqtytype", row.get("entry.entryqtytype"));
        addNew.set("entryqtynumerator", row.get("entry.entryqtynumerator"));
        addNew.set("entryqtydenominator", row.get("entry.entryqtydenominator"));
        addNew.set("entryfixscrap", row.get("entry.entryfixscrap"));
        addNew.set("entryscraprate", row.get("entry.entryscraprate"));
        addNew.set("entryvaliddate", row.get("entry.entryvaliddate"));
        addNew.set("entryinvaliddate", row.get("entry.entryinvaliddate"));
        addNew.set("entryauxproperty", CalcDimenHelper.getAffectAuxpty(Long.parseLong(materialId.toString()), row.getLong("entry.entryauxproperty")));
        // The owner is read as a long, while the other component fields are copied as raw row
        // values.
        addNew.set("owner", row.getLong("entry.entryowner"));
        addNew.set("entryconfiguredcode", row.get("entry.entryconfiguredcode"));
        addNew.set("entryisreplace", row.get("entry.entryisreplace"));
        addNew.set("entryisjumplevel", row.get("entry.entryisjumplevel"));
        // 设置成本BOM组件键值列
        Map<String, Object> keycolMap = new HashMap<String, Object>(16);
        keycolMap.put("material", addNew.get("entrymaterial"));
        keycolMap.put("auxproperty", addNew.get("entryauxproperty"));
        keycolMap.put("configuredcode", addNew.get("entryconfiguredcode"));
        addNew.set("entrykeycol", CalcKeyHelper.getCalcKey(keycolMap, new ArrayList<>(), true).getKeycol());
    }

    /**
     * 设置成本BOM头
     * 
     * @param costBom
     *            成本BOM
     * @param row
     *            数据集
     * @param bomSyncDateMap BOM对应变更单最新审核时间
     */
    private static void setBomHeadInfo(DynamicObject costBom, Row row,Map<Long, Date> bomSyncDateMap) {
        // 设置表头
        costBom.set("sourceid", row.get("id"));
        costBom.set("number", row.get("number"));
        costBom.set("type", row.get("type"));
        costBom.set("group", row.get("group"));
        costBom.set("material", row.get("material.masterid"));
        costBom.set("version", row.get("version"));
        costBom.set("replaceno", row.get("replaceno"));
        costBom.set("yieldrate", row.get("yieldrate"));
        // The header aux property is passed through CalcDimenHelper with the material master id,
        // as is done for the entry lines.
        costBom.set("auxproperty", CalcDimenHelper.getAffectAuxpty(row.getLong("material.masterid"), row.getLong("auxproperty")));
        costBom.set("iscoproduct", row.get("iscoproduct"));
        costBom.set("manuorg", row.get("createorg"));
        costBom.set("configuredcode", row.get("configuredcode"));
        // This is a provisional value that the comparison below always overwrites.
        costBom.set("synctime", row.get("auditdate"));
        // 设置成本BOM键值列
        Map<String, Object> keycolMap = new HashMap<String, Object>(16);
        keycolMap.put("material", costBom.get("material"));
        keycolMap.put("auxproperty", costBom.get("auxproperty"));
        keycolMap.put("configuredcode", costBom.get("configuredcode"));
		costBom.set("keycol", CalcKeyHelper.getCalcKey(keycolMap, new ArrayList<>(), true).getKeycol());
		//同步时间取BOM审核时间与变更单最新审核时间中较晚者
		if (bomSyncDateMap.get(row.getLong("id")) == null) {
			costBom.set("synctime", row.getDate("auditdate"));
		} else {
			if (bomSyncDateMap.get(row.getLong("id")).after(row.getDate("auditdate"))) {
				costBom.set("synctime", bomSyncDateMap.get(row.getLong("id")));
			} else {
				costBom.set("synctime", row.getDate("auditdate"));
			}
		}
    }

    /**
     * 保存
     */
    private static void saveCostBom(List<DynamicObject> productBoms) {
        // An empty batch opens no transaction.
        if (productBoms.isEmpty()) {
            return;
        }
        // 只保存有效BOM(分录存在)
        try (TXHandle tx = TX.requiresNew("kd.macc.cad.business.bom.SyncBomHandle.saveCostBom")) {
            try {
                List<DynamicObject> list = new ArrayList<DynamicObject>(10);
                for (DynamicObject productBom : productBoms) {
                    // Only cost BOMs with at least one component line are saved.
                    if (CadEmptyUtils.isEmpty(productBom.getDynamicObjectCollection("entry"))) {
                        continue;
                    }
                    list.add(productBom);
                }
                DynamicObject[] array = list.toArray(new DynamicObject[0]);
                // When every BOM was dropped, the method returns without saving or inserting.
                if (CadEmptyUtils.isEmpty(array)) {
                    return;
                }
                SaveServiceHelper.save(array);
                // Use-org rows are written after the save and inside the same transaction, so a
                // rollback undoes both.
                insertUseOrgData(array);
            } catch (Exception e) {
                tx.markRollback();
                logger.error("成本BOM同步时保存失败", e);
                throw e;
            }
        }
    }

    /**
     * 保存使用组织多选基础资料数据
     * 
     * @param productBoms
     *            成本BOM
     */
    private static void insertUseOrgData(DynamicObject[] productBoms) {
        // Every record is assumed to share the first one's entity type. The table name is that
        // type's alias plus "_U", and the array is never empty here because of the check before
        // the save.
        IDataEntityType entityType = productBoms[0].getDataEntityType();
        String tb = entityType.getAlias() + "_U";
        String insertSql = "insert into " + tb + " (fuseorgid, FDataID) values (?, ?)";
        List<Object[]> params = new ArrayList<Object[]>(10);
        for (DynamicObject pro : productBoms) {
            // Each row pairs a record's createorg, which is the rule's calorg, with its primary
            // key.
            params.add(new Object[] {pro.get("createorg"), pro.getPkValue()});
        }
        // The batch insert runs on the route given by the entity type's DB route key.
        DB.executeBatch(DBRoute.of(entityType.getDBRouteKey()), insertSql, params);
    }

    /**
     * 过滤bom ID并将相同规则分组
     * 
     * @param bomIds
     *            BOM ids
     * @return 同步规则分组后的IDs
     */
    private static Map<DynamicObject, Set<Long>> filterBomIds(String entity, List<Object> bomIds) {
        // 查询生产BOM创建组织
        Map<Long, List<Long>> billOrgs = getCalOrg(entity, bomIds);
        // 同步规则
        Map<Long, DynamicObject> orgRules = getOrgSyncRule(billOrgs);
        // 将相同规则的分组一起处理
        Map<DynamicObject, Set<Long>> idGroup = new HashMap<DynamicObject, Set<Long>>();
        // BOMs whose org resolved to no cost org are skipped. A BOM can map to several cost orgs,
        // and it is added to the group of each one that has a rule. For example, BOM 7 mapped to
        // orgs A and B, both with rules, yields two cost BOMs.
        for (Entry<Long, List<Long>> entry : billOrgs.entrySet()) {
            // 未找到成本组织
            if (entry.getValue() == null) {
                continue;
            }
            // 查询可用同步规则
            for (Object orgId : entry.getValue()) {
                DynamicObject rule = orgRules.get(orgId);
                if (rule != null) {
                    Set<Long> ids = idGroup.get(rule);
                    // 加入规则id
                    if (ids == null) {
                        ids = new HashSet<Long>();
                        idGroup.put(rule, ids);
                    }
                    // 加入bom id
                    ids.add(entry.getKey());
                }
            }
        }
        // The map holds one entry per rule that received at least one BOM id.
        return idGroup;
    }

    /**
     * 查询规则作用组织-同步规则列表
     * 
     * @param billOrgs
     *            BOM数据及适用组织集合
     * @return 成本组织：同步规则
     */
    private static Map<Long, DynamicObject> getOrgSyncRule(Map<Long, List<Long>> billOrgs) {
        // The lookup set is the union of all resolved cost orgs, with null lists skipped.
        Set<Long> orgIds = new HashSet<Long>();
        for (List<Long> orgs : billOrgs.values()) {
            if (orgs != null) {
                orgIds.addAll(orgs);
            }
        }
        // Without any cost org, the rule query is not run.
        if (orgIds.isEmpty()) {
            return new HashMap<Long, DynamicObject>();
        }
        // 一个规则作用组织只有一个同步规则
        Map<Long, DynamicObject> ruleMap = new HashMap<Long, DynamicObject>(orgIds.size());
        QFilter fs = new QFilter("calorg", "in", orgIds);
        DynamicObjectCollection rules = QueryServiceHelper.query("cad_syncbom_rule",
                "calorg,syncuser,filter_tag,isreplace,isjumplevel", fs.toArray());
        // If several rule rows share a calorg, the row read last replaces the earlier ones.
        for (DynamicObject rule : rules) {
            ruleMap.put(rule.getLong("calorg"), rule);
        }
        return ruleMap;
    }

    /**
     * 获取成本组织
     * 
     * @param entity
     *            BOM实体标识
     * @param bomIds
     *            BOM IDS
     * @return BOM ID：成本组织
     */
    private static Map<Long, List<Long>> getCalOrg(String entity, List<Object> bomIds) {
        // 查询生产BOM创建组织
        QFilter fs = new QFilter("id", "in", bomIds);
        // Gives one row per BOM, mapping its id to its creating org.
        DataSet data = QueryServiceHelper.queryDataSet("", entity, "id,createorg", fs.toArray(), null);
        Map<Long, Long> billOrg = new HashMap<Long, Long>();
        for (Row row : data) {
            billOrg.put(row.getLong("id"), row.getLong("createorg"));
        }

        // 递归查上级直到找到成本组织或到达BOS顶级
        Map<Long, List<Long>> cacheAccOrg = new HashMap<Long, List<Long>>();
        // 生产BOM创建组织：成本组织
        Map<Long, List<Long>> findResult = new HashMap<Long, List<Long>>();
        // 父组织
        Map<Long, Long> parents = findParents(new ArrayList<Long>(billOrg.values()));
        // At most 11 rounds are run. An org still unresolved after them is absent from findResult,
        // so its BOMs get null.
        for (int count = 0; !parents.isEmpty() && count <= 10; count++) {
            // Each round checks every org and its current ancestor. Unresolved orgs come back
            // mapped to that ancestor and are then moved one level up. For example, X with parent
            // P and grandparent G: round 0 fails on X and P and leaves {X:P}, which becomes {X:G},
            // and round 1 checks G.
            parents = findAccOrg(parents, findResult, cacheAccOrg);
            replaceNextParents(parents);
        }

        Map<Long, List<Long>> result = new HashMap<Long, List<Long>>(16);
        for (Entry<Long, Long> entry : billOrg.entrySet()) {
            // Each BOM id maps to the cost orgs found for its creating org, or to null.
            result.put(entry.getKey(), findResult.get(entry.getValue()));
        }
        return result;
    }

    /**
     * 替换下一次的父级组织ids
     * 
     * @param parents
     *            父级组织ids 原+新最终
     */
    private static void replaceNextParents(Map<Long, Long> parents) {
        if (parents.isEmpty()) {
            return;
        }
        // All current ancestors are resolved in one service call. An ancestor with no parent maps
        // to null, which findAccOrg treats as the top.
        Map<Long, Long> nextParent = findParents(new ArrayList<Long>(parents.values()));
        // 更新为最终 迭代即可查询直至找到核算组织或顶级
        for (Entry<Long, Long> entry : parents.entrySet()) {
            // Only values of existing keys are replaced, so the entry-set iteration is not
            // disturbed.
            parents.put(entry.getKey(), nextParent.get(entry.getValue()));
        }
    }

    /**
     * 查询父级组织
     * 
     * @param orgIds
     *            bos组织id
     * @return 组织-父级bos组织
     */
    private static Map<Long, Long> findParents(List<Long> orgIds) {
        return OrgUnitServiceHelper.getDirectSuperiorOrg("04", orgIds);
    }

    /**
     * 迭代查询核算组织对应的bos组织
     * 
     * @param parents
     *            组织父级
     * @param findResult
     *            当前位置结果集合
     * @param cacheAccOrg
     *            所有查询过组织缓存
     * @return 组织递归查询最终结果
     */
    private static Map<Long, Long> findAccOrg(Map<Long, Long> parents, Map<Long, List<Long>> findResult,
            Map<Long, List<Long>> cacheAccOrg) {
        Map<Long, Long> notFind = new HashMap<Long, Long>();
        for (Entry<Long, Long> entry : parents.entrySet()) {
            // The key org itself is checked first. Its cached result means a repeat check in later
            // rounds costs no service call.
            List<Long> fromOrg = getFromOrgs(entry.getKey(), cacheAccOrg);
            if (fromOrg == null) {
                Long parentId = entry.getValue();
                // A null or 0 parent means there is no higher org, so the result is recorded as
                // null and the org leaves the search.
                if (parentId == null || parentId.longValue() == 0L) {
                    // 为空或顶级
                    findResult.put(entry.getKey(), null);
                    continue;
                }
                // 查询上级
                fromOrg = getFromOrgs(parentId, cacheAccOrg);
                if (fromOrg == null) {
                    // This org has not been found yet, and it stays in the search with the parent
                    // just checked.
                    notFind.put(entry.getKey(), parentId);
                } else {
                    findResult.put(entry.getKey(), fromOrg);
                }
            } else {
                findResult.put(entry.getKey(), fromOrg);
            }
        }
        return notFind;
    }

    /**
     * 查询核算组织对应的bos组织
     * 
     * @param orgId
     *            bos组织ID
     * @param cacheAccOrg
     *            缓存核算组织
     */
    private static List<Long> getFromOrgs(Long orgId, Map<Long, List<Long>> cacheAccOrg) {
        // containsKey separates a cached null, meaning the org was looked up and had no match,
        // from an org never looked up, so no org is queried twice.
        if (cacheAccOrg.containsKey(orgId)) {
            return cacheAccOrg.get(orgId);
        }
        List<Long> fromOrgs = OrgUnitServiceHelper.getFromOrgs("04", orgId,
                "10", true);
        // An empty list is turned into null, so callers test a single case.
        if (fromOrgs != null && fromOrgs.isEmpty()) {
            fromOrgs = null;
        }
        cacheAccOrg.put(orgId, fromOrgs);
        return fromOrgs;
    }
    
	/**
	 * 获取BOM对应变更单最新审核时间
	 * @param bomIds
	 *            bom id集合
	 * @return BOM ID：最新审核时间
	 */
	private static Map<Long, Date> getPdm_eco(Set<Long> bomIds) {
		// Both change-order types fill one map, so each BOM ends with its latest audit time across
		// both.
		Map<Long, Date> map = new HashMap<>(16);
		setPdm_eco(map, bomIds, "pdm_bom_eco");
		setPdm_eco(map, bomIds, "pdm_eco");
		return map;
	}
	
	/**
         * 查询已审核且可用的变更单审核时间，按BOM保留最新时间并封装到map里
	 * 
         * @param map
         *            BOM ID：最新审核时间
         * @param bomIds
         *            bom id集合
         * @param dataName
         *            单据类型
         */
	private static void setPdm_eco(Map<Long, Date> map, Set<Long> bomIds, String dataName) {
		// Only change orders with billstatus "C" and enable "1" that reference one of the BOMs are
		// read.
		QFilter bomIdQF = new QFilter("pentry.pentrybom", "in", bomIds);
		QFilter statusQF = new QFilter("billstatus", "=", "C");
		QFilter enableQF = new QFilter("enable", "=", "1");
		DynamicObjectCollection  pdmEcos = QueryServiceHelper.query(dataName, "type,pentry.pentrybom.id,auditdate", new QFilter[] { bomIdQF, statusQF, enableQF });
		for (DynamicObject pdmEco : pdmEcos) {
			// Rows come from the entry join, so one order that touches several BOMs gives one row
			// per BOM. For each BOM, a strictly later audit time replaces the stored one, and on
			// equal times the first one read is kept.
			if (!map.containsKey(pdmEco.getLong("pentry.pentrybom.id"))) {
				map.put(pdmEco.getLong("pentry.pentrybom.id"), pdmEco.getDate("auditdate"));
			} else {
				if (map.get(pdmEco.getLong("pentry.pentrybom.id")).before(pdmEco.getDate("auditdate"))) {
					map.put(pdmEco.getLong("pentry.pentrybom.id"), pdmEco.getDate("auditdate"));
				}
			}
		}
	}
    
}
