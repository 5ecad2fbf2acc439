/*
 * Fails a cost update check when the materials being updated already have data after the requested
 * effect time. doCheck gathers offending key column ids from three sources. The first is audited
 * cost records booked on or after the effect time in the accounting scopes where the target cost
 * type is enabled. The second is material cost info rows with a later effect date. The third, for
 * period-based updates only, is records already accounted in the update bill's period under its
 * target and attached cost types. Each offending key column becomes a readable material
 * description via getErrorInfo and its keycol string joins the context's failed products. One
 * detail message per distinct description then marks the check as not passed.
 */
package kd.macc.cad.business.updatecheck;

import com.google.common.collect.Sets;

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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.function.TimeUtils;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import net.sf.json.JSONObject;

/**
 * 检查项-待更新物料生效时间不能小于当前已生效时间。
 *
 */
public class EffectTimeCheck extends AbstractSingleCalcCheckAction {

    private static final Log logger = LogFactory.getLog(EffectTimeCheck.class);


    @Override
    public void doCheck() {
        CalcCheckContext context = this.getContext();
        JSONObject params = context.getCheckParamJs();

        // effecttime is carried in the JSON parameters as epoch milliseconds.
        Date effectTime = new Date(params.getLong("effecttime"));
        Long tarCostTypeId = params.getLong("tarcosttype");
        // Only an explicit false narrows the check to the listed key columns; true or a missing
        // value leaves both id lists empty, and the queries below then apply no material or key
        // column condition.
        Boolean isAllUpdate = params.getBoolean("isallupdate");
        Long updateBillId = params.getLong("updatebillid");

        List<Long> matIds = new ArrayList<>(16);
        List<Long> keyColIds = new ArrayList<>(16);
        logger.info("检查项-待更新物料生效时间不能小于当前已生效时间。待更新的keycolid：{}", keyColIds);
        if (Boolean.FALSE.equals(isAllUpdate)) {
            keyColIds = (List<Long>) params.get("keycolids");
            QFilter[] filters = new QFilter[]{new QFilter("id", "in", keyColIds)};
            // The cost record query filters by entry material rather than by key column, so the
            // materials of the selected key columns are collected first.
            DynamicObjectCollection keyCols = QueryServiceHelper.query("cad_keycol", "material", filters);
            keyCols.forEach(keyCol -> {matIds.add(keyCol.getLong("material"));});
        }

        // A set, so identical descriptions found by more than one source yield a single message.
        Set<String> matInfos = new HashSet<>(16);
        // Copied into a set because getExistsCalCostRecordKeycolIds intersects it in place and
        // returns it.
        Set<Long> colIds = new HashSet<>(keyColIds);

        // false keeps the bookdate >= effect time condition on the cost record query.
        boolean isTrack = false;
        Set<Long> errKeycolIds = getExistsCalCostRecordKeycolIds(tarCostTypeId, effectTime, matIds, colIds, isTrack);
        logger.info("检查项-待更新物料生效时间不能小于当前已生效时间。核算成本记录keycolid：{}", errKeycolIds);
        // Reloads the display fields of each found key column so getErrorInfo can describe it.
        List<DynamicObject> records = getKeycolsTips(errKeycolIds);
        for (DynamicObject record : records) {
            String errorInfo = getErrorInfo(record);
            matInfos.add(errorInfo);
            context.getFailProductKeycols().add(record.getString("keycol"));
        }

        // With an empty key column list this covers every material cost info of the target cost
        // type effective after the effect time.
        DynamicObjectCollection matCosts = getMatCostInfos(tarCostTypeId, effectTime, keyColIds);
        logger.info("检查项-待更新物料生效时间不能小于当前已生效时间。物料成本信息个数：{}", matCosts.size());
        for (DynamicObject matCost : matCosts) {
            String errorInfo = getErrorInfo(matCost);
            matInfos.add(errorInfo);
            context.getFailProductKeycols().add(matCost.getString("keycol"));
        }

        // Yields ids only when the update bill is period based and has an established snapshot;
        // see getAttachRecords.
        List<Long> attachRecordIds = getAttachRecords(updateBillId);
        logger.info("检查项-待更新物料生效时间不能小于当前已生效时间。附加成本类型获取的keycolid：{}", attachRecordIds);
        List<DynamicObject> attachRecords = getKeycolsTips(new HashSet<>(attachRecordIds));
        for (DynamicObject attachRecord : attachRecords) {
            String errorInfo = getErrorInfo(attachRecord);
            matInfos.add(errorInfo);
            context.getFailProductKeycols().add(attachRecord.getString("keycol"));
        }

        // Nothing found returns without adding details or setting pass to false.
        if (CadEmptyUtils.isEmpty(matInfos)) {
            return;
        }

        for (String matInfo : matInfos) {
            CalcCheckDetailResultInfo detailinfo = new CalcCheckDetailResultInfo();
            // Each message carries one material description and the effect time formatted to the
            // second.
            String errDesc = String.format(
                    ResManager.loadKDString("核算成本记录、物料成本信息%1$s已经存在“%2$s”后的更新数据。", "EffectTimeCheck_2", "macc-cad-business"),
                    matInfo, TimeUtils.formatDate(effectTime, "yyyy-MM-dd HH:mm:ss"));
            detailinfo.setCheckDetailResult(errDesc);
            this.getSingleCheckContext().getCheckDetailResult().add(detailinfo);
        }
        // Set once after all details, so a hit from any of the three sources fails the whole
        // check.
        this.getSingleCheckContext().setPass(false);
    }

    /**
     * Aliases the related numbers so the returned rows offer exactly the field names getErrorInfo
     * reads.
     */
    private List<DynamicObject> getKeycolsTips(Set<Long> errKeycolIds) {
        QFilter filter = new QFilter("id", "in", errKeycolIds);
        return QueryServiceHelper.query("cad_keycol",
                "keycol,material,material.number number,material.name name,auxproperty,project,project.number projectnum,tracknumber,tracknumber.number tracknumbernum,configuredcode,configuredcode.number configuredcodenum,lot",
                new QFilter[] {filter});
    }

    /**
     * An empty key column list puts null in place of the id condition, which the all-update path
     * of doCheck uses to span the whole cost type; auxpty is aliased to auxproperty so
     * getErrorInfo reads these rows like key column rows.
     */
    private DynamicObjectCollection getMatCostInfos(Long costTypeId, Date effectTime, List<Long> keyColIds) {
        QFilter[] filters = {
                new QFilter("costtype", "=", costTypeId),
                CadEmptyUtils.isEmpty(keyColIds) ? null : new QFilter("keycolid", "in", keyColIds),
                new QFilter("effectdate", ">", effectTime),
        };
        return QueryServiceHelper.query("cad_matcostinfo",
                "keycolid,keycol,material,material.number number,material.name name,auxpty auxproperty,project,project.number projectnum,tracknumber,tracknumber.number tracknumbernum,configuredcode,configuredcode.number configuredcodenum,lot",
                filters);
    }

    /**
     * Cost record entries without a material cost id get their key column rebuilt from their
     * dimensions, and linked ones are mapped through cad_matcostinfo. A non-empty keyColIds is
     * intersected in place with the found ids and returned, so the caller's set is modified; an
     * empty one returns all found ids.
     */
    private Set<Long> getExistsCalCostRecordKeycolIds(Long costTypeId, Date effectTime, List<Long> matIds, Set<Long> keyColIds, boolean isTrack) {
        Set<Long> results = Sets.newHashSet();
        // Enabled cost type organisation rows whose validity window contains effectTime:
        // effectdate <= effectTime < invaliddate.
        QFilter[] filters = {
                new QFilter("costtype", "=", costTypeId),
                new QFilter("bizstatus", "=", "1"),
                new QFilter("effectdate", "<=", effectTime),
                new QFilter("invaliddate", ">", effectTime)
        };
        DynamicObjectCollection costTypeOrgs =  QueryServiceHelper.query("cal_bd_costtypeorg",
                "calorg,costaccount,storageorgunit",
                filters);
        // No enabled scope for this cost type means no cost record is checked and nothing is
        // reported.
        if (costTypeOrgs.isEmpty()) {
            return results;
        }
        QFilter filter = null;
        // ORs one condition per scope, matching storage org unit only when it is set and positive.
        // For example, rows (calorg 1, account 2, no storage) and (1, 3, 9) give (calorg=1 and
        // costaccount=2) or (calorg=1 and costaccount=3 and storageorgunit=9).
        for (DynamicObject costTypeOrg : costTypeOrgs) {
            QFilter f = new QFilter("calorg", "=", costTypeOrg.getLong("calorg"));
            f.and("costaccount", "=", costTypeOrg.getLong("costaccount"));
            if (costTypeOrg.get("storageorgunit") != null && costTypeOrg.getLong("storageorgunit") > 0) {
                f.and("storageorgunit", "=", costTypeOrg.getLong("storageorgunit"));
            }
            if (filter == null) {
                filter = f;
            } else {
                filter.or(f);
            }
        }
        // Restricted to audited (billstatus C) entries of account type D. Entries must be booked
        // on or after effectTime unless isTrack is set, and must belong to the selected materials
        // when there are any.
        filters = new QFilter[] {
                filter,
                CadEmptyUtils.isEmpty(matIds) ? null : new QFilter("entry.material", "in", matIds),
                isTrack ? null : new QFilter("bookdate", ">=", effectTime),
                new QFilter("billstatus", "=", "C"),
                new QFilter("entry.accounttype", "=", "D")
        };
        DataSet costRecords = QueryServiceHelper.queryDataSet("COSTRECORD", "cal_costrecord",
                "entry.matcostid matcostid,entry.material.id material,entry.material.number number,"
                        + "entry.material.name name,entry.mversion.id mversion,entry.assist.id assist,"
                        + "entry.project.id project,entry.tracknumber.id tracknumber,entry.configuredcode.id configuredcode,entry.lot lot",
                filters, null);

        Set<Long> cdKeycolids = Sets.newHashSet();
        Set<Long> matcostInfoIds = Sets.newHashSet();
        // Linked entries are resolved in one batch query below, while unlinked ones derive their
        // key column directly.
        for (Row costRecord : costRecords) {
            Long matcostId = costRecord.getLong("matcostid");
            if (matcostId == null) {
                Long keycolid = getCostRecordKeyColId(costRecord);
                cdKeycolids.add(keycolid);
            } else {
                matcostInfoIds.add(matcostId);
            }
        }
        // Maps each linked material cost info id to its key column id; the DataSet is closed by
        // try-with-resources.
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                "cad.costupdate.EffectTimeCheck",
                "cad_matcostinfo",
                "keycolid.id as keycolid",
                new QFilter[] { new QFilter("id", "in", matcostInfoIds) }, null)) {
            for (Row row : ds) {
                cdKeycolids.add(row.getLong("keycolid"));
            }
        }
        if (keyColIds.isEmpty()) {
            return cdKeycolids;
        }
        // Mutates the set doCheck copied for this call, leaving only requested key columns that
        // also have cost records.
        keyColIds.retainAll(cdKeycolids);
        return keyColIds;
    }

    /**
     * The key column is resolved through CalcKeyHelper from material, material version, auxiliary
     * property, project, track number and configured code; the row's mversion feeds matvers and
     * assist feeds auxproperty.
     */
    private Long getCostRecordKeyColId(Row costRecord) {
        Map<String, Object> values = new HashMap<>(7);
        values.put("material", costRecord.getLong("material"));
        values.put("matvers", costRecord.getLong("mversion"));
        values.put("auxproperty", costRecord.getLong("assist"));
        values.put("project", costRecord.getLong("project"));
        values.put("tracknumber", costRecord.getLong("tracknumber"));
        values.put("configuredcode", costRecord.getLong("configuredcode"));
        Long keyColId = CalcKeyHelper.getCalcKey(values, new ArrayList<>(1), false).getId();
        return keyColId;
    }

    /**
     * 获取附加成本类型已经核算过的keyid
     */
    private List<Long> getAttachRecords(Long updateBillId) {
        List<Long> results = new ArrayList<>(16);
        QFilter[] filters = {new QFilter("id", "=", updateBillId)};
        // Loads the full update bill, because period, target cost type, attached cost types and
        // established bill id are all read from it.
        DynamicObject updateBill = BusinessDataServiceHelper.loadSingle("cad_costupdatenew", filters);
        Long periodId = updateBill.getLong("period.id");
        Long targetCostTypeId = updateBill.getLong("targetcosttype.id");
        // Only period-based updates with a period are checked here; others return an empty list.
        if (CadEmptyUtils.isEmpty(periodId) || !CostUpdateHelper.isUpdateByPeriod(targetCostTypeId)) {
            return results;
        }
        DynamicObjectCollection attachCostTypes = updateBill.getDynamicObjectCollection("attachtargetcosttype");
        // Target cost type first, then each attached cost type from the multi-select base data
        // entries.
        List<Long> costTypeIds = new ArrayList<>(attachCostTypes.size() + 1);
        costTypeIds.add(targetCostTypeId);
        for (DynamicObject attachCostType : attachCostTypes) {
            costTypeIds.add(attachCostType.getDynamicObject("fbasedataid").getLong("id"));
        }
        Date[] dates = PeriodHelper.getPeriodStartAndEndTime(periodId);
        // Scopes enabled for the whole period: effective no later than the period start and
        // invalid only after the period end.
        filters = new QFilter[]{
                new QFilter("costtype", "in", costTypeIds),
                new QFilter("bizstatus", "=", "1"),
                new QFilter("effectdate", "<=", dates[0]),
                new QFilter("invaliddate", ">", dates[1])
        };
        DynamicObjectCollection costTypeOrgs = QueryServiceHelper.query("cal_bd_costtypeorg",
                "calorg,costaccount,storageorgunit,costtype",
                filters);
        if (costTypeOrgs.isEmpty()) {
            return results;
        }
        // The established snapshot of this update bill tells which key columns were updated under
        // which cost type.
        Long establishedId = updateBill.getLong("updatebillid");
        if (CadEmptyUtils.isEmpty(establishedId)) {
            return results;
        }
        filters = new QFilter[]{new QFilter("id", "=", establishedId)};
        DynamicObjectCollection establisheds = QueryServiceHelper.query("cad_costupdateestablished",
                "costupdateentry.costtype costtype,costupdateentry.material material,costupdateentry.keycolid keycolid", filters);
        Map<Long, List<Long>> costtypeAndKeyColIds = new HashMap<>(16);
        Set<Long> matIds = new HashSet<>(1);
        // Groups key column ids by cost type and gathers all materials, so each cost record is
        // later compared only with key columns updated under its own cost type.
        for (DynamicObject established : establisheds) {
            Long costTypeId = established.getLong("costtype");
            List<Long> keyColIds = costtypeAndKeyColIds.get(costTypeId);
            if (CadEmptyUtils.isEmpty(keyColIds)) {
                keyColIds = new ArrayList<>(1);
            }
            keyColIds.add(established.getLong("keycolid"));
            costtypeAndKeyColIds.put(costTypeId, keyColIds);
            matIds.add(established.getLong("material"));
        }

        QFilter filter = null;
        Map<Long, Boolean> orgEnableFactoryMap = new HashMap<>(16);
        Map<String, Long> orgAndCostTypes = new HashMap<>(1);
        for (DynamicObject costTypeOrg : costTypeOrgs) {
            QFilter f = new QFilter("calorg", "=", costTypeOrg.getLong("calorg"));
            f.and("costaccount", "=", costTypeOrg.getLong("costaccount"));
            if (costTypeOrg.get("storageorgunit") != null && costTypeOrg.getLong("storageorgunit") > 0) {
                f.and("storageorgunit", "=", costTypeOrg.getLong("storageorgunit"));
            }
            if (filter == null) {
                filter = f;
            } else {
                filter.or(f);
            }
            long storageOrgId = costTypeOrg.getLong("storageorgunit");
            long orgId = costTypeOrg.getLong("calorg");
            // The multi-factory setting is looked up once per calorg and cached; the cost record
            // loop below reuses the map.
            if (!orgEnableFactoryMap.containsKey(orgId)) {
                // 适用多工厂方式
                boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
                orgEnableFactoryMap.put(orgId, orgEnableMultiFactory);
            }

            // 核算组织未适用多工厂，仓库组织，以0替代
            if (!orgEnableFactoryMap.get(orgId)) {
                storageOrgId = 0L;
            }
            // Key of calorg, costaccount and storage org. orgId + 64 is numeric addition before
            // string concatenation, so calorg 100, costaccount 7, storage 5 gives "1647@5". The
            // lookup below uses the same expression, keeping the keys consistent, and a later row
            // with the same key replaces the earlier cost type.
            orgAndCostTypes.put(orgId + 64 + costTypeOrg.getString("costaccount") + '@' + storageOrgId,
                    costTypeOrg.getLong("costtype"));
        }

        // Audited cost records of account type D in the bill's period for the established
        // materials within the enabled scopes; the period condition takes the place of the
        // bookdate condition used in getExistsCalCostRecordKeycolIds.
        filters = new QFilter[] {
                filter,
                new QFilter("entry.material", "in", matIds),
                new QFilter("period", "=", periodId),
                new QFilter("billstatus", "=", "C"),
                new QFilter("entry.accounttype", "=", "D")
        };

        DataSet costRecords = QueryServiceHelper.queryDataSet("COSTRECORD", "cal_costrecord",
                "billno,calorg,costaccount,storageorgunit,entry.matcostid matcostid,entry.material.id material,entry.material.number number,"
                        + "entry.material.name name,entry.mversion.id mversion,entry.assist.id assist,"
                        + "entry.project.id project,entry.tracknumber.id tracknumber,entry.configuredcode.id configuredcode,entry.lot lot",
                filters, null);
        for (Row costRecord : costRecords) {
            Long calOrg = costRecord.getLong("calorg");
            Long storageOrgUnit = costRecord.getLong("storageorgunit");
            // Calorgs missing from the map or without multi-factory drop the storage org to 0,
            // matching how the keys were stored.
            if (!orgEnableFactoryMap.containsKey(calOrg) || !orgEnableFactoryMap.get(calOrg)) {
                storageOrgUnit = 0L;
            }
            Long costType = orgAndCostTypes.get(calOrg + 64 + costRecord.getString("costaccount") + '@' + storageOrgUnit);
            // Records whose scope maps to no cost type, or to a cost type with no updated key
            // columns, are skipped.
            if (CadEmptyUtils.isEmpty(costType)) {
                continue;
            }
            List<Long> keyColIds = costtypeAndKeyColIds.get(costType);
            if (CadEmptyUtils.isEmpty(keyColIds)) {
                continue;
            }
            // Reports key columns that are both accounted in the period and updated under that
            // cost type. The list may repeat ids, and doCheck removes duplicates by wrapping it in
            // a HashSet.
            Long keyColId = getCostRecordKeyColId(costRecord);
            if (keyColIds.contains(keyColId)) {
                results.add(keyColId);
            }
        }

        // Also reports updated key columns whose material cost info under each cost type takes
        // effect after the period start.
        for (Map.Entry<Long, List<Long>> entry : costtypeAndKeyColIds.entrySet()) {
            Long costTypeId = entry.getKey();
            List<Long> keyColIds = entry.getValue();
            if (CadEmptyUtils.isEmpty(keyColIds)) {
                continue;
            }
            DynamicObjectCollection matCosts = getMatCostInfos(costTypeId, dates[0], keyColIds);
            results.addAll(DynamicObjectHelper.getIdSet(matCosts, "keycolid"));
        }

        return results;
    }

    /**
     * Starts the description with number and name, then appends auxiliary property id,
     * configuration number, track number, project number and lot, each only when its id or value
     * is non-empty. The result is wrapped in the material message. Example: number M01, name Bolt
     * and only lot L7 set give 物料“编号：M01；名称：Bolt；批号：L7”.
     */
    private String getErrorInfo(DynamicObject record) {
        Long material = record.getLong("material");
        String number = record.getString("number");
        String name = record.getString("name");
        Long auxproperty = record.getLong("auxproperty");
        Long project = record.getLong("project");
        String projectnum = record.getString("projectnum");
        Long tracknumber = record.getLong("tracknumber");
        String tracknumbernum = record.getString("tracknumbernum");
        Long configuredcode = record.getLong("configuredcode");
        String configuredcodenum = record.getString("configuredcodenum");
        String lot = record.getString("lot");

        String infoMsg = ResManager.loadKDString("物料“%s”", "EffectTimeCheck_10", "macc-cad-business");
        String error = String.format(ResManager.loadKDString("编号：%1$s；名称：%2$s", "EffectTimeCheck_11", "macc-cad-business"), number, name);
        if (!CadEmptyUtils.isEmpty(auxproperty)) {
            error += String.format(ResManager.loadKDString("；辅助属性id：%s", "EffectTimeCheck_4", "macc-cad-business"), auxproperty);
        }
        if (!CadEmptyUtils.isEmpty(configuredcode)) {
            error += String.format(ResManager.loadKDString("；配置号：%s", "EffectTimeCheck_5", "macc-cad-business"), configuredcodenum);
        }
        if (!CadEmptyUtils.isEmpty(tracknumber)) {
            error += String.format(ResManager.loadKDString("；跟踪号：%s", "EffectTimeCheck_6", "macc-cad-business"), tracknumbernum);
        }
        if (!CadEmptyUtils.isEmpty(project)) {
            error += String.format(ResManager.loadKDString("；项目号：%s", "EffectTimeCheck_7", "macc-cad-business"), projectnum);
        }
        if (!CadEmptyUtils.isEmpty(lot)) {
            error += String.format(ResManager.loadKDString("；批号：%s", "EffectTimeCheck_8", "macc-cad-business"), lot);
        }

        return String.format(infoMsg, error);
    }
}
