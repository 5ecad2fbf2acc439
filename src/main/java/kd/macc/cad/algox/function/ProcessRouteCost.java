/*
 * Prices costing routes per unit of product. setStandCostCalcParam must be called first, since
 * every method reads the parameter. The three loaders query price records once by the ids held in
 * the parameter and index them by cost type, then by lookup key. calcProcessRouteCost resolves the
 * route's cost type from its manufacturing org, makes one result per priced activity, attached
 * rate or outsourced price, and saves them in one batch.
 */
package kd.macc.cad.algox.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.calc.helper.BomRuleSettingStdCalcHelper;
import kd.macc.cad.algox.calc.pojo.CostProcessRouteDyo;
import kd.macc.cad.algox.input.StandCostCalcParam;

/**
 * 工艺路线加工成本：自制工序按作业资源用量 × 资源费率(cad_resourcerate.qty，附加费率entryentity.attaqty)，
 * 外协工序按外协资源价格(cad_resourceout.amount)；结果按卷算任务保存到cad_calprocessroutecost(单位产品的用量、单价、成本)
 */
public class ProcessRouteCost {

    /** 作业单位：秒 */
    private static final long UNIT_SECOND = 8L;
    /** 作业单位：小时(其余按分钟) */
    private static final long UNIT_HOUR = 10L;
    /**
     * Factor for converting seconds or hours to and from minutes.
     */
    private static final BigDecimal SIXTY = new BigDecimal("60");

    private StandCostCalcParam param;

    public void setStandCostCalcParam(StandCostCalcParam param) {
        this.param = param;
    }

    /**
     * 成本类型 -> 工作中心@资源 -> 资源费率
     */
    public Map<Long, Map<String, DynamicObject>> getResourceAndObjMap() {
        Map<Long, Map<String, DynamicObject>> result = new HashMap<>(4);
        for (DynamicObject rate : QueryServiceHelper.query("cad_resourcerate",
                "id,costtype,workcenter,resource,element,subelement,calcbasis,resourceunit,qty",
                new QFilter("id", "in", param.getInSourceObjIds()).toArray())) {
            // If two rates in one cost type share a work center and resource, the one read last
            // wins.
            result.computeIfAbsent(rate.getLong("costtype"), k -> new HashMap<>(16))
                    .put(rate.getLong("workcenter") + "@" + rate.getLong("resource"), rate);
        }
        return result;
    }

    /**
     * 成本类型 -> 资源费率id -> 附加费率行(attaelement、attasubelement、attaqty)
     */
    public Map<Long, Map<Long, List<DynamicObject>>> getResourceRateIdAndAttachCostMap() {
        Map<Long, Map<Long, List<DynamicObject>>> result = new HashMap<>(4);
        for (DynamicObject row : QueryServiceHelper.query("cad_resourcerate",
                "id,costtype,entryentity.attaelement attaelement,entryentity.attasubelement attasubelement,"
                        + "entryentity.attaqty attaqty",
                new QFilter[] {new QFilter("id", "in", param.getInSourceObjIds()),
                        new QFilter("entryentity.attasubelement", ">", 0L)})) {
            result.computeIfAbsent(row.getLong("costtype"), k -> new HashMap<>(16))
                    .computeIfAbsent(row.getLong("id"), k -> new ArrayList<>(2)).add(row);
        }
        return result;
    }

    /**
     * 成本类型 -> 路线@工序序列@工序号 -> 外协资源价格
     */
    public Map<Long, Map<String, List<DynamicObject>>> getOutResourceAndObjMap() {
        Map<Long, Map<String, List<DynamicObject>>> result = new HashMap<>(4);
        for (DynamicObject out : QueryServiceHelper.query("cad_resourceout",
                "id,costtype,route,processseq,operationno,resource,element,subelement,calcbasis,amount",
                new QFilter("id", "in", param.getOutSourceObjIds()).toArray())) {
            // Several outsourced prices can share one key, and each becomes its own result row.
            result.computeIfAbsent(out.getLong("costtype"), k -> new HashMap<>(16))
                    .computeIfAbsent(out.getLong("route") + "@" + out.getString("processseq") + "@"
                            + out.getString("operationno"), k -> new ArrayList<>(2)).add(out);
        }
        return result;
    }

    public CostProcessRouteDyo getCostProcessRoute(DynamicObject route) {
        // Operations come from "processentry" and the org from "manuorg"; keycol is copied only
        // when the route has that property.
        CostProcessRouteDyo result = BomRuleSettingStdCalcHelper.buildCostProcessRoute(route, "processentry", "manuorg");
        if (route.containsProperty("keycol")) {
            result.setKeycol(route.getString("keycol"));
        }
        return result;
    }

    /**
     * 计算路线单位产品的加工成本并保存；costs不为空时按 要素@子要素@资源@资源类型(1自制 2外协)@价格id 收集结果行
     */
    public void calcProcessRouteCost(CostProcessRouteDyo route, Map<Long, Map<String, DynamicObject>> resourceMap,
            Map<Long, Map<String, List<DynamicObject>>> outResourceMap,
            Map<Long, Map<Long, List<DynamicObject>>> rateAttachMap, Map<String, List<DynamicObject>> costs) {
        // Uses the cost type mapped to the route's manufacturing org, falling back to the
        // parameter's cost type.
        Long costTypeId = param.getProOrgCostTypeMap().getOrDefault(route.getManuOrg(), Long.valueOf(param.getCostTypeId()));
        // A cost type with no loaded prices gets empty maps, so the route produces no results.
        Map<String, DynamicObject> rates = resourceMap.getOrDefault(costTypeId, new HashMap<>(0));
        Map<String, List<DynamicObject>> outs = outResourceMap.getOrDefault(costTypeId, new HashMap<>(0));
        Map<Long, List<DynamicObject>> attaches = rateAttachMap.getOrDefault(costTypeId, new HashMap<>(0));
        List<DynamicObject> results = new ArrayList<>(16);
        for (CostProcessRouteDyo.processEntryRow process : route.getProcessEntryRows()) {
            if (process.isOutSource()) {
                for (DynamicObject out : outs.getOrDefault(route.getRouteId() + "@" + process.getProcessSeq() + "@"
                        + process.getOperationNo(), new ArrayList<>(0))) {
                    BigDecimal amount = nvl(out.getBigDecimal("amount"));
                    // Outsourced quantity is fixed at 1, so the cost is the price rounded to the
                    // price precision.
                    results.add(newResult(costTypeId, route, process, out.getLong("resource"), BigDecimal.ONE, amount,
                            out.getString("calcbasis"), out.getLong("element"), out.getLong("subelement"),
                            "2@" + out.getLong("id"), costs));
                }
                // Skips the activity rows of outsourced operations.
                continue;
            }
            for (CostProcessRouteDyo.processEntryRow.ActEntryRow act : process.getActEntryRows()) {
                DynamicObject rate = rates.get(process.getWorkCenter() + "@" + act.getActResource());
                // An activity without a rate for its work center and resource adds nothing.
                if (rate == null) {
                    continue;
                }
                // 90 seconds (unit 8) against an hourly rate (unit 10) becomes 90/60 = 1.5
                // minutes, then 1.5/60 = 0.025 hours.
                BigDecimal qty = convert(act.getBaseQty(), act.getActivityUnit(), rate.getLong("resourceunit"));
                results.add(newResult(costTypeId, route, process, act.getActResource(), qty, nvl(rate.getBigDecimal("qty")),
                        rate.getString("calcbasis"), rate.getLong("element"), rate.getLong("subelement"),
                        "1@" + rate.getLong("id"), costs));
                // Each attachment reuses the activity quantity and the main rate's calculation
                // basis, with its own element, subelement and price, under the same "1@rateId"
                // key.
                for (DynamicObject attach : attaches.getOrDefault(rate.getLong("id"), new ArrayList<>(0))) {
                    results.add(newResult(costTypeId, route, process, act.getActResource(), qty,
                            nvl(attach.getBigDecimal("attaqty")), rate.getString("calcbasis"),
                            attach.getLong("attaelement"), attach.getLong("attasubelement"), "1@" + rate.getLong("id"), costs));
                }
            }
        }
        // All rows of the route are saved in one batch, including when there are none.
        SaveServiceHelper.save(results.toArray(new DynamicObject[0]));
    }

    private DynamicObject newResult(Long costTypeId, CostProcessRouteDyo route, CostProcessRouteDyo.processEntryRow process,
            Long resource, BigDecimal qty, BigDecimal price, String calcBasis, long element, long subElement,
            String priceKey, Map<String, List<DynamicObject>> costs) {
        // Only cost is rounded half-up to the price precision; qty 0.025 at price 120 gives 3.00
        // at precision 2, while qty and price are stored unrounded.
        BigDecimal cost = qty.multiply(price).setScale(param.getPriceprecision(), RoundingMode.HALF_UP);
        DynamicObject result = BusinessDataServiceHelper.newDynamicObject("cad_calprocessroutecost");
        result.set("task", param.getTaskId());
        result.set("costtype", costTypeId);
        result.set("router", route.getRouteId());
        result.set("processseq", process.getProcessSeq());
        result.set("operationno", process.getOperationNo());
        result.set("material", route.getMaterial());
        result.set("auxpty", route.getAuxpty());
        result.set("keycol", route.getKeycol());
        result.set("resource", resource);
        result.set("qty", qty);
        result.set("price", price);
        result.set("cost", cost);
        result.set("calcbasis", calcBasis);
        result.set("element", element);
        result.set("subelement", subElement);
        if (costs != null) {
            // Key layout is element@subElement@resource@type@priceId, where type is 1 for own-made
            // and 2 for outsourced.
            costs.computeIfAbsent(element + "@" + subElement + "@" + resource + "@" + priceKey, k -> new ArrayList<>(2)).add(result);
        }
        return result;
    }

    /** 作业用量换算为费率的资源单位(秒/分钟/小时) */
    private static BigDecimal convert(BigDecimal qty, long fromUnit, long toUnit) {
        // Goes through minutes: seconds are divided by 60 and hours multiplied by 60, then
        // converted to the target unit; divisions keep 10 decimals, and unknown codes pass through
        // as minutes.
        BigDecimal minutes = fromUnit == UNIT_SECOND ? qty.divide(SIXTY, 10, RoundingMode.HALF_UP)
                : fromUnit == UNIT_HOUR ? qty.multiply(SIXTY) : qty;
        return toUnit == UNIT_SECOND ? minutes.multiply(SIXTY)
                : toUnit == UNIT_HOUR ? minutes.divide(SIXTY, 10, RoundingMode.HALF_UP) : minutes;
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
