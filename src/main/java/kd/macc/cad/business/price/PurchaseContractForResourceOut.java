/*
 * Works out purchase-contract prices for the resource-out entry by weighting each supplier's
 * contract unit cost by its allocation ratio. The private getMaterials collects approved contract
 * materials and keeps them according to either material manufacturing info (BOM rule on) or the
 * cost type's BOM settings. buildPricePojo turns one material's contract rows into a single
 * PricePluginPojo with supplier unit prices, normalised weights and a summed amount. The public
 * pricingPluginCall records the rule id in the inherited ruleId field and returns an empty list.
 */
package kd.macc.cad.business.price;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.helper.MatBaseDataFilterHelper;
import kd.macc.cad.common.price.PricePluginPojo;
import kd.macc.cad.common.price.PurEventPlugin;
import kd.macc.cad.common.price.Supplier;

public class PurchaseContractForResourceOut extends AbstractPurchasePrice implements PurEventPlugin{//采购合同取价

    public PurchaseContractForResourceOut(){
        // Hands the superclass the "cad_resourceout" entity, its "ressupentry" entry and a true
        // flag.
        super("cad_resourceout", "ressupentry",true);
    }

    public List<PricePluginPojo> pricingPluginCall(String entity, long orgId, long costTypeId, long ruleId,
                                         String appNum, Map<String, Object> map) {
        this.ruleId = ruleId;//规则id
        List<PricePluginPojo> results = new ArrayList<>();// 计算结果
        return results;
    }

    @Override
    public Set<Long> getMaterials(List<Long> proOrgIds) {
        return null;
    }

    /**
     * The result holds only contract materials that pass the branch chosen by isStartBomRule for
     * the given cost type; nulls are dropped.
     */
    private Set<Long> getMaterials(Long costTypeId, List<Long> proOrgIds) {
        // 1、查询已审核的采购合同物料
        QFilter purPriceQF = new QFilter("billstatus", "=", "C");// 已审核的采购合同
        DataSet conmPurcontract = QueryServiceHelper.queryDataSet("cad-purchase-contract-getMaterials", "conm_purcontract",
                "billentry.material.masterid material", purPriceQF.toArray(), null);
        // Grouping on material leaves one row per contract material, so materials in several
        // contracts are not repeated.
        conmPurcontract = conmPurcontract.groupBy(new String[] { "material"}).finish();

        // 2、查询合同物料对应的物料
        Boolean startBomRule = this.isStartBomRule(costTypeId);

        // 要计算的物料
        Set<Long> materials = new HashSet<>(16);
        if (startBomRule) {// 启用了BOM替代规则
            // 查询物料生产信息
            purPriceQF = new QFilter("enable", "=", "1").and("status", "=", "C");
            QFilter matInfoQF = MatBaseDataFilterHelper.getOrgCtrlQfilter(proOrgIds, "bd_materialmftinfo");
            // The level column ranks the four listed materialattr codes 1 to 4, with any other
            // code also ranked 4, so the later sort can pick a preferred row.
            DataSet materialInfos = QueryServiceHelper.queryDataSet(
                    "PurchaseContractForPurPrices.getMaterials#2", "bd_materialmftinfo",
                    "masterid,materialattr,ctrlstrategy,case when materialattr = '10030' then '1' when materialattr = '10020' then '2' when materialattr = '10050' then '3' when materialattr = '10040' then '4' else '4' end level",
                    new QFilter[] { purPriceQF, matInfoQF }, null);
            // 关联合同，用来做合同物料过滤
            materialInfos = conmPurcontract.join(materialInfos, JoinType.LEFT).on("material", "masterid")
                    .select(conmPurcontract.getRowMeta().getFieldNames(),
                            new String[] {"materialattr", "ctrlstrategy","level" })
                    .finish().orderBy(new String[]{"ctrlstrategy desc","level asc"});
            Set<Long> existMats = new HashSet<>(10);
            while (materialInfos.hasNext()) {
                Row row = materialInfos.next();
                Long material = row.getLong("material");
                String materialAttr = row.getString("materialattr");
                // Only the first row seen per material decides: it is added if its materialattr is
                // 10020 or 10030, and any later rows for it are ignored even if they would match.
                if (!CadEmptyUtils.isEmpty(material) && !existMats.contains(material)) {
                    if ("10020".equals(materialAttr) || "10030".equals(materialAttr)) {
                        materials.add(material);
                    }
                    existMats.add(material);
                }
            }
        } else {// 未启用BOM替代规则
            // This branch reads the cost type's audited, enabled BOM settings instead of
            // manufacturing info.
            purPriceQF = new QFilter("costtype", "=", costTypeId).and("status", "=", "C")
                    .and("enable", "=", "1");
            DataSet materialInfos = QueryServiceHelper.queryDataSet(
                    "PurchaseContractForPurPrices.getMaterials#3", "cad_bomsetting", "material,matcalcprop",
                    new QFilter[] { purPriceQF }, null);
            materialInfos = materialInfos.groupBy(new String[] { "material", "matcalcprop"}).finish();
            materialInfos = conmPurcontract.join(materialInfos, JoinType.LEFT).on("material", "material")
                    .select(new String[]{ "material" ,"matcalcprop"}).finish();
            // Only rows whose matcalcprop is 'A' survive; contract materials with no BOM setting
            // get a null matcalcprop from the left join and are dropped.
            materialInfos = materialInfos.filter("matcalcprop='A'");
            while (materialInfos.hasNext()) {
                Row row = materialInfos.next();
                Long material = row.getLong("material");
                if (CadEmptyUtils.isEmpty(material)) {
                    continue;
                }
                materials.add(material);
            }
        }
        return materials;
    }

    /**
     * Expects all rows to belong to one material, since material and auxpty come from the first
     * row; an empty list adds nothing to results.
     */
    private void buildPricePojo(List<PricePluginPojo> results, Long currency, List<Row> toDealList) {
        if (toDealList.isEmpty()) {
            return;
        }
        PricePluginPojo pricePluginPojo = new PricePluginPojo();
        pricePluginPojo.setCurrency(currency);
        pricePluginPojo.setMaterialId(toDealList.get(0).getLong("material"));
        pricePluginPojo.setAuxptyId(toDealList.get(0).getLong("auxpty"));
        List<Supplier> suppliers = pricePluginPojo.getSuppliers();// 返回给上层的供应商信息
        BigDecimal qtySum = BigDecimal.ZERO;// 合计供应商权重
        Map<Long, BigDecimal[]> supplierQtyCostMap = new HashMap<>(16);// 按供应商分组数量和成本
        for (Row row : toDealList) {
            // Null qty or amount counts as zero, so such rows still register their supplier.
            BigDecimal qty = row.get("qty") == null ? BigDecimal.ZERO : row.getBigDecimal("qty");// 数量
            BigDecimal amount = row.get("amount") == null ? BigDecimal.ZERO : row.getBigDecimal("amount");// amount默认币别总价
            Long supplierId = row.getLong("supplier");
            // Each supplier's array holds total quantity at index 0 and total amount at index 1,
            // with each row's amount converted by transformRate.
            if (supplierQtyCostMap.containsKey(supplierId)) {// 供应商已经计算过
                BigDecimal[] qtyCost = supplierQtyCostMap.get(supplierId);
                qtyCost[0] = qtyCost[0].add(qty);
                amount = transformRate(currency, row, amount);// 金额折算到核算币别
                qtyCost[1] = qtyCost[1].add(amount);// 合计金额
            } else {// 供应商第一次计算
                BigDecimal[] qtyCost = new BigDecimal[2];
                qtyCost[0] = qty;
                qtyCost[1] = transformRate(currency, row, amount);// 金额折算到核算币别
                supplierQtyCostMap.put(supplierId, qtyCost);
            }
        }
        // 记录权重
        for (Row row : toDealList) {
            Long supplierId = row.getLong("supplier");
            if (!supplierQtyCostMap.containsKey(supplierId)) {
                continue;
            }
            // Removing the entry means only the supplier's first row in list order supplies
            // quotarate, and later rows for that supplier are skipped because the key is gone.
            BigDecimal[] qtyCost = supplierQtyCostMap.remove(supplierId);// 移除后为空表示重复
            if (null == qtyCost) {// 重复
                continue;
            }
            BigDecimal quotarate = row.getBigDecimal("quotarate") == null ? BigDecimal.ZERO : row.getBigDecimal("quotarate");// 分配比例
            // A zero ratio on that first row drops the supplier entirely, even if later rows carry
            // a non-zero ratio.
            if (quotarate.compareTo(BigDecimal.ZERO) == 0) {// 分配比例为0，当前供应商不参与计算
                continue;
            }
            BigDecimal qty = qtyCost[0];// 合计数量
            BigDecimal amount = qtyCost[1];// 合计金额
            Supplier supplier = new Supplier();
            supplier.setSupplierId(row.getLong("supplier"));
            supplier.setQuoaratio(quotarate);// 分配比例为权重
            // 供应商最终单位成本
            BigDecimal price = qty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : amount.divide(qty, 10,
                    BigDecimal.ROUND_HALF_UP);
            // Unit price is total amount over total quantity at scale 10, or zero when quantity is
            // zero; e.g. rows 10/100 and 10/120 give 220/20 = 11.
            supplier.setUnitPrice(price);// 供应商单位成本
            suppliers.add(supplier);
            qtySum = qtySum.add(quotarate);// 合计供应商权重
        }
        // 处理权重
        BigDecimal quoaratioAdd = BigDecimal.ZERO;
        // Ratios are rescaled to percentages of qtySum, and the last supplier gets 100 minus the
        // rest so rounding cannot break the total; e.g. ratios 30 and 10 give 75 and 25.
        for (int i = 0; i < suppliers.size(); i++) {
            Supplier supplier = suppliers.get(i);
            BigDecimal quoaratio = supplier.getQuoaratio();
            if (i == suppliers.size() - 1) {
                supplier.setQuoaratio(new BigDecimal(100).subtract(quoaratioAdd));
            } else {
                BigDecimal num = quoaratio.multiply(new BigDecimal(100)).divide(qtySum, 10, BigDecimal.ROUND_HALF_UP);
                supplier.setQuoaratio(num);
                quoaratioAdd = quoaratioAdd.add(num);
            }
        }
        BigDecimal amount = BigDecimal.ZERO;// 累计计算结果
        // The amount is the weighted sum of unit prices; continuing the example, 11 × 75/100 + 12
        // × 25/100 = 11.25.
        if (!pricePluginPojo.getSuppliers().isEmpty()) {// 累加计算结果（按比例求值）
            for (Supplier supplier : pricePluginPojo.getSuppliers()) {
                BigDecimal amountFactor = supplier.getUnitPrice().multiply(supplier.getQuoaratio())
                        .divide(new BigDecimal(100), 10, BigDecimal.ROUND_HALF_UP);
                amount = amount.add(amountFactor);
            }
        }
        // 结果为0时不生成数据
        if (amount.compareTo(BigDecimal.ZERO) == 0) {
            // No pojo is produced when the weighted amount is zero, including when every supplier
            // was skipped.
            return;
        }
        // Rounded half-up to the inherited priceprecision before initPricePluginPojo runs and the
        // pojo is added to results.
        pricePluginPojo.setAmount(amount.setScale(priceprecision, BigDecimal.ROUND_HALF_UP));// 生成单据时金额字段精度
        this.initPricePluginPojo(pricePluginPojo);
        results.add(pricePluginPojo);
    }

    /**
     * Left empty here, so built pojos get no extra setup after the amount is set.
     */
    @Override
    public void initPricePluginPojo(PricePluginPojo pricePluginPojo) {
    }

}
