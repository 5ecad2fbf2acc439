/*
 * Supplies route data for the roll-up: field lists for loading routes and operation plans, a pass
 * that gathers resource ids and registers production orgs, conversion into the CostProcessRouteDyo
 * used for process costing, and data-set queries for keycol material details and outsourced
 * operations. Routes use processentry and manuorg, while operation plans use oprentryentity and
 * org. dealRoute tells the two apart by whether processentry exists. getMatAuxptyInfo fills three
 * maps owned by the caller.
 */
package kd.macc.cad.algox.calc.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.calc.pojo.CostProcessRouteDyo;
import kd.macc.cad.algox.input.StandCostCalcParam;

/**
 * 卷算用物料维度、辅助属性与工艺路线外协工序数据
 */
public class BomRuleSettingStdCalcHelper {

    /** 工序加工类型：外购、委外 */
    private static final String[] OUT_MACHINING_TYPES = {"1002", "1003"};

    /**
     * Activity fields, nested under each process entry by getEntryFields.
     */
    private static final String ACT_FIELDS = "actentryentity.actresource,actentryentity.actunit,actentryentity.actbaseqty";

    /**
     * 工艺路线(cad_router/pdm_route)卷算取数字段：路线头、工序分录(processentry)及其作业分录(actentryentity)
     */
    public static String getRouteFields(String entity) {
        // Example: for processentry the entry part expands to processentry.id,
        // processentry.processseq and so on, up to processentry.actentryentity.actbaseqty.
        String fields = "id,material,auxproperty,manuorg,processtype," + getEntryFields("processentry")
                + ",processentry.entryvaliddate,processentry.entryinvaliddate";
        // Only cad_router gets the keycol field.
        return "cad_router".equals(entity) ? fields + ",keycol" : fields;
    }

    /**
     * 工序计划(sfc_manftech/om_mfttechnics)卷算取数字段：工序分录(oprentryentity)及其作业分录
     */
    public static String getGxRouteFields() {
        return "id,org,material,auxproperty,processroute," + getEntryFields("oprentryentity");
    }

    /**
     * 收集路线/工序计划中作业用到的资源，并登记路线生产组织对应的成本类型(卷算成本类型)
     */
    public static Set<Long> dealRoute(Map<Object, DynamicObject> routes, StandCostCalcParam param) {
        Set<Long> resourceIds = new HashSet<>(16);
        for (DynamicObject route : routes.values()) {
            // A route is told from an operation plan by whether it has a processentry collection.
            boolean isRoute = route.containsProperty("processentry");
            // putIfAbsent keeps the first cost type registered for an org, so an org already
            // mapped is not overwritten.
            param.getProOrgCostTypeMap().putIfAbsent(route.getLong(isRoute ? "manuorg" : "org"),
                    Long.valueOf(param.getCostTypeId()));
            for (DynamicObject process : route.getDynamicObjectCollection(isRoute ? "processentry" : "oprentryentity")) {
                for (DynamicObject act : process.getDynamicObjectCollection("actentryentity")) {
                    // Activities whose resource id is 0 are skipped.
                    if (act.getLong("actresource") != 0L) {
                        resourceIds.add(act.getLong("actresource"));
                    }
                }
            }
        }
        return resourceIds;
    }

    /**
     * 工序计划转为成本工艺路线
     */
    public static CostProcessRouteDyo getCostProcessRouteByWork(DynamicObject workingPro) {
        // Operation plans keep their operations in oprentryentity and their org in org.
        return buildCostProcessRoute(workingPro, "oprentryentity", "org");
    }

    /**
     * 路线/工序计划转为成本工艺路线：工序(序列、工序号、工作中心、是否外协)及作业(资源、作业单位、基本用量)
     */
    public static CostProcessRouteDyo buildCostProcessRoute(DynamicObject route, String processEntry, String orgField) {
        CostProcessRouteDyo result = new CostProcessRouteDyo();
        result.setRouteId(route.getLong("id"));
        result.setManuOrg(route.getLong(orgField));
        result.setMaterial(route.getLong("material"));
        result.setAuxpty(route.getLong("auxproperty"));
        for (DynamicObject process : route.getDynamicObjectCollection(processEntry)) {
            CostProcessRouteDyo.processEntryRow row = new CostProcessRouteDyo.processEntryRow();
            row.setProcessSeq(process.getString("processseq"));
            row.setOperationNo(process.getString("operationno"));
            row.setWorkCenter(process.getLong("workcenter"));
            // An operation counts as outsourced when its machining type is 1002 or 1003 (purchased
            // or subcontracted).
            row.setOutSource(Arrays.asList(OUT_MACHINING_TYPES).contains(process.getString("machiningtype")));
            for (DynamicObject act : process.getDynamicObjectCollection("actentryentity")) {
                CostProcessRouteDyo.processEntryRow.ActEntryRow actRow = new CostProcessRouteDyo.processEntryRow.ActEntryRow();
                actRow.setActResource(act.getLong("actresource"));
                actRow.setActivityUnit(act.getLong("actunit"));
                BigDecimal qty = act.getBigDecimal("actbaseqty");
                // A missing base quantity becomes zero.
                actRow.setBaseQty(qty == null ? BigDecimal.ZERO : qty);
                row.getActEntryRows().add(actRow);
            }
            result.getProcessEntryRows().add(row);
        }
        return result;
    }

    private static String getEntryFields(String entry) {
        StringBuilder sb = new StringBuilder();
        for (String field : ("id,processseq,operationno,workcenter,machiningtype," + ACT_FIELDS).split(",")) {
            // Each field is prefixed with the entry name and joined with commas, so activity
            // fields become entry.actentryentity.field.
            sb.append(sb.length() == 0 ? "" : ",").append(entry).append('.').append(field);
        }
        return sb.toString();
    }

    /**
     * 辅助属性信息：辅助属性id -> 值JSON({辅助属性项标识: 值})，辅助属性项标识 -> 名称，值为辅助资料id时 id -> 名称
     */
    public static void getMatAuxptyInfo(Set<Long> auxptyIds, Map<Long, String> auxptyMap, Map<String, String> typeNameMap,
            Map<Long, String> auxpValueMap) {
        // Empty input returns without any query and leaves the maps untouched.
        if (auxptyIds.isEmpty()) {
            return;
        }
        Set<String> flexFields = new HashSet<>(16);
        Set<Long> valueIds = new HashSet<>(16);
        for (DynamicObject auxpty : QueryServiceHelper.query("bd_flexauxprop", "id,value",
                new QFilter("id", "in", auxptyIds).toArray())) {
            String value = auxpty.getString("value");
            // The raw JSON is stored even when it is null.
            auxptyMap.put(auxpty.getLong("id"), value);
            JSONObject json = value == null ? null : JSON.parseObject(value);
            if (json == null) {
                continue;
            }
            for (Map.Entry<String, Object> entry : json.entrySet()) {
                flexFields.add(entry.getKey());
                String text = String.valueOf(entry.getValue());
                // Only values made entirely of digits are taken as assistant-data ids, for example
                // "123"; "12.5" or "-3" are not.
                if (text.matches("[0-9]+")) {
                    valueIds.add(Long.parseLong(text));
                }
            }
        }
        // Name lookups run only when something was collected.
        if (!flexFields.isEmpty()) {
            for (DynamicObject type : QueryServiceHelper.query("bd_auxproperty", "flexfield,name",
                    new QFilter("flexfield", "in", flexFields).toArray())) {
                typeNameMap.put(type.getString("flexfield"), type.getString("name"));
            }
        }
        if (!valueIds.isEmpty()) {
            for (DynamicObject value : QueryServiceHelper.query("bos_assistantdata_detail", "id,name",
                    new QFilter("id", "in", valueIds).toArray())) {
                auxpValueMap.put(value.getLong("id"), value.getString("name"));
            }
        }
    }

    /**
     * 维度(keycol)的物料编码、名称、辅助属性、配置号、跟踪号、项目号、批号
     */
    public static DataSet getBomMatDataSetByKeyCol(Set<String> keycols) {
        // Returns one row per matching keycol code, with the codes of its material, configuration,
        // tracking and project.
        return QueryServiceHelper.queryDataSet("BomRuleSettingStdCalcHelper.getBomMatDataSetByKeyCol", "cad_keycol",
                "keycol,material.number matnumber,material.name matname,auxproperty,configuredcode.number configuredcodenum,"
                        + "tracknumber.number tracknumbernum,project.number projectnum,lot",
                new QFilter("keycol", "in", keycols).toArray(), null);
    }

    /**
     * 工艺路线的外协(外购、委外)工序：路线、工序分录、路线类型(A物料/B物料组)、物料、辅助属性、物料组、生产组织及工序信息
     */
    public static DataSet getWxRouteDataSet(String routeEntity, List<Long> routeIds) {
        QFilter[] filters = {new QFilter("id", "in", routeIds),
                new QFilter("processentry.machiningtype", "in", OUT_MACHINING_TYPES)};
        return QueryServiceHelper.queryDataSet("BomRuleSettingStdCalcHelper.getWxRouteDataSet", routeEntity,
                "id,processentry.id processentryid,processtype,material,auxproperty,materialgroup,manuorg,"
                        + "processentry.processseq processseq,processentry.operationno operationno,"
                        + "processentry.operation operation,processentry.operationdesc operationdesc,"
                        + "processentry.workstation workstation,sourceid",
                filters, null);
    }
}
