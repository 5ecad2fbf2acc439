/*
 * Builds standard-cost material cost info records from a rolled-up cost dataset and finds the date
 * limits that keep consecutive versions from overlapping. The max-date queries return, per
 * key-column id or per resource dimension string, either the latest effective date or the latest
 * expiry date among already-closed records, and callers use that to pick a new version's start.
 * BOM and routing settings are flattened to comma-joined strings keyed by key-column id, then
 * split back by position in newMatCostInfo. saveMatCostInfo merges rows per key-column and
 * element/subelement, can close the open versions, and then saves the new ones.
 */
package kd.macc.cad.algox.calc.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.function.TimeUtils;

/**
 * 标准成本更新：物料成本信息(cad_matcostinfo)的生成与新旧版本的生效/失效日期
 */
public class NewStdCalculateHelper {

    /**
     * Order matters: newMatCostInfo reads position 0 as bomtype, 1 as bom and 2 to 4 as the three
     * consider flags.
     */
    private static final String BOM_FIELDS = "bomtype,bom,consideryieldrate,considersubmaterialloss,considervalidperiod";
    /**
     * Read back by position in newMatCostInfo: 0 becomes processroute, 1 processversion and 2
     * considerpreparetime.
     */
    private static final String ROUTE_FIELDS = "router,version,considerpreparetime";
    /**
     * Each pair is {dataset column, cad_matcostinfo field}, copied as longs, so for example the
     * row's "matvers" lands in "matversion".
     */
    private static final String[][] DIM_FIELDS = {{"material", "material"}, {"matvers", "matversion"},
            {"auxproperty", "auxpty"}, {"project", "project"}, {"tracknumber", "tracknumber"},
            {"configuredcode", "configuredcode"}};

    /**
     * 成本类型下各维度物料成本信息的最大生效日期
     */
    public static Map<Long, Date> getMatCostMaxEffectDate(Long costTypeId, Set<Long> keyColIds) {
        // No expiry filter is applied, so open records (default expiry) count as well as closed
        // ones.
        return getMaxDate("cad_matcostinfo", "effectdate", costTypeId, keyColIds, false);
    }

    /**
     * 成本类型下各维度已失效数据的最大失效日期(新数据的生效日期接续该日期)
     */
    public static Map<Long, Date> getExistMaxExpdate(String entity, Long costTypeId, Set<Long> keyColIds) {
        // Purchase-price calculations read the cad_purprices records; only records whose expdate
        // differs from the default expiry count, giving the end of the last closed version per
        // key-column id.
        return getMaxDate("cad_calcpurprices".equals(entity) ? "cad_purprices" : entity, "expdate", costTypeId,
                keyColIds, true);
    }

    /**
     * 资源费用(自制cad_resourcerate：工作中心+资源；外协cad_resourceout：物料+工艺路线工序+资源)已失效数据的最大失效日期，
     * key为各维度值加#拼接
     */
    public static Map<String, Date> getExistMaxExpdateByResource(String entity, Long costTypeId) {
        Map<String, Date> result = new HashMap<>(16);
        String fields;
        // The key layout depends on the entity; any other entity name returns an empty map without
        // a query.
        if ("cad_resourcerate".equals(entity)) {
            fields = "workcenter.id,resource.id";
        } else if ("cad_resourceout".equals(entity)) {
            fields = "material.id,auxpty.id,resource.id,manuorg.id,srcroute,route.id,pdmrouteid,processseq,operationno,"
                    + "operation.id,operationdesc,workstation.id";
        } else {
            return result;
        }
        QFilter[] filters = {new QFilter("costtype", "=", costTypeId),
                new QFilter("expdate", "!=", TimeUtils.getDeFaultExpDate())};
        String[] keyFields = fields.split(",");
        for (DynamicObject data : BusinessDataServiceHelper.load(entity, fields + ",expdate", filters)) {
            StringBuilder key = new StringBuilder();
            for (String field : keyFields) {
                // A null dimension becomes "0" and every field, the last included, is followed by
                // '#', so workcenter 101 with no resource gives "101#0#"; lookups must build keys
                // the same way.
                key.append(data.get(field) != null ? data.getString(field) : "0").append('#');
            }
            // Several closed versions per key keep only the later expiry date.
            result.merge(key.toString(), data.getDate("expdate"), (a, b) -> a.after(b) ? a : b);
        }
        return result;
    }

    /**
     * 物料BOM设置的卷算参数：keycol id -> bomtype,bom,consideryieldrate,considersubmaterialloss,considervalidperiod
     */
    public static Map<String, String> getBomSetRelatPara(Long costTypeId) {
        Map<String, String> result = new HashMap<>(16);
        QFilter[] filters = {new QFilter("costtype", "=", costTypeId), new QFilter("status", "=", "C"),
                new QFilter("enable", "=", true)};
        for (DynamicObject row : QueryServiceHelper.query("cad_bomsetting", "keycolid," + BOM_FIELDS, filters)) {
            // If two enabled, audited settings share a keycolid, the one read last wins.
            result.put(row.getString("keycolid"), join(row, BOM_FIELDS));
        }
        return result;
    }

    /**
     * 物料工艺路线设置的卷算参数：keycol id -> router,version,considerpreparetime
     */
    public static Map<String, String> getRuteSetRelatPara(Long costTypeId) {
        Map<String, String> result = new HashMap<>(16);
        QFilter[] filters = {new QFilter("costtype", "=", costTypeId), new QFilter("status", "=", "C"),
                new QFilter("enable", "=", true)};
        for (DynamicObject row : QueryServiceHelper.query("cad_routersetting",
                "materialentry.keycolid keycolid," + ROUTE_FIELDS, filters)) {
            result.put(row.getString("keycolid"), join(row, ROUTE_FIELDS));
        }
        return result;
    }

    /**
     * 按卷算结果(每行：维度+要素+子要素的stdprice、stepamt)生成目标成本类型的物料成本信息，生效日期为更新生效时间。
     * 外购物料不带BOM、工艺路线参数；expireOld为true时先失效目标成本类型下这些维度当前有效的物料成本信息。
     *
     * @return 成本类型id@keycol -> 物料成本信息id
     */
    public static Map<String, Long> saveMatCostInfo(DataSet dataSet, Map<String, String> bomSetRelatParam,
            Map<String, String> ruteSetRelatParam, DynamicObject targetCostType, boolean isPur, Date effectTime,
            boolean isCalcCurLevel, boolean expireOld) {
        Long costTypeId = targetCostType.getLong("id");
        // Insertion order keeps key-columns in the order first seen in the dataset, which is also
        // the save order.
        Map<Long, DynamicObject> matCostInfos = new LinkedHashMap<>(16);
        Map<String, DynamicObject> entries = new HashMap<>(16);
        // Rows with the same keycolid, element and subelement are summed into one entry; stdprice
        // 2.5 and 1.5 give standardcost 4.0, and a null amount adds zero.
        for (Row row : dataSet) {
            Long keyColId = row.getLong("keycolid");
            DynamicObject matCostInfo = matCostInfos.get(keyColId);
            if (matCostInfo == null) {
                matCostInfo = newMatCostInfo(row, targetCostType, isPur, effectTime, isCalcCurLevel,
                        bomSetRelatParam, ruteSetRelatParam);
                matCostInfos.put(keyColId, matCostInfo);
            }
            Long element = row.getLong("entryentity.element");
            Long subElement = row.getLong("entryentity.subelement");
            DynamicObject entry = entries.get(keyColId + "@" + element + "@" + subElement);
            if (entry == null) {
                entry = matCostInfo.getDynamicObjectCollection("entryentity").addNew();
                entry.set("element", element);
                entry.set("subelement", subElement);
                entry.set("standardcost", BigDecimal.ZERO);
                entry.set("stepamt", BigDecimal.ZERO);
                entries.put(keyColId + "@" + element + "@" + subElement, entry);
            }
            entry.set("standardcost", entry.getBigDecimal("standardcost").add(nvl(row.getBigDecimal("stdprice"))));
            entry.set("stepamt", entry.getBigDecimal("stepamt").add(nvl(row.getBigDecimal("stepamt"))));
        }
        Map<String, Long> result = new HashMap<>(matCostInfos.size());
        // An empty dataset returns an empty map and leaves stored records untouched.
        if (matCostInfos.isEmpty()) {
            return result;
        }
        // This must run before the new records are saved: they also carry the default expiry date
        // and would otherwise match this filter and be closed too. Each closed version ends
        // exactly at effectTime, where the new one starts.
        if (expireOld) {
            QFilter[] filters = {new QFilter("costtype", "=", costTypeId),
                    new QFilter("keycolid", "in", matCostInfos.keySet()),
                    new QFilter("expdate", "=", TimeUtils.getDeFaultExpDate())};
            DynamicObject[] olds = BusinessDataServiceHelper.load("cad_matcostinfo", "expdate", filters);
            for (DynamicObject old : olds) {
                old.set("expdate", effectTime);
            }
            SaveServiceHelper.save(olds);
        }
        // The result map is filled only after saving so each entry can read the id of its saved
        // record.
        SaveServiceHelper.save(matCostInfos.values().toArray(new DynamicObject[0]));
        for (DynamicObject matCostInfo : matCostInfos.values()) {
            // Keyed by the keycol string, not keycolid, so cost type 100 and keycol "A" give
            // "100@A".
            result.put(costTypeId + "@" + matCostInfo.getString("keycol"), matCostInfo.getLong("id"));
        }
        return result;
    }

    /**
     * Creates an unsaved, audited, enabled header with an open-ended expiry. For purchased
     * materials the BOM and routing fields stay unset. Settings are looked up by keycolid as a
     * string, matching the string keys built from the setting queries.
     */
    private static DynamicObject newMatCostInfo(Row row, DynamicObject targetCostType, boolean isPur, Date effectTime,
            boolean isCalcCurLevel, Map<String, String> bomSetRelatParam, Map<String, String> ruteSetRelatParam) {
        DynamicObject matCostInfo = BusinessDataServiceHelper.newDynamicObject("cad_matcostinfo");
        matCostInfo.set("costtype", targetCostType.getLong("id"));
        matCostInfo.set("currency", targetCostType.getLong("currency"));
        for (String[] field : DIM_FIELDS) {
            matCostInfo.set(field[1], row.getLong(field[0]));
        }
        matCostInfo.set("lot", row.getString("lot"));
        matCostInfo.set("keycol", row.getString("keycol"));
        matCostInfo.set("keycolid", row.getLong("keycolid"));
        matCostInfo.set("status", "C");
        matCostInfo.set("enable", true);
        matCostInfo.set("iscalccurlevel", isCalcCurLevel);
        matCostInfo.set("effectdate", effectTime);
        matCostInfo.set("expdate", TimeUtils.getDeFaultExpDate());
        matCostInfo.set("createtime", new Date());
        if (!isPur) {
            String keyColId = String.valueOf(row.getLong("keycolid"));
            String bomPara = bomSetRelatParam.get(keyColId);
            if (bomPara != null) {
                // A limit of -1 keeps trailing empty strings, so a setting whose last fields were
                // null still yields five values; an empty bom becomes 0 through toLong.
                String[] values = bomPara.split(",", -1);
                matCostInfo.set("bomtype", values[0]);
                matCostInfo.set("bom", toLong(values[1]));
                matCostInfo.set("consideryieldrate", toBoolean(values[2]));
                matCostInfo.set("considersubmaterialloss", toBoolean(values[3]));
                matCostInfo.set("considervalidperiod", toBoolean(values[4]));
            }
            String routePara = ruteSetRelatParam.get(keyColId);
            if (routePara != null) {
                String[] values = routePara.split(",", -1);
                matCostInfo.set("processroute", toLong(values[0]));
                matCostInfo.set("processversion", toLong(values[1]));
                matCostInfo.set("considerpreparetime", toBoolean(values[2]));
            }
        }
        return matCostInfo;
    }

    /**
     * A null or empty key set returns an empty map without querying, and rows with a null date are
     * skipped.
     */
    private static Map<Long, Date> getMaxDate(String entity, String dateField, Long costTypeId, Set<Long> keyColIds,
            boolean expiredOnly) {
        Map<Long, Date> result = new HashMap<>(16);
        if (keyColIds == null || keyColIds.isEmpty()) {
            return result;
        }
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("costtype", "=", costTypeId));
        filters.add(new QFilter("keycolid", "in", keyColIds));
        if (expiredOnly) {
            filters.add(new QFilter("expdate", "!=", TimeUtils.getDeFaultExpDate()));
        }
        for (DynamicObject row : QueryServiceHelper.query(entity, "keycolid," + dateField, filters.toArray(new QFilter[0]))) {
            Date date = row.getDate(dateField);
            if (date != null) {
                result.merge(row.getLong("keycolid"), date, (a, b) -> a.after(b) ? a : b);
            }
        }
        return result;
    }

    private static String join(DynamicObject row, String fields) {
        StringJoiner joiner = new StringJoiner(",");
        for (String field : fields.split(",")) {
            // A null value becomes an empty string so later values keep their positions.
            joiner.add(row.get(field) == null ? "" : row.getString(field));
        }
        return joiner.toString();
    }

    private static Long toLong(String value) {
        // Empty text gives 0; any other non-numeric text throws NumberFormatException.
        return value.isEmpty() ? 0L : Long.valueOf(value);
    }

    private static boolean toBoolean(String value) {
        // Accepts "true" in any case or "1"; everything else, including an empty string, is false.
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
