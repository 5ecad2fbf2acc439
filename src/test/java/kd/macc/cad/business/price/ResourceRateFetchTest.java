package kd.macc.cad.business.price;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.exception.KDBizException;
import kd.bos.orm.impl.Database;
import kd.bos.runner.HostRunner;
import kd.macc.cad.common.price.AdditionalCost;
import kd.macc.cad.common.price.PricePluginPojo;

/**
 * Resource-rate plug-ins called as the host price service calls a PurEventPlugin: simulated cost type 10 of org 100
 * (accounting cost type 20 in account 300, current period P3), rule 402 taking the previous to the current period;
 * data /data/price-resrate.json.
 */
public class ResourceRateFetchTest {

    @Before
    public void load() throws Exception {
        Database.reset();
        try (InputStream in = getClass().getResourceAsStream("/data/price-resrate.json")) {
            HostRunner.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    /**
     * Compares by value so the result's scale does not matter.
     */
    private static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(expected + " vs " + actual, 0, new BigDecimal(expected).compareTo(actual));
    }

    /**
     * Plan rates of the scheme bound to the rule: the rate of a work centre's resource is the average over the rule's
     * periods (P2 10, P3 20; P1 outside), an overhead sub-element (type 003) becomes its additional cost (2, 4 → 3);
     * a cost centre without a work centre is left out.
     */
    @Test
    public void planRateAveragesPeriodsPerWorkCentreResourceWithOverheadAsAdditionalCost() {
        // Rule 402 spans the previous to the current period, P2..P3.
        List<PricePluginPojo> res = new PlanRateForResourceRate().pricingPluginCall("cad_resourcerate", 100L, 10L, 402L, "sca", new HashMap<>());
        assertEquals(1, res.size());
        PricePluginPojo lathe = res.get(0);
        assertEquals(Long.valueOf(601L), lathe.getWorkCenterId());
        assertEquals(Long.valueOf(1401L), lathe.getResourceId());
        assertEquals(Long.valueOf(7101L), lathe.getSubElementId());
        assertEquals(Long.valueOf(9L), lathe.getResourceUnit());
        // The rate is carried in qty: (10 + 20) / 2 = 15; P1's rate falls outside the rule's
        // periods.
        assertAmount("15", lathe.getQty());
        assertEquals(1, lathe.getAdditionalCosts().size());
        AdditionalCost power = lathe.getAdditionalCosts().get(0);
        assertEquals(Long.valueOf(7103L), power.getSubElement());
        // Overhead sub-element averaged the same way: (2 + 4) / 2 = 3.
        assertAmount("3", power.getAmount());
    }

    /** A rule that no plan scheme of the org and account is bound to refuses the fetch, naming the rule. */
    @Test
    public void planRateWithoutPlanSchemeIsRefused() {
        // Rule 403 is bound to no plan scheme; its name must appear in the refusal.
        HostRunner.load(JSON.parseObject("{cad_calcrule: [{id: 403, number: 'R3', name: 'Unbound rule'}]}"));
        try {
            new PlanRateForResourceRate().pricingPluginCall("cad_resourcerate", 100L, 10L, 403L, "sca", new HashMap<>());
            fail("expected a refusal");
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Unbound rule"));
        }
    }

    /**
     * Actual rates of allocated (status 2) cost-centre allocation bills of resource-linked drivers: averaged over the
     * rule's periods per work centre and driver resource (6, 8 → 7; the unallocated 50 left out), overhead as
     * additional cost.
     */
    @Test
    public void actualRateAveragesAllocatedRatesOfTheDriversResources() {
        List<PricePluginPojo> res = new ActualRateForResourceRate().pricingPluginCall("cad_resourcerate", 100L, 10L, 402L, "sca", new HashMap<>());
        assertEquals(1, res.size());
        PricePluginPojo lathe = res.get(0);
        assertEquals(Long.valueOf(601L), lathe.getWorkCenterId());
        assertEquals(Long.valueOf(1401L), lathe.getResourceId());
        // (6 + 8) / 2 = 7. The rate 50 sits on an unallocated bill and is not counted.
        assertAmount("7", lathe.getQty());
        assertEquals(1, lathe.getAdditionalCosts().size());
        assertEquals(Long.valueOf(7103L), lathe.getAdditionalCosts().get(0).getSubElement());
        assertAmount("1", lathe.getAdditionalCosts().get(0).getAmount());
    }

    /** One expense item of a cost centre allocated to two sub-elements refuses the actual-rate fetch. */
    @Test
    public void actualRateWithOneExpenseItemOnTwoSubElementsIsRefused() {
        // Adds an allocated P3 bill putting expense item 601 on sub-element 7103. Per the test's
        // rule, the same item then maps to two sub-elements, so the fetch must throw.
        HostRunner.load(JSON.parseObject("{cad_mfgfeeallocco: [{id: 905, org: 100, costaccount: 300, appnum: 'sca', allocstatus: '2', period: 353,"
                + " currency: 1, benefcostcenter: 502, element: 7003, subelement: 7103, allocexpenseitem: 601, costdriver: 803, actualrate: 2}]}"));
        try {
            new ActualRateForResourceRate().pricingPluginCall("cad_resourcerate", 100L, 10L, 402L, "sca", new HashMap<>());
            fail("expected a refusal");
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("同一费用项目对应的成本子要素应该相同"));
        }
    }

    /**
     * Actual rates for a simulated cost type of another org whose accounting cost type has no cost-type org: the
     * allocation bills of org 100 are not taken, no rate is fetched.
     */
    @Test
    public void actualRateForCostTypeWithoutCostTypeOrgFetchesNothing() {
        // Org 200's simulated cost type 30 maps to accounting cost type 40, which has no
        // cal_bd_costtypeorg row; the result must be empty, not org 100's rates.
        HostRunner.load(JSON.parseObject("{bos_org: [{id: 200, number: 'ORG2', name: 'Branch'}],"
                + " cad_costtype: [{id: 30, number: 'SIM2', name: 'Branch simulated', type: '3', currency: 1, costtypeentry: [{costtype: 40, costtypeattr: '0'}]},"
                + "   {id: 40, number: 'STD2', name: 'Branch accounting', type: '1', currency: 1}]}"));
        assertTrue(new ActualRateForResourceRate().pricingPluginCall("cad_resourcerate", 200L, 30L, 402L, "sca", new HashMap<>()).isEmpty());
    }

    /**
     * Plan rates fetched for an accounting cost type itself (no accounting cost types under it, so no cost-type org
     * restricts the periods): only the rates of the plan scheme bound to the rule for its org and account are taken,
     * not those of org 100's scheme.
     */
    @Test
    public void planRateForCostTypeWithoutCostTypeOrgTakesOnlyTheBoundScheme() {
        // Org 200 gets its own account 310, cost-type org and scheme 72 bound to rule 402. Its
        // single P3 rate is 30 for cost centre 504, mapped to work centre 602.
        HostRunner.load(JSON.parseObject("{bos_org: [{id: 200, number: 'ORG2', name: 'Branch'}],"
                + " cad_costtype: [{id: 30, number: 'STD2', name: 'Branch accounting', type: '1', currency: 1}],"
                + " cal_bd_costaccount: [{id: 310, number: 'CA2', name: 'Branch book', calorg: 200, enable: true, ismainaccount: true}],"
                + " cal_bd_costtypeorg: [{id: 332, calorg: 200, costaccount: 310, storageorgunit: 200, costtype: 30, bizstatus: '1',"
                + "   effectdate: '2020-01-01 00:00:00', invaliddate: '2099-12-31 00:00:00'}],"
                + " cad_planscheme: [{id: 72, number: 'PS02', name: 'Branch plan', org: 200, costaccount: 310, mulcalcrule: [402]}],"
                + " bos_costcenter: [{id: 504, number: 'CC4', name: 'Branch machining', accountorg: 200}],"
                + " bos_costcentersourcemap: [{id: 512, costcenter: 504, effectdate: '2020-01-01 00:00:00', expdate: '2099-12-31 00:00:00',"
                + "   entryentity: [{sourcetype: 'mpdm_workcentre', sourcedata: 602}]}],"
                + " cad_resourcplanrate: [{id: 811, org: 200, costaccount: 310, planscheme: 72, period: 353, currency: 1, costcenter: 504,"
                + "   element: 7001, subelement: 7101, planrate: 30, mulresource: [1402]}]}"));
        List<PricePluginPojo> res = new PlanRateForResourceRate().pricingPluginCall("cad_resourcerate", 200L, 30L, 402L, "sca", new HashMap<>());
        // Size 1 shows org 100's scheme, which would add work centre 601, was not taken.
        assertEquals(1, res.size());
        assertEquals(Long.valueOf(602L), res.get(0).getWorkCenterId());
        assertEquals(Long.valueOf(1402L), res.get(0).getResourceId());
        // One period only, so the average is the rate itself: 30.
        assertAmount("30", res.get(0).getQty());
    }
}
