/*
 * Supplies a purchase pricing plugin whose one method returns a list of two price entries built
 * from fixed values, with no branch on its arguments. Each entry is a PricePluginPojo carrying
 * currency, material, auxiliary property, quantity, cost element and sub-element, resource and
 * pricing basis settings. Each entry also carries a list of Supplier objects, each with a quota
 * ratio and unit price, and a list of CostInfoDetail rows giving a price per element and
 * sub-element pair. Each entry's fields are set first, then its supplier and cost lists are
 * attached, and then it is appended, so the first material comes before the second.
 */
package kd.macc.cad.business.price;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.macc.cad.common.price.CostInfoDetail;
import kd.macc.cad.common.price.PricePluginPojo;
import kd.macc.cad.common.price.PurEventPlugin;
import kd.macc.cad.common.price.Supplier;

/**
 * Implements PurEventPlugin, so its single override is the only place it produces pricing data.
 */
public class PurOutPricingPluginImpl  implements PurEventPlugin {
    @Override
    public List<PricePluginPojo> pricingPluginCall(String entityNumber, long orgId, long costType, long ruleId, String appNum, Map<String, Object> map) {
        // Collects the entries in build order; the method returns exactly two entries on every
        // call.
        List<PricePluginPojo> list=new ArrayList<>();
        //1
        PricePluginPojo pricePluginPojo=new PricePluginPojo();
        //币别
        pricePluginPojo.setCurrency(1L);
        //物料
        pricePluginPojo.setMaterialId(1454363557993962496L);
        //辅助属性
        pricePluginPojo.setAuxptyId(0L);
        //数量
        pricePluginPojo.setAmount(new BigDecimal("3"));
        //费用要素
        pricePluginPojo.setElementId(773173574319126528L);
        //费用子要素
        pricePluginPojo.setSubElementId(773176488857077760L);
        //资源类别
        pricePluginPojo.setResourceId(880956515878495232L);
        //计价依据
        pricePluginPojo.setCalcBasis("002");
        //计价数量
        pricePluginPojo.setQty(new BigDecimal("11"));
        //工时单位
        pricePluginPojo.setResourceUnit(10L);
        //供应商
        List<Supplier> suppliers=new ArrayList<>();
        // The first supplier gets a quota ratio of 20 and a unit price of 10, and the second gets
        // 80 and 15, so this material's ratios add up to 100.
        Supplier supplier=new Supplier();
        supplier.setSupplierId(1574710239071409152L);
        supplier.setQuoaratio(new BigDecimal(20));
        supplier.setUnitPrice(new BigDecimal(10));
        Supplier supplier1=new Supplier();
        supplier1.setSupplierId(1462328165186735104L);
        supplier1.setQuoaratio(new BigDecimal(80));
        supplier1.setUnitPrice(new BigDecimal(15));
        // Both suppliers are added before the list is attached to the entry.
        suppliers.add(supplier);
        suppliers.add(supplier1);
        //费用集合信息
        List<CostInfoDetail> costInfoDetailList = new ArrayList<>(16);
        // Each cost row pairs an element with a sub-element and a price, here 20 and 30 for two
        // different pairs.
        CostInfoDetail costInfoDetail = new CostInfoDetail();
        costInfoDetail.setElement(773126985240072192L);
        costInfoDetail.setSubElement(773175233367685120L);
        costInfoDetail.setPrice(new BigDecimal("20"));
        CostInfoDetail costInfoDetail1 = new CostInfoDetail();
        costInfoDetail1.setElement(773173188837423104L);
        costInfoDetail1.setSubElement(1188406373797330944L);
        costInfoDetail1.setPrice(new BigDecimal("30"));

        costInfoDetailList.add(costInfoDetail);
        costInfoDetailList.add(costInfoDetail1);
        // The supplier and cost lists are attached only after they are fully filled, and each
        // entry gets its own list objects.
        pricePluginPojo.setSuppliers(suppliers);
        pricePluginPojo.setCostInfoDetailList(costInfoDetailList);
        // The first entry is appended before the second is built, which fixes its position at
        // index 0.
        list.add(pricePluginPojo);

        //2测试第二个物料多个供应商
        PricePluginPojo pricePluginPojo1=new PricePluginPojo();
        //币别
        pricePluginPojo1.setCurrency(1L);
        //物料
        pricePluginPojo1.setMaterialId(1184568743309606912L);
        //辅助属性
        pricePluginPojo1.setAuxptyId(0L);
        //数量
        pricePluginPojo1.setAmount(new BigDecimal("3"));
        //费用要素
        pricePluginPojo1.setElementId(773173574319126528L);
        //费用子要素
        pricePluginPojo1.setSubElementId(773176488857077760L);
        //资源类别
        pricePluginPojo1.setResourceId(880956515878495232L);
        //计价依据
        pricePluginPojo1.setCalcBasis("002");
        //计价数量
        pricePluginPojo1.setQty(new BigDecimal("11"));
        //工时单位
        pricePluginPojo1.setResourceUnit(10L);
        //供应商
        List<Supplier> suppliers1=new ArrayList<>();
        // The second material reuses the first entry's supplier IDs but through new Supplier
        // objects, so changing one entry's supplier does not touch the other's.
        Supplier supplier2=new Supplier();
        supplier2.setSupplierId(1574710239071409152L);
        supplier2.setQuoaratio(new BigDecimal(20));
        supplier2.setUnitPrice(new BigDecimal(100));
        suppliers1.add(supplier2);
        // This supplier's ratio of 100 plus the earlier 20 gives this material's ratios a total of
        // 120.
        Supplier supplier3=new Supplier();
        supplier3.setSupplierId(1462328165186735104L);
        supplier3.setQuoaratio(new BigDecimal(100));
        supplier3.setUnitPrice(new BigDecimal(15));
        suppliers1.add(supplier3);
        //费用集合信息
        List<CostInfoDetail> costInfoDetailList1 = new ArrayList<>(16);
        CostInfoDetail costInfoDetail2 = new CostInfoDetail();
        costInfoDetail2.setElement(773126985240072192L);
        costInfoDetail2.setSubElement(773175233367685120L);
        costInfoDetail2.setPrice(new BigDecimal("30"));
        CostInfoDetail costInfoDetail3 = new CostInfoDetail();
        costInfoDetail3.setElement(773173188837423104L);
        costInfoDetail3.setSubElement(1188406373797330944L);
        costInfoDetail3.setPrice(new BigDecimal("30"));

        // This third row repeats costInfoDetail2's element with a different sub-element, so
        // element values are not unique within this list.
        CostInfoDetail costInfoDetail4 = new CostInfoDetail();
        costInfoDetail4.setElement(773126985240072192L);
        costInfoDetail4.setSubElement(1510714062802018304L);
        costInfoDetail4.setPrice(new BigDecimal("30"));

        costInfoDetailList1.add(costInfoDetail2);
        costInfoDetailList1.add(costInfoDetail3);
        costInfoDetailList1.add(costInfoDetail4);
        pricePluginPojo1.setSuppliers(suppliers1);
        pricePluginPojo1.setCostInfoDetailList(costInfoDetailList1);
        // The second entry lands at index 1, after the first material.
        list.add(pricePluginPojo1);
        return list;
    }
}
