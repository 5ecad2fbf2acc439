/*
 * Builds opening weighted-average purchase prices for a costing org, one price object per
 * material. pricingPluginCall first gathers the inputs: cost accounts with their storage orgs and
 * current periods, the rule's material range, attributes and look-back period count, and the
 * candidate materials. It then asks the inventory costing service for period-begin quantity and
 * cost for each account. It starts at the current period and steps back through earlier periods.
 * getPriceDataSet removes each material it finds from the shared materials set, so later accounts
 * and periods only look up materials that are still unpriced. The combined rows are sorted by
 * material and turned into prices per cost sub-element by buildPricePojo.
 */
package kd.macc.cad.business.price;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.ElementHelper;
import kd.macc.cad.common.helper.MatBaseDataFilterHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.price.CostInfoDetail;
import kd.macc.cad.common.price.PricePluginPojo;
import kd.macc.cad.common.price.PurEventPlugin;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 类描述：期初加权平均价
 *
 */
public class CalBalForPurPrices extends AbstractPurchasePrice implements PurEventPlugin {

    private static final Log logger = LogFactory.getLog(CalBalForPurPrices.class);

    public CalBalForPurPrices() {
        super("cad_bal", "pursupentry", false);
    }

    /**
     * Returns an empty list in three cases: the rule row is missing, the rule has no material
     * attributes, or no cost account has a usable period.
     */
    public List<PricePluginPojo> pricingPluginCall(String entity, long orgId, long costTypeId, long ruleId,
                                                   String appNum, Map<String, Object> map) {
        this.ruleId = ruleId;
        logger.info(
                "期初加权平均价-取价-开始。参数：实体：{}，核算组织：{}，成本类型：{}，取价规则：{}",
                entity, orgId, costTypeId, ruleId);
        List<PricePluginPojo> results = new ArrayList<>();
        // The grouping key below is built from the material id alone, so this separator never
        // appears between two values.
        String splitSign = "#";
        // 核算成本类型
        List<Long> costTypes = CostTypeHelper.getHsCostByMn(costTypeId);
        logger.info("核算成本类型：{}", costTypes);
        // 成本账簿及对应的库存组织
        Map<Long, Set<Long>> costAccountStoOrgMap = getCostAccountStoOrgMap(orgId, costTypes, new Date());
        // 成本账簿及对应当前核算期间
        Map<Long, Long> costAccountCurPeriodMap = getCostAccountCurPeriodMap(orgId, costAccountStoOrgMap.keySet());
        // 库存组织
        List<Long> invOrgIds = getInvOrgIds(orgId, costTypes);
        logger.info("获取到的库存组织：{}", invOrgIds);
        // 生产业务单元
        List<Long> prodOrgs = getProdOrg(orgId, costTypeId);
        logger.info("获取到的生产组织：{}", prodOrgs);
        // 物料范围，物料属性，回溯期间
        ThreeTuple<String, List<String>, Integer> matAttrRetroPeriodTp = getMatAttrRetroPeriodTp(ruleId);
        if (matAttrRetroPeriodTp == null) {
            return results;
        }
        Boolean isStartBomRule = isStartBomRule(costTypeId);
        // 根据：取价规则的物料范围；物料属性；生产业务单元的生产物料；库存物料属性；生产地点，
        Set<Long> materials = getMaterials(orgId, costTypeId, invOrgIds, prodOrgs, matAttrRetroPeriodTp.item1, matAttrRetroPeriodTp.item2, isStartBomRule);
        logger.info("获取到的物料个数：{}", materials.size());
        this.material2ElementArray.putAll(ElementHelper.getDefSubEles(orgId, materials));
        Long currency = getCurrency(costTypeId);
        updatePrecision(currency);
        logger.info("调存货接口，开始");
        DataSet resultDataSet = null;
        // Priced materials are removed from the shared set, so each material takes its rows from
        // the first account and period that returns them. Which account that is depends on HashMap
        // iteration order.
        for (Map.Entry<Long, Set<Long>> entry : costAccountStoOrgMap.entrySet()) {
            Long costAccount = entry.getKey();
            Set<Long> stoOrgs = entry.getValue();
            if (!costAccountCurPeriodMap.containsKey(costAccount)) {
                logger.info("成本账簿：{}，没有核算期间，跳过", costAccount);
                continue;
            }
            Integer retroPeriod = matAttrRetroPeriodTp.item3;
            int count = 0;
            Long curPeriod = costAccountCurPeriodMap.get(costAccount);
            if (CadEmptyUtils.isEmpty(curPeriod)) {
                continue;
            }
            // Makes at most retroPeriod + 1 calls per account. For example, with retroPeriod 2 it
            // queries the current period, the one before, and the one before that. It stops early
            // once every material is priced.
            while (count <= retroPeriod && !CadEmptyUtils.isEmpty(materials)) {
                if (count > 0) {
                    // Only steps back after the first pass, so count 0 always queries the
                    // account's current period.
                    curPeriod = PeriodHelper.getPreviousPeriod(curPeriod).getLong("id");
                }
                // Each period's rows are added to one data set with union, so a single pass over
                // the data can build every price.
                if (resultDataSet == null) {
                    resultDataSet = getPriceDataSet(costAccount, curPeriod, stoOrgs, materials);
                } else {
                    DataSet priceDataSet = getPriceDataSet(costAccount, curPeriod, stoOrgs, materials);
                    resultDataSet = resultDataSet.union(priceDataSet);
                }
                count++;
            }
        }
        logger.info("调存货接口，结束");
        if (resultDataSet == null) {
            return results;
        }

        // Keeping only rows with positive quantity and cost means the later division never divides
        // by zero. Sorting by material makes each material's rows contiguous for the grouping
        // loop.
        resultDataSet = resultDataSet.filter("baseqty >0 and actualcost>0").select("material,costelement,costsubelement,baseqty,actualcost").orderBy(new String[] {"material"});
        // 剔除标准费率大于0的子成本项目
        Set<Long> attSubelementIds = getMoreZeroRateSetting(costTypeId);
        if (!CadEmptyUtils.isEmpty(attSubelementIds)) {
            // The ids are joined into a literal list, e.g. {11, 12} gives "costsubelement not in
            // (11,12)".
            resultDataSet = resultDataSet.filter("costsubelement not in (" + StringUtils.join(attSubelementIds, ",") + ")");
        }
        logger.info("期初加权平均价，处理结果集-开始");
        // Collects the rows of the material currently being read. The value "-1" in billKey marks
        // that no row has been read yet.
        List<Row> toDealList = new ArrayList<>(1);
        String billKey = "-1";
        for (Row orderDO : resultDataSet) {
            String curKey = jointKey(new StringBuilder(), splitSign, orderDO.getString("material"));
            if (billKey.equals("-1")) {
                billKey = curKey;
            }
            if (billKey.equals(curKey)) {
                toDealList.add(orderDO);
            } else {
                billKey = curKey;
                // A new material id closes the previous group, so its rows are turned into a price
                // before the buffer is reused.
                buildPricePojo(results, currency, toDealList);
                toDealList.clear();
                toDealList.add(orderDO);
            }
        }
        // Flushes the last material's group, which no later key change would trigger.
        buildPricePojo(results, currency, toDealList);
        logger.info("期初加权平均价，处理结果集-结束");
        logger.info(
                "期初加权平均价-取价-结束。参数：实体：{}，核算组织：{}，成本类型：{}，取价规则：{}",
                entity, orgId, costTypeId, ruleId);
        return results;
    }

    // 获取成本账簿，对应最新期间
    private Map<Long, Long> getCostAccountIdAndCurrentPeriodIdMap(Long org) {
        // A null org gives a null collection here, which turns into an empty map.
        DynamicObjectCollection costAccountList = getAllCostAccountFromCalSysByOrgId(org);
        if (costAccountList == null || costAccountList.isEmpty()) {
            return new HashMap<>();
        }
        Map<Long, Long> costAccountIdAndCurrentPeriodIdMap = costAccountList.stream()
                .collect(Collectors.toMap(item -> {
                    return item.getLong("cost_account_id");
                }, item -> {
                    long currentPeriod = item.getLong("currentperiod");
                    // Falls back to the start period when no current period is set. For example,
                    // currentperiod 0 with startperiod 5001 maps to 5001.
                    if (CadEmptyUtils.isEmpty(currentPeriod)) {
                        return item.getLong("startperiod");
                    }
                    return currentPeriod;
                }, (v1, v2) -> {
                    // If one account appears on several entry rows, the first row's period is
                    // kept.
                    return v1;
                }));
        return costAccountIdAndCurrentPeriodIdMap;
    }

    // 获取所有的成本账簿
    private DynamicObjectCollection getAllCostAccountFromCalSysByOrgId(Long orgId) {
        if (orgId == null) {
            return null;
        }
        QFilter orgFilter = new QFilter("org.id", "=", orgId);
        QFilter costAccountEnableFilter = new QFilter("entry.costaccount.enable", "=", true);
        // Together with the next condition, this excludes entries whose start period is 0 or null,
        // so every returned row has a start period to fall back on.
        QFilter startPeriodFilter = new QFilter("entry.startperiod", "!=", 0L);
        startPeriodFilter.and("entry.startperiod", "is not null", "null");
        QFilter[] filters = {orgFilter, costAccountEnableFilter, startPeriodFilter};
        String selectedFields = "id,entry.costaccount.id as cost_account_id, entry.costaccount.calpolicy.id as calpolicy_id,entry.startperiod as startperiod, entry.currentperiod as currentperiod";
        return QueryServiceHelper.query("cal_sysctrlentity", selectedFields, filters);
    }

    /**
     * Calls the inventory costing service, which returns a cache key. The cached rows are loaded
     * and summed per material, cost element and sub-element. Rows whose summed quantity is zero
     * are dropped. As a side effect, every material still present is removed from the caller's
     * materials set. A material counts as found once it has any row with a nonzero summed quantity
     * here, before the caller's positive filter is applied.
     */
    private DataSet getPriceDataSet(Long costAccount, Long curPeriod, Set<Long> stoOrgs, Set<Long> materials) {
        logger.info(
                "期初加权平均价-存货接口-核算余额表-开始。参数：成本账簿：{}；当前期间：{}，库存组织：{}，物料：{}",
                costAccount, curPeriod, stoOrgs, materials);
        String result =
                (String) DispatchServiceHelper.invokeBizService("fi", "cal", "CalCostPriceService",
                        "getPeriodBeginCostPriceByCache", new Object[] {costAccount, curPeriod, stoOrgs, materials,
                                Boolean.TRUE});
        DataSet groupRecordDS = Algo.getCacheDataSet(result).toDataSet(Algo.create(CalBalForPurPrices.class.getName()),
                true);
        DataSet dataSet = groupRecordDS.groupBy(new String[] {"material", "costelement", "costsubelement"})
                .sum("baseqty").sum("actualcost").finish();
        dataSet = dataSet.filter("baseqty!=0");
        // The copy is iterated to collect material ids, so the data set that is returned is still
        // unread for the caller's union.
        DataSet copyDataSet = dataSet.copy();
        Set<Long> priceMaterials = new HashSet<>(10);
        while (copyDataSet.hasNext()) {
            Row row = copyDataSet.next();
            if (row == null) {
                continue;
            }
            Long material = row.getLong("material");
            if (CadEmptyUtils.isEmpty(material)) {
                continue;
            }
            priceMaterials.add(material);
        }
        logger.info("期初加权平均价-存货接口-核算余额表-结束。已取到价物料：{}", priceMaterials);
        materials.removeAll(priceMaterials);
        return dataSet;
    }

    @Override
    public Set<Long> getMaterials(List<Long> proOrgIds) {
        return null;
    }

    /**
     * 
     * @param ruleId
     * @return 1:物料范围, 2:物料属性, 3:回溯期间
     */
    private ThreeTuple<String, List<String>, Integer> getMatAttrRetroPeriodTp(Long ruleId) {
        DynamicObject rule = QueryServiceHelper.queryOne("cad_calcrule", "matrange,matcalcprop,retroperiod",
                new QFilter[] {new QFilter("id", "=", ruleId)});
        if (rule == null) {
            return null;
        }
        List<String> attrs = new ArrayList<>(10);
        String matcalcprop = rule.getString("matcalcprop");
        if (CadEmptyUtils.isEmpty(matcalcprop)) {
            return null;
        }
        String[] split = matcalcprop.split(",");
        for (String s : split) {
            if (CadEmptyUtils.isEmpty(s)) {
                continue;
            }
            attrs.add(s);
        }
        return new ThreeTuple(rule.getString("matrange"), attrs, rule.getInt("retroperiod"));
    }

    /**
     * Picks candidate materials along one of three paths. When isStartBomRule is false, they come
     * from cad_bomsetting. When matRange is "A", they come from production info of the production
     * orgs. Otherwise they come from inventory info, narrowed by production info.
     */
    private Set<Long> getMaterials(Long orgId, Long costTypeId, List<Long> invOrgIds, List<Long> prodOrgs, String matRange,
                                   List<String> matAttrs, Boolean isStartBomRule) {
        Set<Long> materials = new HashSet<>(10);
        // 取含有启用状态、当前版本状态的BOM物料表的母件
        if (!isStartBomRule) {
            List<String> matAttrPros = new ArrayList<>(10);
            for (String matAttr : matAttrs) {
                // Attribute codes are mapped to the letters stored in cad_bomsetting. Codes other
                // than these three are ignored, e.g. [10030, 10020] gives [A].
                if ("10030".equals(matAttr)) {
                    matAttrPros.add("A");
                } else if ("10040".equals(matAttr)) {
                    matAttrPros.add("B");
                } else if ("10050".equals(matAttr)) {
                    matAttrPros.add("C");
                }
            }
            QFilter orgFilter = new QFilter("costtype", "in", costTypeId);
            orgFilter.and(new QFilter("enable", "=", "1"));
            orgFilter.and(new QFilter("status", "=", "C"));
            orgFilter.and(new QFilter("matcalcprop", "in", matAttrPros));
            DataSet materialmftinfos =
                    QueryServiceHelper.queryDataSet("CalBalForPurPrices.getMaterials#2", "cad_bomsetting", "material",
                            new QFilter[] {orgFilter}, null);
            while (materialmftinfos.hasNext()) {
                Row row = materialmftinfos.next();
                Long material = row.getLong("material");
                if (CadEmptyUtils.isEmpty(material)) {
                    continue;
                }
                materials.add(material);
            }
            return materials;
        }
        if ("A".equals(matRange)) {
            boolean isMulFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
            if (isMulFactory) {
                // 多工厂时生产组织限定在库存组织范围内
                prodOrgs.retainAll(invOrgIds);
            }
            QFilter orgFilter = MatBaseDataFilterHelper.getOrgCtrlQfilter(prodOrgs, "bd_materialmftinfo");
            // With no org filter there is nothing to query, so no materials are returned.
            if (orgFilter == null) {
                return materials;
            }
            orgFilter.and(new QFilter("enable", "=", "1"));
            orgFilter.and(new QFilter("status", "=", "C"));
            DataSet materialmftinfos =
                    QueryServiceHelper.queryDataSet("CalBalForPurPrices.getMaterials#2", "bd_materialmftinfo",
                            "masterid,materialattr,ctrlstrategy,case when materialattr = '10030' then '1' when materialattr = '10020' then '2' when materialattr = '10050' then '3' when materialattr = '10040' then '4' else '4' end level",
                            new QFilter[] {orgFilter}, null);
            materialmftinfos = materialmftinfos.select("masterid,materialattr,ctrlstrategy,level")
                    .orderBy(new String[] {"ctrlstrategy desc", "level asc"});
            Set<Long> existMats = new HashSet<>(10);
            while (materialmftinfos.hasNext()) {
                Row row = materialmftinfos.next();
                Long material = row.getLong("masterid");
                if (CadEmptyUtils.isEmpty(material) || existMats.contains(material)) {
                    continue;
                }
                String materialAttr = row.getString("materialattr");
                if (matAttrs.contains(materialAttr)) {
                    materials.add(material);
                }
                // The material is recorded even when its attribute does not match, so a
                // lower-ranked row cannot add it later.
                existMats.add(material);
            }
            return materials;
        }
        // 库存组织下物料状态=C，启用=1的物料
        QFilter orgFilter = MatBaseDataFilterHelper.getOrgCtrlQfilter(invOrgIds, "bd_materialinventoryinfo");
        if (orgFilter == null) {
            return materials;
        }
        QFilter statusFilter = new QFilter("status", "=", "C");
        statusFilter.and(new QFilter("enable", "=", "1"));
        DataSet invInfos = QueryServiceHelper.queryDataSet("CalBalForPurPrices.getMaterials#1", "bd_materialinventoryinfo",
                "masterid", new QFilter[] {orgFilter, statusFilter}, null);
        while (invInfos.hasNext()) {
            Row row = invInfos.next();
            Long material = row.getLong("masterid");
            if (CadEmptyUtils.isEmpty(material)) {
                continue;
            }
            materials.add(material);
        }
        if (CadEmptyUtils.isEmpty(materials)) {
            return materials;
        }

        // 生产组织的物料状态是当前版本，启用的物料
        orgFilter = MatBaseDataFilterHelper.getOrgCtrlQfilter(prodOrgs, "bd_materialmftinfo");
        if (orgFilter == null) {
            // With no production org filter, the inventory materials are kept only when attribute
            // 10040 is selected. Otherwise the result is empty.
            return matAttrs.contains("10040") ? materials : new HashSet<>(10);
        }
        // Production info is only read for materials already found in inventory info.
        orgFilter.and(new QFilter("masterid", "in", materials));
        orgFilter.and(new QFilter("enable", "=", "1"));
        orgFilter.and(new QFilter("status", "=", "C"));
        DataSet materialmftinfos =
                QueryServiceHelper.queryDataSet("CalBalForPurPrices.getMaterials#2", "bd_materialmftinfo",
                        "masterid,materialattr,ctrlstrategy,case when materialattr = '10030' then '1' when materialattr = '10020' then '2' when materialattr = '10050' then '3' when materialattr = '10040' then '4' else '4' end level",
                        new QFilter[] {orgFilter}, null);
        materialmftinfos = materialmftinfos.select("masterid,materialattr,ctrlstrategy,level")
                .orderBy(new String[] {"ctrlstrategy desc", "level asc"});
        Set<Long> existMats = new HashSet<>(10);
        Set<Long> inMatIds = new HashSet<>(10);
        while (materialmftinfos.hasNext()) {
            Row row = materialmftinfos.next();
            Long material = row.getLong("masterid");
            String materialAttr = row.getString("materialattr");
            if (CadEmptyUtils.isEmpty(material) || existMats.contains(material)) {
                continue;
            }
            if (matAttrs.contains(materialAttr)) {
                inMatIds.add(material);
            }
            existMats.add(material);
        }
        // Without attribute 10040, only the materials accepted by their top-ranked production row
        // are returned.
        if (!matAttrs.contains("10040")) {
            return inMatIds;
        }
        // With 10040 selected, inventory materials that have no production row are also kept. For
        // example, inventory {1, 2, 3} with production rows 1 (10030) and 2 (10040), and
        // attributes [10040], gives {2} plus {3}, so the result is {2, 3}.
        materials.removeAll(existMats);
        inMatIds.addAll(materials);
        return inMatIds;
    }

    /**
     * 取价对象
     */
    private void buildPricePojo(List<PricePluginPojo> results, Long currency, List<Row> toDealList) {
        // An empty group adds nothing. All rows share one material, so its id is taken from the
        // first row, and the auxiliary property is fixed at 0.
        if (toDealList.isEmpty()) {
            return;
        }
        PricePluginPojo pricePluginPojo = new PricePluginPojo();
        pricePluginPojo.setCurrency(currency);
        pricePluginPojo.setMaterialId(toDealList.get(0).getLong("material"));
        pricePluginPojo.setAuxptyId(0L);
        List<CostInfoDetail> costInfoDetailList = pricePluginPojo.getCostInfoDetailList();
        BigDecimal amount = BigDecimal.ZERO;
        for (Row row : toDealList) {
            CostInfoDetail costInfoDetail = new CostInfoDetail();
            costInfoDetail.setElement(row.getLong("costelement"));
            costInfoDetail.setSubElement(row.getLong("costsubelement"));
            BigDecimal baseQty = row.getBigDecimal("baseqty");
            BigDecimal actualCost = row.getBigDecimal("actualcost");
            // The unit price is cost divided by quantity, rounded half-up to priceprecision
            // places. For example, cost 10 over quantity 3 at 4 places gives 3.3333. Quantity is
            // positive here because of the earlier filter.
            BigDecimal price = actualCost.divide(baseQty, priceprecision, RoundingMode.HALF_UP);
            // A price that rounds to zero is left out, and it adds nothing to the total.
            if (price.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            costInfoDetail.setPrice(price);
            // The material's amount is the sum of its sub-element unit prices, not a
            // quantity-weighted total.
            amount = amount.add(price);
            costInfoDetailList.add(costInfoDetail);
        }
        pricePluginPojo.setAmount(amount);
        results.add(pricePluginPojo);
    }

    /**
     * Leaves the price object unchanged.
     */
    @Override
    public void initPricePluginPojo(PricePluginPojo pricePluginPojo) {
    }

    /**
     * Maps each cost account to its storage orgs. With core cost types, it reads
     * cal_bd_costtypeorg rows with bizstatus 1 that are effective on the given date (effectdate <=
     * date < invaliddate). Otherwise it reads the org's initialized entries in sca_startstdcost
     * for app aca, each with an empty storage org set.
     */
    private Map<Long, Set<Long>> getCostAccountStoOrgMap(Long orgId, List<Long> hsCostTypes, Date date) {
        Map<Long, Set<Long>> costAccountStoOrgMap = new HashMap<>(16);
        if (!CadEmptyUtils.isEmpty(hsCostTypes)) {
            QFilter filter = new QFilter("costtype", "in", hsCostTypes);
            filter.and(new QFilter("bizstatus", "=", "1"));
            QFilter timeFilter = new QFilter("effectdate", "<=", date);
            timeFilter.and(new QFilter("invaliddate", ">", date));
            DynamicObjectCollection costTypeOrgs = QueryServiceHelper.query("cal_bd_costtypeorg",
                    "costaccount,storageorgunit", new QFilter[] {filter, timeFilter});
            for (DynamicObject costTypeOrg : costTypeOrgs) {
                long costAccount = costTypeOrg.getLong("costaccount");
                if (CadEmptyUtils.isEmpty(costAccount)) {
                    continue;
                }
                Set<Long> stoOrgs =
                        costAccountStoOrgMap.computeIfAbsent(costAccount, p -> {
                            return new HashSet<>();
                        });

                long stoOrg = costTypeOrg.getLong("storageorgunit");
                if (CadEmptyUtils.isEmpty(stoOrg)) {
                    continue;
                }
                stoOrgs.add(stoOrg);
            }
        } else {
            // 无核算成本类型时，取核算组织期初建账对应的成本账簿
            QFilter filter = new QFilter("org", "=", orgId);
            filter.and(new QFilter("appnum", "=", "aca"));
            filter.and(new QFilter("entryentity.isenabled", "=", Boolean.TRUE));
            filter.and(new QFilter("entryentity.isinit", "=", Boolean.TRUE));
            DynamicObjectCollection costs = QueryServiceHelper.query("sca_startstdcost",
                    "entryentity.costaccount costaccount", new QFilter[] {filter});
            for (DynamicObject cost : costs) {
                long costAccountId = cost.getLong("costaccount");
                if (CadEmptyUtils.isEmpty(costAccountId)) {
                    continue;
                }
                costAccountStoOrgMap.put(costAccountId, new HashSet<>());
            }
        }
        return costAccountStoOrgMap;
    }

    /**
     * Keeps accounts that meet both conditions: they are enabled and initialized for this org in
     * sca_startstdcost, and they have a nonzero current or start period from cal_sysctrlentity. An
     * account missing from either source is left out, and pricingPluginCall then skips it.
     */
    private Map<Long, Long> getCostAccountCurPeriodMap(Long orgId, Set<Long> costAccountIds) {
        Map<Long, Long> costAccountIdAndCurrentPeriodIdMap = getCostAccountIdAndCurrentPeriodIdMap(orgId);
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and(new QFilter("entryentity.costaccount", "in", costAccountIds));
        filter.and(new QFilter("entryentity.isenabled", "=", Boolean.TRUE));
        filter.and(new QFilter("entryentity.isinit", "=", Boolean.TRUE));
        DynamicObjectCollection costs = QueryServiceHelper.query("sca_startstdcost",
                "entryentity.costaccount costaccount", new QFilter[] {filter});
        Map<Long, Long> costAccountCurPeriodMap = new HashMap<>(16);
        for (DynamicObject cost : costs) {
            long costAccount = cost.getLong("costaccount");
            if (!costAccountIdAndCurrentPeriodIdMap.containsKey(costAccount)) {
                continue;
            }
            long currentperiod = costAccountIdAndCurrentPeriodIdMap.get(costAccount);
            if (CadEmptyUtils.isEmpty(currentperiod)) {
                continue;
            }
            costAccountCurPeriodMap.put(cost.getLong("costaccount"), currentperiod);
        }
        return costAccountCurPeriodMap;
    }

    /**
     * Collects the sub-elements that have a standard rate above zero for this cost type.
     * pricingPluginCall drops their rows before building prices.
     */
    private Set<Long> getMoreZeroRateSetting(Long costType) {
        QFilter filter = new QFilter("costtype", "=", costType);
        filter.and(new QFilter("entryentity.stdrate", ">", BigDecimal.ZERO));
        DynamicObjectCollection stdRateSettings = QueryServiceHelper.query("cad_stdratesetting",
                "entryentity.subelement subelement", new QFilter[] {filter});
        return DynamicObjectHelper.getIdSet(stdRateSettings, "subelement");
    }
}
