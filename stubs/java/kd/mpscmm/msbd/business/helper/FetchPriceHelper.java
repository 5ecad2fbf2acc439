// Stand-in for the msbd app's kd.mpscmm.msbd.business.helper.FetchPriceHelper, the purchase price service (written from this project's callers).
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Fetches purchase prices from the audited, enabled purchase price lists (pm_purpricelist) of a purchase org, for
 * bills that carry a material, an optional price list type and an entry of suppliers.
 */
public class FetchPriceHelper {

    private static final String SPLIT = "$$";

    /** The supplier entry of each bill type the service takes prices for. */
    private static final Map<String, String> SUPPLIER_ENTRY = new HashMap<>();

    static {
        SUPPLIER_ENTRY.put("cad_purprices", "pursupentry");
        SUPPLIER_ENTRY.put("cad_outsourceprice", "outsupentry");
        SUPPLIER_ENTRY.put("cad_resourceout", "ressupentry");
    }

    /**
     * @param bills    purchase org id to the bills to price
     * @param billType the bills' entity
     * @param fieldMap bill field names that differ from the defaults (keys entry, material, pricelisttype)
     * @return purchase org id to a map keyed "billId$$entryId$$entrySeq$$" (or "billId$$0$$0$$" for a bill without
     * suppliers, priced at the lowest supplier price) + unitprice / supplier / currency / pricetype
     */
    public static Map<Long, Map<String, Object>> integrationFetchPrice(Map<Long, List<DynamicObject>> bills,
                                                                       String billType, Map<String, String> fieldMap) {
        String entryKey = fieldMap.getOrDefault("entry", SUPPLIER_ENTRY.get(billType));
        String materialKey = fieldMap.getOrDefault("material", "material");
        String priceTypeKey = fieldMap.getOrDefault("pricelisttype", "pricelisttype");
        Map<Long, Map<String, Object>> result = new HashMap<>(bills.size());
        for (Map.Entry<Long, List<DynamicObject>> orgBills : bills.entrySet()) {
            Set<Long> materials = new HashSet<>();
            for (DynamicObject bill : orgBills.getValue()) {
                materials.add(bill.getLong(materialKey));
            }
            DynamicObjectCollection prices = queryValidPrices(orgBills.getKey(), materials);
            Map<String, Object> orgResult = new HashMap<>();
            for (DynamicObject bill : orgBills.getValue()) {
                long material = bill.getLong(materialKey);
                long priceType = bill.containsProperty(priceTypeKey) && bill.getDynamicObject(priceTypeKey) != null
                        ? bill.getDynamicObject(priceTypeKey).getLong("id") : 0L;
                DynamicObjectCollection entries = entryKey == null ? null : bill.getDynamicObjectCollection(entryKey);
                if (entries == null || entries.isEmpty()) {
                    putPrice(orgResult, bill.getString("id") + SPLIT + "0" + SPLIT + "0" + SPLIT,
                            bestPrice(prices, material, 0L, priceType));
                    continue;
                }
                for (DynamicObject entry : entries) {
                    DynamicObject supplier = entry.getDynamicObject("supplier");
                    if (supplier == null) {
                        continue;
                    }
                    putPrice(orgResult, bill.getString("id") + SPLIT + entry.getString("id") + SPLIT
                            + entry.getString("seq") + SPLIT, bestPrice(prices, material, supplier.getLong("id"), priceType));
                }
            }
            result.put(orgBills.getKey(), orgResult);
        }
        return result;
    }

    private static DynamicObjectCollection queryValidPrices(Long purOrgId, Set<Long> materials) {
        QFilter filter = new QFilter("org", "=", purOrgId);
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        filter.and("priceentryentity.material.masterid", "in", materials);
        return QueryServiceHelper.query("pm_purpricelist", "currency,pricelisttype,"
                + "priceentryentity.material.masterid material,priceentryentity.supplier supplier,"
                + "priceentryentity.price price,priceentryentity.entryeffectdate effectdate,"
                + "priceentryentity.entryexpirydate expirydate", new QFilter[]{filter});
    }

    /**
     * The price in force today for the material (and supplier and price list type when given): the latest effective
     * one; without a supplier the lowest of the suppliers' prices.
     */
    private static DynamicObject bestPrice(DynamicObjectCollection prices, long material, long supplier, long priceType) {
        Date now = new Date();
        Map<Long, DynamicObject> latestBySupplier = new HashMap<>();
        for (DynamicObject price : prices) {
            Date effect = price.getDate("effectdate");
            Date expiry = price.getDate("expirydate");
            if (price.getLong("material") != material || (supplier != 0L && price.getLong("supplier") != supplier)
                    || (priceType != 0L && price.getLong("pricelisttype") != priceType)
                    || (effect != null && effect.after(now)) || (expiry != null && expiry.before(now))) {
                continue;
            }
            DynamicObject latest = latestBySupplier.get(price.getLong("supplier"));
            if (latest == null || (effect != null && (latest.getDate("effectdate") == null
                    || effect.after(latest.getDate("effectdate"))))) {
                latestBySupplier.put(price.getLong("supplier"), price);
            }
        }
        DynamicObject best = null;
        for (DynamicObject price : latestBySupplier.values()) {
            if (best == null || price.getBigDecimal("price").compareTo(best.getBigDecimal("price")) < 0) {
                best = price;
            }
        }
        return best;
    }

    private static void putPrice(Map<String, Object> result, String key, DynamicObject price) {
        if (price == null) {
            return;
        }
        BigDecimal unitPrice = price.getBigDecimal("price");
        result.put(key + "unitprice", unitPrice);
        result.put(key + "supplier", price.getLong("supplier"));
        result.put(key + "currency", price.getLong("currency"));
        result.put(key + "pricetype", price.getLong("pricelisttype"));
    }
}
