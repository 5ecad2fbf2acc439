package kd.macc.cad.business.price;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.exception.KDBizException;
import kd.bos.orm.impl.Database;
import kd.bos.runner.HostRunner;
import kd.macc.cad.common.price.CostInfoDetail;
import kd.macc.cad.common.price.PricePluginPojo;
import kd.macc.cad.common.price.Supplier;

/**
 * Price-fetch plug-ins called as the host price service calls a PurEventPlugin: org 100 (purchase + production),
 * simulated cost type 10 in CNY, rule 400 with two price list types of the material element; data /data/price.json.
 */
public class PurchasePriceFetchTest {

    /**
     * Element id of rule 400's price list types; every cost detail of gear must carry it.
     */
    private static final long ELEMENT = 773126985240072192L;

    @Before
    public void load() throws Exception {
        Database.reset();
        try (InputStream in = getClass().getResourceAsStream("/data/price.json")) {
            HostRunner.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    /**
     * Keys pojos by material id. The size check fails if the plug-in returns two pojos for one
     * material. The TreeMap makes keySet print in ascending order, e.g. "[1001, 1003]".
     */
    private static Map<Long, PricePluginPojo> byMaterial(List<PricePluginPojo> pojos) {
        Map<Long, PricePluginPojo> map = new TreeMap<>();
        pojos.forEach(p -> map.put(p.getMaterialId(), p));
        assertEquals("one pojo per material", map.size(), pojos.size());
        return map;
    }

    /**
     * Compares by value so the result's scale does not matter: "15.4" matches 15.40.
     */
    private static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(expected + " vs " + actual, 0, new BigDecimal(expected).compareTo(actual));
    }

    /**
     * Price lists: quota-weighted supplier prices (60/40), a USD price converted at rate 7, one pojo per material with
     * the price list types of the same element added into one cost detail; a material without quota takes the lowest
     * supplier price at 100%; a self-made material (mft attr 10030) is left out.
     */
    @Test
    public void priceListFetchWeighsQuotasAndConvertsCurrency() {
        Map<Long, PricePluginPojo> res = byMaterial(new PurchasePriceForPurPrices().pricingPluginCall("cad_purprices", 100L, 10L, 400L, "sca", new HashMap<>()));
        // 1002 is absent because self-made materials (mft attr 10030) are not priced.
        assertEquals("[1001, 1003]", res.keySet().toString());

        PricePluginPojo gear = res.get(1001L);
        assertEquals(Long.valueOf(1L), gear.getCurrency());
        // Four supplier entries: each of the two suppliers once per price list type.
        assertEquals(4, gear.getSuppliers().size());
        List<CostInfoDetail> details = gear.getCostInfoDetailList();
        // The message lists element=price pairs so a split into several details shows which
        // elements were kept apart.
        assertEquals(details.stream().map(d -> d.getElement() + "=" + d.getPrice()).reduce("", String::concat), 1, details.size());
        assertEquals(Long.valueOf(ELEMENT), details.get(0).getElement());
        assertAmount("15.4", details.get(0).getPrice());   // PT1: 10*60% + 2 USD*7*40% = 11.6; PT2: 3*60% + 5*40% = 3.8
        // Supplier 502 appears once per price list type. Only the USD entry, converted 2 × 7 = 14,
        // is above 10.
        Supplier usd = gear.getSuppliers().stream().filter(s -> s.getSupplierId() == 502L && s.getUnitPrice().compareTo(BigDecimal.TEN) > 0)
                .findFirst().orElseThrow(AssertionError::new);
        assertAmount("14", usd.getUnitPrice());
        assertAmount("40", usd.getQuoaratio());
        // The map value must be a Long; an Integer 410 would not equal 410L.
        assertEquals(410L, usd.getExtFieldMap().get("pricetype"));

        PricePluginPojo bolt = res.get(1003L);
        // Bolt has no quota, so its amount is the lowest supplier price, 4, taken at 100%.
        assertAmount("4", bolt.getAmount());
        assertEquals(1, bolt.getSuppliers().size());
        assertEquals(Long.valueOf(502L), bolt.getSuppliers().get(0).getSupplierId());
        assertAmount("100", bolt.getSuppliers().get(0).getQuoaratio());
    }

    /** A sub-element already priced by a standard rate (> 0) on the cost type is not fetched from price lists. */
    @Test
    public void subElementWithStandardRateIsNotFetched() {
        // Standard rate 5 (> 0) on the price lists' sub-element makes the plug-in skip it, so
        // nothing is returned.
        HostRunner.load(JSON.parseObject("{cad_stdratesetting: [{id: 431, costtype: 10, entryentity: [{subelement: 773175233367685120, stdrate: 5}]}]}"));
        assertTrue(new PurchasePriceForPurPrices().pricingPluginCall("cad_purprices", 100L, 10L, 400L, "sca", new HashMap<>()).isEmpty());
    }

    /**
     * Contracts: average contract price per supplier (amount / qty, USD amounts converted at rate 7) weighted by the
     * purchase quota: 10*60% + 14*40%; the self-made material is left out.
     */
    @Test
    public void contractFetchAveragesAndWeighsByQuota() {
        Map<Long, PricePluginPojo> res = byMaterial(new PurchaseContractForPurPrices().pricingPluginCall("cad_purprices", 100L, 10L, 400L, "sca", new HashMap<>()));
        assertEquals("[1001]", res.keySet().toString());
        PricePluginPojo gear = res.get(1001L);
        // 10 × 60% + 14 × 40% = 6 + 5.6 = 11.6. The 14 is an average contract price of 2 USD
        // converted at rate 7.
        assertAmount("11.6", gear.getAmount());
        assertEquals(2, gear.getSuppliers().size());
        assertEquals(Long.valueOf(ELEMENT), gear.getCostInfoDetailList().get(0).getElement());
        assertAmount("11.6", gear.getCostInfoDetailList().get(0).getPrice());
    }

    /** A contract settled in a currency with no exchange rate to the cost type's currency refuses the fetch, naming rule and currencies. */
    @Test
    public void contractWithoutExchangeRateIsRefused() {
        // Contract in settle currency 3, for which no rate to the cost type's CNY exists. The
        // message must name the rule ("Price rule") and the currency ("Euro").
        HostRunner.load(JSON.parseObject("{conm_purcontract: [{id: 473, billno: 'C3', org: 100, supplier: 501, settlecurrency: 3, billstatus: 'C',"
                + " validstatus: 'B', closestatus: 'A', changestatus: 'A', freezestatus: 'A', terminatestatus: 'A',"
                + " biztimebegin: '2020-01-01 00:00:00', biztimeend: '2099-12-31 00:00:00', billentry: [{material: 1001, baseqty: 1, amount: 3}]}]}"));
        try {
            new PurchaseContractForPurPrices().pricingPluginCall("cad_purprices", 100L, 10L, 400L, "sca", new HashMap<>());
            fail("expected a refusal");
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Price rule") && e.getMessage().contains("Euro") && e.getMessage().contains("未维护汇率"));
        }
    }

    /**
     * Inventory balances: opening actual cost / qty per element of the current period of each account of the accounting
     * cost type; a material without a balance then is looked up one period back (retroperiod 1); only the rule's
     * material attributes (10040, 10050) are priced.
     */
    @Test
    public void balanceFetchTakesOpeningAveragePerElementWithRetroPeriod() {
        // Simulated cost type 11 with accounting cost type 20. Its cost-type org ties account 300;
        // the account's current period is 352 (P2), one period after start 351 (P1).
        HostRunner.load(JSON.parseObject("{cad_costtype: [{id: 11, number: 'SIM2', type: '3', currency: 1, costtypeentry: [{costtype: 20, costtypeattr: '0'}]},"
                + " {id: 20, number: 'STD', type: '1', currency: 1}],"
                + " cad_bomrulesetting: [{id: 492, costtype: 11, enable: true}],"
                + " bd_materialmftinfo: [{id: 483, masterid: 1003, materialattr: '10050', status: 'C', enable: true}],"
                + " cad_calcrule: [{id: 401, name: 'Balance rule', matrange: 'A', matcalcprop: '10040,10050', retroperiod: 1}],"
                + " cal_bd_costtypeorg: [{id: 331, calorg: 100, costaccount: 300, storageorgunit: 100, costtype: 20, bizstatus: '1',"
                + "   effectdate: '2020-01-01 00:00:00', invaliddate: '2099-12-31 00:00:00'}],"
                + " bd_periodtype: [{id: 370, number: 'PT'}],"
                + " bd_period: [{id: 351, number: 'P1', periodtype: 370, begindate: '2026-01-01 00:00:00', enddate: '2026-01-31 23:59:59'},"
                + "   {id: 352, number: 'P2', periodtype: 370, begindate: '2026-02-01 00:00:00', enddate: '2026-02-28 23:59:59'}],"
                + " cal_sysctrlentity: [{id: 341, org: 100, entry: [{costaccount: 300, startperiod: 351, currentperiod: 352}]}],"
                + " sca_startstdcost: [{id: 361, org: 100, appnum: 'sca', entryentity: [{costaccount: 300, isenabled: true, isinit: true}]}],"
                + " cal_balance: ["
                + "   {id: 381, costaccount: 300, period: 352, storageorgunit: 100, material: 1001, costelement: 7001, costsubelement: 7101, periodbeginqty: 10, periodbeginactualcost: 120},"
                + "   {id: 382, costaccount: 300, period: 352, storageorgunit: 100, material: 1001, costelement: 7002, costsubelement: 7102, periodbeginqty: 10, periodbeginactualcost: 30},"
                + "   {id: 383, costaccount: 300, period: 351, storageorgunit: 100, material: 1001, costelement: 7001, costsubelement: 7101, periodbeginqty: 1, periodbeginactualcost: 99},"
                + "   {id: 384, costaccount: 300, period: 351, storageorgunit: 100, material: 1003, costelement: 7001, costsubelement: 7101, periodbeginqty: 4, periodbeginactualcost: 20},"
                + "   {id: 385, costaccount: 300, period: 352, storageorgunit: 100, material: 1002, costelement: 7001, costsubelement: 7101, periodbeginqty: 1, periodbeginactualcost: 7}]}"));
        Map<Long, PricePluginPojo> res = byMaterial(new CalBalForPurPrices().pricingPluginCall("cad_purprices", 100L, 11L, 401L, "sca", new HashMap<>()));
        assertEquals("[1001, 1003]", res.keySet().toString());
        PricePluginPojo gear = res.get(1001L);
        // Gear at P2: 120 / 10 = 12 on 7101 plus 30 / 10 = 3 on 7102, 15 in all. P1's 99 / 1 is
        // not used because P2 has a balance.
        assertAmount("15", gear.getAmount());
        Map<Long, BigDecimal> bySub = new TreeMap<>();
        gear.getCostInfoDetailList().forEach(d -> bySub.put(d.getSubElement(), d.getPrice()));
        // The toString shows scale 2 (12.00) as the division returns it; a scale change breaks
        // this string.
        assertEquals("{7101=12.00, 7102=3.00}", bySub.toString());
        // 1003 has no P2 balance; retroperiod 1 takes P1: 20 / 4 = 5. 1002's P2 balance is left
        // out by the material attributes.
        assertAmount("5", res.get(1003L).getAmount());
    }
}
