/*
 * Computes standard unit costs for one cost type at a calculation date and stores them as the
 * current results. init loads the active BOM settings and their cost BOMs, the price lists in
 * force, and the routes with their resource rates into instance maps. getUnitCost then walks each
 * keycol in scope depth-first and caches every unit cost it reaches. saveResults deletes and
 * rewrites the stored rows for every keycol that was costed. A made item sums quantity times child
 * unit cost for each element@subelement key and adds its route processing cost; a keycol without a
 * usable BOM setting takes its price-list prices.
 */
package kd.macc.cad.algox;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.calc.helper.BomRuleSettingStdCalcHelper;
import kd.macc.cad.algox.calc.helper.StdCalculateHelper;
import kd.macc.cad.algox.calc.pojo.CostProcessRouteDyo;
import kd.macc.cad.algox.function.ProcessRouteCost;
import kd.macc.cad.algox.function.TimeUtils;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.helper.CostTypeHelper;

/**
 * 标准成本卷算：按成本类型的物料BOM设置(cad_bomsetting，下层卷算的取成本BOM cad_costbom)逐层汇总子件成本，
 * 加上物料工艺路线设置(cad_routersetting)中路线的加工成本；外购物料取生效的物料标准价目表(cad_purprices)。
 * 结果：自制物料写卷算结果(cad_calcsimulationresult，分录datatype 2本层资源成本、3下层物料成本)，
 * 外购物料写卷算用物料标准价目表(cad_calcpurprices)，均为卷算记录0(未指定卷算记录)的当前结果。
 */
public class StandCostCalculateService {

    private static final String DATATYPE_RESOURCE = "2";
    private static final String DATATYPE_MATERIAL = "3";
    /**
     * Written on every child-material row; route rows take their calcbasis from the route cost
     * rows instead.
     */
    private static final String CALCBASIS_MATERIAL = "1";
    private static final BigDecimal HUNDRED = new BigDecimal("100");

    private Long costTypeId;
    private Date calcDate;
    private int precision;
    private StandCostCalcParam param;
    /** keycol id -> 物料BOM设置 */
    private final Map<Long, DynamicObject> bomSettings = new HashMap<>(16);
    /** 成本BOM id -> 成本BOM */
    private final Map<Long, DynamicObject> costBoms = new HashMap<>(16);
    /** keycol id -> 物料标准价目表 */
    private final Map<Long, DynamicObject> purPrices = new HashMap<>(16);
    /** keycol id -> 成本工艺路线 */
    private final Map<Long, CostProcessRouteDyo> routes = new HashMap<>(16);
    /**
     * Cache of keycol rows read by getKeyCol, used for result headers and for the child keycol
     * code on material rows.
     */
    private final Map<Long, DynamicObject> keyCols = new HashMap<>(16);
    /** 已计算的单位成本：keycol id -> 要素@子要素 -> 单价 */
    private final Map<Long, Map<String, BigDecimal>> unitCosts = new LinkedHashMap<>(16);
    /** keycol id -> 自制件卷算结果 */
    private final Map<Long, DynamicObject> simResults = new HashMap<>(16);
    /**
     * Roll-up level per keycol: 0 for priced or leaf keycols, and for a made item one more than
     * its deepest child, with a minimum of 1.
     */
    private final Map<Long, Integer> levels = new HashMap<>(16);
    /**
     * Keycols whose made-item cost is being computed on the current recursion path; a keycol met
     * again while it is in this set is costed as purchased, which ends a BOM cycle.
     */
    private final Set<Long> calculating = new HashSet<>(16);
    private ProcessRouteCost processRouteCost;
    /**
     * These three maps are taken from processRouteCost once and passed into every route cost
     * calculation.
     */
    private Map<Long, Map<String, DynamicObject>> resourceMap;
    private Map<Long, Map<String, List<DynamicObject>>> outResourceMap;
    private Map<Long, Map<Long, List<DynamicObject>>> attachMap;

    /**
     * 卷算：范围0全部物料，1指定物料(matids)或维度(keycols)
     */
    public void calculate(StandCostCalcParam param) {
        // init must run first, because it fills every map the loop below reads; its maps are never
        // cleared, so entries from an earlier run on the same instance stay.
        init(param);
        Set<Long> scope = new HashSet<>(16);
        if (param.getScopetype() == 0) {
            // Scope 0 covers keycols with a down-calculated BOM setting and keycols with a price
            // list in force; children reached through BOMs are costed by recursion as well.
            scope.addAll(bomSettings.keySet());
            scope.addAll(purPrices.keySet());
        } else {
            // A keycol qualifies when its material is in matids or its code is in keycols.
            scope.addAll(getKeyColIds(param.getMatids(), param.getKeycols()));
        }
        // The loop order does not change results, because getUnitCost returns cached costs for
        // keycols already reached as children.
        for (Long keyColId : scope) {
            getUnitCost(keyColId);
        }
        // Everything in unitCosts is saved, not only the scope, so children outside the scope also
        // get fresh results.
        saveResults();
    }

    /**
     * 物料标准价目表(或批量修改价格)变动后的卷算：重算这些物料及逐级用到它们的上级物料
     */
    public void calculateForPurMaterial(Long costTypeId, List<Long> ids, Date calcDate, String entity) {
        List<Long> materialIds = new ArrayList<>(ids.size());
        // ids are row ids of the given entity, and each row's material column gives a material
        // whose price changed.
        for (DynamicObject row : QueryServiceHelper.query(entity, "material", new QFilter("id", "in", ids).toArray())) {
            materialIds.add(row.getLong("material"));
        }
        DynamicObject costType = QueryServiceHelper.queryOne("cad_costtype", "currency",
                new QFilter("id", "=", costTypeId).toArray());
        StandCostCalcParam param = new StandCostCalcParam();
        param.setCostTypeId(String.valueOf(costTypeId));
        param.setCalcDate(calcDate);
        param.setTaskId(ID.genLongId());
        // Without a cost type row the price precision falls back to 10 decimals; otherwise it
        // follows the cost type's currency.
        param.setPriceprecision(costType == null ? 10 : CostTypeHelper.getPriceprecision(costType.getLong("currency")));
        param.setScopetype(1);
        param.setMatids(materialIds);
        // param must be complete here, because init reads the cost type, date and precision from
        // it and hands it to the route calculator.
        init(param);
        // 逐级加入上级物料
        Set<Long> scope = new HashSet<>(getKeyColIds(materialIds, new ArrayList<>(0)));
        // Breadth-first waves: each pass finds settings whose BOM lists a child from the previous
        // wave, and a pass that finds no new parents ends the loop. Example: C changes, B uses C,
        // A uses B gives the waves {C}, {B}, {A} and then an empty set.
        Set<Long> current = new HashSet<>(scope);
        while (!current.isEmpty()) {
            Set<Long> parents = new HashSet<>(16);
            for (Map.Entry<Long, DynamicObject> setting : bomSettings.entrySet()) {
                DynamicObject bom = costBoms.get(setting.getValue().getLong("bom"));
                // Settings already in scope are skipped, so each parent is added once and a BOM
                // cycle cannot keep the loop running.
                if (bom == null || scope.contains(setting.getKey())) {
                    continue;
                }
                for (DynamicObject entry : bom.getDynamicObjectCollection("entry")) {
                    // Entry validity dates are not checked here, so an expired entry still pulls
                    // its parent into scope, although getUnitCost later skips that entry.
                    if (current.contains(getChildKeyColId(entry))) {
                        parents.add(setting.getKey());
                        break;
                    }
                }
            }
            scope.addAll(parents);
            current = parents;
        }
        for (Long keyColId : scope) {
            getUnitCost(keyColId);
        }
        saveResults();
    }

    private void init(StandCostCalcParam param) {
        this.param = param;
        costTypeId = Long.valueOf(param.getCostTypeId());
        calcDate = param.getCalcDate();
        precision = param.getPriceprecision();
        // Only audited (status C) and enabled settings of this cost type count; the same filters
        // select the route settings in initRoutes.
        QFilter[] settingFilters = {new QFilter("costtype", "=", costTypeId), new QFilter("status", "=", "C"),
                new QFilter("enable", "=", true)};
        for (DynamicObject setting : QueryServiceHelper.query("cad_bomsetting",
                "keycolid,material,bom,isdowncalc,consideryieldrate", settingFilters)) {
            // A setting without down-calculation or without a cost BOM is dropped, so that keycol
            // is costed from the price list alone.
            if (setting.getBoolean("isdowncalc") && setting.getLong("bom") != 0L) {
                bomSettings.put(setting.getLong("keycolid"), setting);
            }
        }
        Set<Long> bomIds = new HashSet<>(16);
        bomSettings.values().forEach(s -> bomIds.add(s.getLong("bom")));
        // Only BOMs referenced by kept settings are loaded, with the header yield rate and the
        // entry fields that getQty and isValid read.
        for (DynamicObject bom : BusinessDataServiceHelper.load("cad_costbom",
                "id,yieldrate,entry.entrymaterial,entry.entrykeycol,entry.entryqtynumerator,entry.entryqtydenominator,"
                        + "entry.entryscraprate,entry.entryvaliddate,entry.entryinvaliddate",
                new QFilter("id", "in", bomIds).toArray())) {
            costBoms.put(bom.getLong("id"), bom);
        }
        // A price list counts when it is audited and in force on calcDate, that is when effectdate
        // <= calcDate < expdate.
        QFilter[] priceFilters = {new QFilter("costtype", "=", costTypeId), new QFilter("billstatus", "=", "C"),
                new QFilter("effectdate", "<=", calcDate), new QFilter("expdate", ">", calcDate)};
        for (DynamicObject price : BusinessDataServiceHelper.load("cad_purprices",
                "id,billno,keycolid,entryentity.element,entryentity.subelement,entryentity.price", priceFilters)) {
            // When several price lists match one keycol, the one loaded last replaces the earlier
            // ones.
            purPrices.put(price.getLong("keycolid.id"), price);
        }
        initRoutes(settingFilters);
    }

    private void initRoutes(QFilter[] settingFilters) {
        Map<Long, Long> keyColRouters = new HashMap<>(16);
        for (DynamicObject setting : QueryServiceHelper.query("cad_routersetting", "router,materialentry.keycolid keycolid",
                settingFilters)) {
            // A keycol listed in several route settings keeps the router that was read last.
            keyColRouters.put(setting.getLong("keycolid"), setting.getLong("router"));
        }
        processRouteCost = new ProcessRouteCost();
        // The calculator holds the same param object whose in-house and outsourced id sets are
        // filled below.
        processRouteCost.setStandCostCalcParam(param);
        Map<Object, DynamicObject> routeObjs = new HashMap<>(16);
        for (DynamicObject route : BusinessDataServiceHelper.load("cad_router",
                BomRuleSettingStdCalcHelper.getRouteFields("cad_router"),
                new QFilter("id", "in", new HashSet<>(keyColRouters.values())).toArray())) {
            // 删除失效的工序(同计划成本计算)
            route.getDynamicObjectCollection("processentry").removeIf(p -> p.getDate("entryvaliddate") == null
                    || p.getDate("entryinvaliddate") == null || p.getDate("entryvaliddate").after(calcDate)
                    || p.getDate("entryinvaliddate").before(calcDate));
            routeObjs.put(route.getLong("id"), route);
        }
        // Besides collecting the resource ids, dealRoute registers each route's production org
        // against this cost type in param.
        Set<Long> resourceIds = BomRuleSettingStdCalcHelper.dealRoute(routeObjs, param);
        QFilter[] filters = {new QFilter("costtype", "=", costTypeId), new QFilter("billstatus", "=", "C"),
                new QFilter("effectdate", "<=", calcDate), new QFilter("expdate", ">", calcDate)};
        List<QFilter> inFilters = new ArrayList<>(List.of(filters));
        inFilters.add(new QFilter("resource", "in", resourceIds));
        // Ids of in-house resource rates in force for the resources these routes use are added to
        // param; outsourced rates are matched by route just below.
        StdCalculateHelper.getInResourceObjs(inFilters.toArray(new QFilter[0]))
                .forEach(r -> param.getInSourceObjIds().add(r.getLong("id")));
        List<QFilter> outFilters = new ArrayList<>(List.of(filters));
        outFilters.add(new QFilter("route", "in", routeObjs.keySet()));
        StdCalculateHelper.getOutResourceObjs(outFilters.toArray(new QFilter[0]))
                .forEach(r -> param.getOutSourceObjIds().add(r.getLong("id")));
        // The maps are read only after both id sets in param have been filled.
        resourceMap = processRouteCost.getResourceAndObjMap();
        outResourceMap = processRouteCost.getOutResourceAndObjMap();
        attachMap = processRouteCost.getResourceRateIdAndAttachCostMap();
        for (Map.Entry<Long, Long> keyColRouter : keyColRouters.entrySet()) {
            DynamicObject route = routeObjs.get(keyColRouter.getValue());
            // A router setting whose router did not load gets no route, so that keycol has no
            // processing cost.
            if (route != null) {
                routes.put(keyColRouter.getKey(), processRouteCost.getCostProcessRoute(route));
            }
        }
    }

    /**
     * 单位成本(要素@子要素 -> 单价)；自制件 = Σ子件用量×子件单位成本 + 路线加工成本，外购件取价目表
     */
    private Map<String, BigDecimal> getUnitCost(Long keyColId) {
        // A cached result is returned as the same map object, shared by every caller.
        Map<String, BigDecimal> cost = unitCosts.get(keyColId);
        if (cost != null) {
            return cost;
        }
        cost = new HashMap<>(8);
        DynamicObject setting = bomSettings.get(keyColId);
        // Two cases end here: the keycol has no usable BOM setting, or it is already on the
        // recursion path (a cycle). In both cases the cost comes from the price list, or is empty
        // when there is none.
        if (setting == null || !calculating.add(keyColId)) {
            DynamicObject price = purPrices.get(keyColId);
            if (price != null) {
                for (DynamicObject entry : price.getDynamicObjectCollection("entryentity")) {
                    // Price entries with the same element and subelement are added together under
                    // one key.
                    cost.merge(entry.getLong("element") + "@" + entry.getLong("subelement"),
                            entry.getBigDecimal("price"), BigDecimal::add);
                }
            }
            // Purchased keycols sit at level 0; in a cycle the outer call later overwrites this
            // level and cost entry.
            levels.put(keyColId, 0);
            unitCosts.put(keyColId, cost);
            return cost;
        }
        // The result object is built now, but its header is filled and it is saved only in
        // saveResults.
        DynamicObject simResult = BusinessDataServiceHelper.newDynamicObject("cad_calcsimulationresult");
        DynamicObjectCollection entries = simResult.getDynamicObjectCollection("entryentity");
        int level = 1;
        DynamicObject bom = costBoms.get(setting.getLong("bom"));
        // A setting whose BOM did not load produces no material rows, leaving only route cost.
        for (DynamicObject bomEntry : bom == null ? new ArrayList<DynamicObject>(0) : bom.getDynamicObjectCollection("entry")) {
            if (!isValid(bomEntry)) {
                continue;
            }
            Long childKeyColId = getChildKeyColId(bomEntry);
            BigDecimal qty = getQty(bomEntry, bom, setting.getBoolean("consideryieldrate"));
            // The child is costed first, so its level is already recorded when the next line reads
            // it.
            Map<String, BigDecimal> childCost = getUnitCost(childKeyColId);
            // Example: children at levels 0 and 1 give this keycol level 2.
            level = Math.max(level, levels.get(childKeyColId) + 1);
            for (Map.Entry<String, BigDecimal> ele : childCost.entrySet()) {
                // Each amount is rounded to the price precision before it is summed. Example: qty
                // 2.0625 × unit price 4 at precision 2 gives 8.25.
                BigDecimal amount = qty.multiply(ele.getValue()).setScale(precision, RoundingMode.HALF_UP);
                cost.merge(ele.getKey(), amount, BigDecimal::add);
                // One row per child and element key, holding the unit quantity, the child's unit
                // price and the rounded amount.
                DynamicObject entry = newEntry(entries, DATATYPE_MATERIAL, CALCBASIS_MATERIAL, ele.getKey(), qty,
                        ele.getValue(), amount);
                entry.set("submaterial", bomEntry.getLong("entrymaterial"));
                entry.set("subkeycolid", childKeyColId);
                entry.set("subkeycol", getKeyCol(childKeyColId).getString("keycol"));
            }
        }
        // Route processing cost is added after material cost; keycols without a route setting skip
        // it.
        CostProcessRouteDyo route = routes.get(keyColId);
        if (route != null) {
            Map<String, List<DynamicObject>> routeCosts = new HashMap<>(8);
            processRouteCost.calcProcessRouteCost(route, resourceMap, outResourceMap, attachMap, routeCosts);
            for (Map.Entry<String, List<DynamicObject>> routeCost : routeCosts.entrySet()) {
                // The code reads each key as element@subelement@resource@resourcetype@priceid: the
                // first two parts form the cost key and the rest go onto the row.
                String[] key = routeCost.getKey().split("@");
                BigDecimal qty = BigDecimal.ZERO;
                BigDecimal amount = BigDecimal.ZERO;
                // All rows under one key are summed, both the quantities and the costs.
                for (DynamicObject row : routeCost.getValue()) {
                    qty = qty.add(row.getBigDecimal("qty"));
                    amount = amount.add(row.getBigDecimal("cost"));
                }
                // calcbasis and unit price come from the group's first row.
                DynamicObject first = routeCost.getValue().get(0);
                cost.merge(key[0] + "@" + key[1], amount, BigDecimal::add);
                DynamicObject entry = newEntry(entries, DATATYPE_RESOURCE, first.getString("calcbasis"), key[0] + "@" + key[1],
                        qty, first.getBigDecimal("price"), amount);
                entry.set("resource", Long.valueOf(key[2]));
                entry.set("resourcetype", key[3]);
                entry.set("priceid", Long.valueOf(key[4]));
            }
        }
        // The keycol leaves calculating only after all its children are done, so the cycle check
        // covers the whole subtree.
        calculating.remove(keyColId);
        levels.put(keyColId, level);
        simResults.put(keyColId, simResult);
        unitCosts.put(keyColId, cost);
        return cost;
    }

    private boolean isValid(DynamicObject bomEntry) {
        Date valid = bomEntry.getDate("entryvaliddate");
        Date invalid = bomEntry.getDate("entryinvaliddate");
        // An entry counts when validdate is missing or not after calcDate, and invaliddate is
        // missing or strictly after calcDate.
        return (valid == null || !valid.after(calcDate)) && (invalid == null || invalid.after(calcDate));
    }

    /** 子件单位用量 = 分子/分母 × (1 + 损耗率%)，考虑成品率时再除以成品率% */
    private static BigDecimal getQty(DynamicObject bomEntry, DynamicObject bom, boolean considerYieldRate) {
        BigDecimal denominator = bomEntry.getBigDecimal("entryqtydenominator");
        BigDecimal qty = nvl(bomEntry.getBigDecimal("entryqtynumerator"));
        // A missing or zero denominator leaves the numerator undivided; a missing numerator counts
        // as zero.
        if (denominator != null && denominator.signum() != 0) {
            qty = qty.divide(denominator, 10, RoundingMode.HALF_UP);
        }
        // The scrap rate is a percentage, and dividing by 100 is always exact.
        qty = qty.multiply(BigDecimal.ONE.add(nvl(bomEntry.getBigDecimal("entryscraprate")).divide(HUNDRED)));
        BigDecimal yieldRate = bom.getBigDecimal("yieldrate");
        if (considerYieldRate && yieldRate != null && yieldRate.signum() > 0) {
            // Example: numerator 3 and denominator 2 give 1.5; scrap 10 gives 1.65; yield 80, when
            // considered, gives 1.65×100/80 = 2.0625. A missing, zero or negative yield is
            // ignored.
            qty = qty.multiply(HUNDRED).divide(yieldRate, 10, RoundingMode.HALF_UP);
        }
        return qty;
    }

    private Long getChildKeyColId(DynamicObject bomEntry) {
        // The child keycol is looked up by the entry's keycol code, with one query per call.
        DynamicObject keyCol = QueryServiceHelper.queryOne("cad_keycol", "id",
                new QFilter("keycol", "=", bomEntry.getString("entrykeycol")).toArray());
        if (keyCol != null) {
            return keyCol.getLong("id");
        }
        // When the code is not found, the id comes from CalcKeyHelper.getCalcKey with only the
        // material set.
        Map<String, Object> values = new HashMap<>(1);
        values.put("material", bomEntry.getLong("entrymaterial"));
        return CalcKeyHelper.getCalcKey(values, new ArrayList<>(0), true).getId();
    }

    private static DynamicObject newEntry(DynamicObjectCollection entries, String dataType, String calcBasis, String eleKey,
            BigDecimal qty, BigDecimal price, BigDecimal amount) {
        DynamicObject entry = entries.addNew();
        // eleKey must be two numeric ids joined by @; Long.valueOf throws on anything else.
        String[] ele = eleKey.split("@");
        entry.set("datatype", dataType);
        entry.set("calcbasis", calcBasis);
        entry.set("element", Long.valueOf(ele[0]));
        entry.set("subelement", Long.valueOf(ele[1]));
        entry.set("qty", qty);
        entry.set("price", price);
        // The rounded amount goes into stdprice, while price holds the unit price.
        entry.set("stdprice", amount);
        return entry;
    }

    private DynamicObject getKeyCol(Long keyColId) {
        return keyCols.computeIfAbsent(keyColId, id -> QueryServiceHelper.queryOne("cad_keycol",
                "keycol,material,matvers,auxproperty,project,tracknumber,configuredcode,lot",
                new QFilter("id", "=", id).toArray()));
    }

    /**
     * 替换本次卷算物料的当前结果(卷算记录0)：自制件写卷算结果，外购件写卷算用物料标准价目表
     */
    private void saveResults() {
        // Made keycols are those with a built simulation result, including keycols met in a cycle,
        // since the outer call stores one.
        Set<Long> madeIds = new HashSet<>(simResults.keySet());
        // Purchased keycols are all other costed keycols that have a price list; a costed keycol
        // with neither gets nothing saved.
        Set<Long> purIds = new HashSet<>(unitCosts.keySet());
        purIds.removeAll(madeIds);
        purIds.retainAll(purPrices.keySet());
        if (!madeIds.isEmpty()) {
            // Only current results (calcrecord 0) of these keycols for this cost type are
            // replaced.
            DeleteServiceHelper.delete("cad_calcsimulationresult", new QFilter[] {new QFilter("costtype", "=", costTypeId),
                    new QFilter("calcrecord", "=", 0L), new QFilter("keycolid", "in", madeIds)});
        }
        if (!purIds.isEmpty()) {
            // Price rows for these keycols are deleted without any calcrecord condition.
            DeleteServiceHelper.delete("cad_calcpurprices", new QFilter[] {new QFilter("costtype", "=", costTypeId),
                    new QFilter("keycolid", "in", purIds)});
        }
        List<DynamicObject> results = new ArrayList<>(madeIds.size() + purIds.size());
        for (Long keyColId : madeIds) {
            DynamicObject result = simResults.get(keyColId);
            setHead(result, keyColId);
            result.set("calcdate", calcDate);
            result.set("calcrecord", 0L);
            result.set("level", levels.get(keyColId));
            // Every saved result is marked as main data and not a leaf, and is its own tree root,
            // with its keycol id as the path.
            result.set("ismaindata", 1);
            result.set("isleaf", "0");
            result.set("treepath", String.valueOf(keyColId));
            result.set("rootnode", String.valueOf(keyColId));
            // Every made keycol has a setting, because simResults is filled only for keycols found
            // in bomSettings.
            result.set("bom", bomSettings.get(keyColId).getLong("bom"));
            CostProcessRouteDyo route = routes.get(keyColId);
            result.set("processroute", route == null ? 0L : route.getRouteId());
            results.add(result);
        }
        for (Long keyColId : purIds) {
            DynamicObject price = purPrices.get(keyColId);
            DynamicObject result = BusinessDataServiceHelper.newDynamicObject("cad_calcpurprices");
            setHead(result, keyColId);
            // The bill number and id of the source price list are copied, and its entries are
            // copied unrounded.
            result.set("billno", price.getString("billno"));
            result.set("billstatus", "C");
            result.set("priceid", price.getLong("id"));
            for (DynamicObject priceEntry : price.getDynamicObjectCollection("entryentity")) {
                DynamicObject entry = result.getDynamicObjectCollection("entryentity").addNew();
                entry.set("element", priceEntry.getLong("element"));
                entry.set("subelement", priceEntry.getLong("subelement"));
                entry.set("price", priceEntry.getBigDecimal("price"));
            }
            results.add(result);
        }
        // Both entity types are saved in one call.
        SaveServiceHelper.save(results.toArray(new DynamicObject[0]));
    }

    private void setHead(DynamicObject result, Long keyColId) {
        DynamicObject keyCol = getKeyCol(keyColId);
        // The two entities spell the version and auxiliary-property fields differently, so the
        // field name is chosen by entity name.
        boolean isSimulation = "cad_calcsimulationresult".equals(result.getDynamicObjectType().getName());
        result.set("costtype", costTypeId);
        result.set("keycolid", keyColId);
        result.set("keycol", keyCol.getString("keycol"));
        result.set("material", keyCol.getLong("material"));
        result.set(isSimulation ? "matvers" : "matversion", keyCol.getLong("matvers"));
        result.set(isSimulation ? "auxproperty" : "auxpty", keyCol.getLong("auxproperty"));
        result.set("project", keyCol.getLong("project"));
        result.set("tracknumber", keyCol.getLong("tracknumber"));
        result.set("configuredcode", keyCol.getLong("configuredcode"));
        result.set("lot", keyCol.getString("lot"));
        if (!isSimulation) {
            // A copied price row is in force from calcDate until TimeUtils.getDeFaultExpDate().
            result.set("effectdate", calcDate);
            result.set("expdate", TimeUtils.getDeFaultExpDate());
        }
    }

    private Set<Long> getKeyColIds(List<Long> materialIds, List<String> keycols) {
        QFilter filter = new QFilter("material", "in", materialIds);
        // Keycol codes widen the material match with OR; with an empty list only the material ids
        // decide.
        if (!keycols.isEmpty()) {
            filter.or(new QFilter("keycol", "in", keycols));
        }
        Set<Long> result = new HashSet<>(16);
        for (DynamicObject keyCol : QueryServiceHelper.query("cad_keycol", "id", filter.toArray())) {
            result.add(keyCol.getLong("id"));
        }
        return result;
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
