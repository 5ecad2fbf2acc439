/*
 * Chooses materials and builds outsourcing price records for a pricing run. pricingPluginCall
 * stores the cost type and an element-to-sub-element map in fields, then hands control to the
 * inherited pricingCall. getMaterials picks candidate materials from the price list, filtered
 * either by material manufacturing info or by cost-type BOM settings. pkgFetchPriceParams turns
 * collected parameters into cad_outsourceprice objects with supplier entries, and
 * initPricePluginPojo fills the element and sub-element. getMaterials and initPricePluginPojo read
 * the fields set in pricingPluginCall, so that call has to come first for them to see this run's
 * values.
 */
package kd.macc.cad.business.price;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.constants.ElementConstant;
import kd.macc.cad.common.helper.MatBaseDataFilterHelper;
import kd.macc.cad.common.price.PricePluginPojo;
import kd.macc.cad.common.price.PurEventPlugin;

public class PurchasePriceForOutResource extends AbstractPurchasePrice implements PurEventPlugin {
    public PurchasePriceForOutResource() {
        // Passes the price entity and the name of its supplier entry collection to the base class.
        super("cad_outsourceprice","outsupentry",true);
    }

    /**
     * Stays 0 until pricingPluginCall sets it, and getMaterials reads it.
     */
    private Long costTypeId = 0L;
    /**
     * Stays null until pricingPluginCall fills it, and initPricePluginPojo falls back to a fixed
     * sub-element while it is null.
     */
    private Map<Long, Long> outSourceEleMap = null;

    public List<PricePluginPojo> pricingPluginCall(String entity, long orgId, long costTypeId, long ruleId, String appNum, Map<String, Object> map) {
        this.costTypeId = costTypeId;
        this.outSourceEleMap = this.getEleDefaultSubEleMap(ElementConstant.OUTWORK_ID, 773176488857077760L);
        return super.pricingCall(entity, orgId, costTypeId, ruleId);
    }

    @Override
    public List<DynamicObject> pkgFetchPriceParams(List<Map<String, Object>> collectParams, long ruleId, Set<Long> keyIds, Set<Long> purMatIds) {

        // The first pass gathers distinct supplier ids across all materials, so every supplier is
        // loaded in a single batch.
        Set<Long> supplierIds = new HashSet<>(16);
        for (Map<String, Object> collectParam : collectParams) {
            if (collectParam.get("entry") != null) {
                List<Map<String, Object>> supplierEntrys = (List) collectParam.get("entry");
                for (Map<String, Object> supplierEntry : supplierEntrys) {
                    Long supplierId = (Long) supplierEntry.get("supplierId");
                    supplierIds.add(supplierId);
                }
            }
        }

        // 收集到供应商和物料,组装到保存价格用的 实体参数
        Map<Object, DynamicObject> supplierDOMap = BusinessDataServiceHelper.loadFromCache(supplierIds.toArray(), "bd_supplier");
        // The rule is loaded once and shared by every price object built below.
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(Long.valueOf(ruleId), "cad_calcrule");

        List<DynamicObject> purPricesDOList = new ArrayList<>(collectParams.size());
        for (Map<String, Object> collectParam : collectParams) {
            DynamicObject cadPurpricesDO = BusinessDataServiceHelper.newDynamicObject("cad_outsourceprice");
            // The id is the material id, so there is one price object per material; repeated
            // materialIds would give objects with the same id.
            cadPurpricesDO.set("id", collectParam.get("materialId"));
            cadPurpricesDO.set("material", collectParam.get("materialId"));
            cadPurpricesDO.set("pricerule", rule);
            cadPurpricesDO.set("createtime", new Date());

            if (collectParam.get("entry") != null) {
                DynamicObjectCollection purSupEntrys = cadPurpricesDO.getDynamicObjectCollection("outsupentry");
                List<Map<String, Object>> supplierEntrys = (List) collectParam.get("entry");
                for (Map<String, Object> supplierEntry : supplierEntrys) {
                    Long supplierId = (Long) supplierEntry.get("supplierId");
                    DynamicObject purSupEntry = purSupEntrys.addNew();
                    // Each supplier entry takes the supplier id as its own id, and quotaRate is
                    // copied unchanged.
                    purSupEntry.set("id", supplierId);
                    purSupEntry.set("supplier", supplierDOMap.get(supplierId));
                    purSupEntry.set("quotaratio", supplierEntry.get("quotaRate"));
                }
            }
            purPricesDOList.add(cadPurpricesDO);
        }
        return purPricesDOList;
    }

    @Override
    public void initPricePluginPojo(PricePluginPojo pricePluginPojo) {
        // Both branches set the same element. If the map has no OUTWORK_ID key, get returns null
        // and the sub-element becomes null.
        if (this.outSourceEleMap == null){
            pricePluginPojo.setElementId(ElementConstant.OUTWORK_ID);
            pricePluginPojo.setSubElementId(773176488857077760L);
        }else {
            pricePluginPojo.setElementId(ElementConstant.OUTWORK_ID);
            pricePluginPojo.setSubElementId(this.outSourceEleMap.get(ElementConstant.OUTWORK_ID));
        }

    }

    @Override
    public Set<Long> getMaterials(List<Long> proOrgIds) {
        // Uses the costTypeId field, which is 0 unless pricingPluginCall has run.
        return this.getMaterials(costTypeId, proOrgIds);
    }

    private Set<Long> getMaterials(Long costTypeId, List<Long> proOrgIds) {
        Set<Long> materials = new HashSet<>(16);
        // Only price list rows with status C and enable 1 count.
        QFilter purPriceQF = new QFilter("status", "=", "C");
        purPriceQF.and("enable", "=", "1");
        DataSet pmPurpricelist = QueryServiceHelper.queryDataSet("PurchasePriceForPurPrices.getMaterials#1", "pm_purpricelist", "priceentryentity.material.masterid.id material", purPriceQF.toArray(), null);
        // Grouping on material leaves one row per distinct material master id.
        pmPurpricelist = pmPurpricelist.groupBy(new String[]{"material"}).finish();
        // 判断是否启用BOM规则
        Boolean startBomRule = this.isStartBomRule(costTypeId);
        if (startBomRule) {
            purPriceQF = new QFilter("enable", "=", "1").and("status", "=", "C");
            QFilter matInfoQF = MatBaseDataFilterHelper.getOrgCtrlQfilter(proOrgIds, "bd_materialmftinfo");
            // The case expression ranks attributes: 10030 is 1, 10020 is 2, 10050 is 3, and
            // anything else is 4.
            DataSet materialInfos = QueryServiceHelper.queryDataSet("PurchasePriceForPurPrices.getMaterials#2", "bd_materialmftinfo",
                    "masterid,materialattr,ctrlstrategy,case when materialattr = '10030' then '1' when materialattr = '10020' then '2' when materialattr = '10050' then '3' when materialattr = '10040' then '4' else '4' end level",
                    new QFilter[]{purPriceQF, matInfoQF}, null);
            // The left join keeps every price-list material, even one with no manufacturing info.
            // Sorting by ctrlstrategy descending and then level ascending puts the preferred row
            // first. For example, if a material has rows for 10030 and 10050 under the same
            // ctrlstrategy, the 10030 row comes first, so the material is skipped.
            materialInfos = pmPurpricelist.join(materialInfos, JoinType.LEFT).on("material", "masterid").select(pmPurpricelist.getRowMeta().getFieldNames(),
                    new String[]{"materialattr", "ctrlstrategy", "level"}).finish().orderBy(new String[]{"ctrlstrategy desc", "level asc"});
            // 每个物料只按排序后的第一行判断物料属性
            Set<Long> existMats = new HashSet<>(10);
            while (materialInfos.hasNext()) {
                Row row = materialInfos.next();
                Long material = row.getLong("material");
                String materialAttr = row.getString("materialattr");
                // Null materials are ignored. A material is marked as decided at its first row
                // whether or not it was added, so later rows for it have no effect.
                if (!CadEmptyUtils.isEmpty(material) && !existMats.contains(material)) {
                    if ("10050".equals(materialAttr)) {
                        materials.add(material);
                    }
                    existMats.add(material);
                }
            }
        } else {
            // 取成本类型下物料计算属性为C的物料
            purPriceQF = new QFilter("costtype", "=", costTypeId).and("status", "=", "C").and("enable", "=", "1");
            DataSet materialInfos = QueryServiceHelper.queryDataSet("PurchasePriceForPurPrices.getMaterials#3", "cad_bomsetting",
                    "material,matcalcprop", new QFilter[]{purPriceQF}, null);
            // Grouping removes duplicate material and calc-property pairs.
            materialInfos = materialInfos.groupBy(new String[]{"material", "matcalcprop"}).finish();
            // Materials without a BOM setting get a null matcalcprop after the left join, so the
            // filter below drops them.
            materialInfos = pmPurpricelist.join(materialInfos, JoinType.LEFT).on("material", "material").select(new String[]{"material", "matcalcprop"}).finish();
            materialInfos = materialInfos.filter("matcalcprop='C'");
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
}
