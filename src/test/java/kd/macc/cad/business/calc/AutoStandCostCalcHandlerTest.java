/*
 * Tests the automatic standard-cost roll-up. getCostTypeCalcChangeMap groups pending change
 * records by cost type into CalcChangedInfo, doCalc rolls up the materials it names, and
 * updateStatus marks the records. Each test resets the database, loads one fixture, and reads
 * cad_calcsimulationresult through results(). That helper flattens the rows into a sorted map, so
 * a whole result compares as one string. pump() builds a CalcChangedInfo by hand for tests that
 * skip the change-record lookup.
 */
package kd.macc.cad.business.calc;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.Database;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.HostRunner;
import kd.bos.servicehelper.QueryServiceHelper;

/** Automatic roll-up of the change records of /data/stdcost-calc.json, joined as CostUpdateTask.autoStandardCostCalc does. */
public class AutoStandCostCalcHandlerTest {

    @Before
    public void load() throws Exception {
        Database.reset();
        try (InputStream in = getClass().getResourceAsStream("/data/stdcost-calc.json")) {
            HostRunner.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    /** keycol -> level, and datatype@subelement -> summed cost of the current simulation results. */
    private static Map<String, String> results() {
        // A TreeMap sorts its keys, so toString is stable, and a bare keycol sorts before its
        // keycol:... entries.
        Map<String, String> r = new TreeMap<>();
        // The dotted entryentity fields return one row per entry row, so header fields such as
        // level repeat on each row of one result.
        for (DynamicObject row : QueryServiceHelper.query("cad_calcsimulationresult", "keycol,level,calcrecord,"
                + "entryentity.datatype datatype,entryentity.subelement subelement,entryentity.stdprice stdprice", null)) {
            // This is put again on every row, but the level and calcrecord are the same within one
            // result, so the value does not change.
            r.put(row.getString("keycol"), "L" + row.getInt("level") + "/" + row.getLong("calcrecord"));
            // Rows with the same keycol, datatype and subelement are summed as BigDecimal, with
            // trailing zeros stripped. For example, the Pump's two material rows 37.5 (2.5 Shafts
            // x 15) and 2.75 (0.6875 Bolts x 4) merge into 40.25.
            r.merge(row.getString("keycol") + ":" + row.getString("datatype") + "@" + row.getLong("subelement"),
                    row.getBigDecimal("stdprice").stripTrailingZeros().toPlainString(),
                    (a, b) -> new java.math.BigDecimal(a).add(new java.math.BigDecimal(b)).stripTrailingZeros().toPlainString());
        }
        return r;
    }

    @Test
    public void rollsUpTheChangedMaterialsAndMarksTheirRecords() {
        // These are the pending-record conditions: cost type 1001, status A or D, and keycol and
        // keycolid both set. Records without a material fail the last two.
        QFilter filter = new QFilter("costtype", "=", 1001L);
        filter.and("status", "in", new String[] {"A", "D"});
        filter.and("keycol", "!=", " ");
        filter.and("keycolid", ">", 0L);
        // The map is keyed by cost type id, so all matching records of 1001 end up in one info.
        Map<Long, CalcChangedInfo> map = AutoStandCostCalcHandler.getCostTypeCalcChangeMap(filter);
        assertEquals(1, map.size());
        CalcChangedInfo info = map.get(1001L);
        // These are the material ids, keycols, price precision and cost type name collected from
        // the matched records.
        assertEquals("[1]/[1_0_0_0_0_0_0]/4/Standard", info.getMatIds() + "/" + info.getKeyCols() + "/"
                + info.getPricePrecision() + "/" + info.getCostTypeName());
        // The roll-up runs first, and its records are marked C only afterwards.
        AutoStandCostCalcHandler.doCalc(info);
        AutoStandCostCalcHandler.updateStatus(info.getChangeRecordId(), "C");

        // Pump = 2/80% Shafts (3 Steel at 5 each) + 0.5x1.1/80% Bolt at 4 (the expired Steel row left out)
        // + 0.5 h = 30 min at 2 and its attached rate 0.1 (the expired operation 020 left out)
        assertEquals("{1_0_0_0_0_0_0=L2/0, 1_0_0_0_0_0_0:2@8002=60, 1_0_0_0_0_0_0:2@8003=3, 1_0_0_0_0_0_0:3@8001=40.25, "
                + "2_0_0_0_0_0_0=L1/0, 2_0_0_0_0_0_0:3@8001=15}", results().toString());
        // There are two routing cost rows for router 601, both from operation 010, one for each
        // resource subelement 8002 and 8003.
        assertEquals(2, QueryServiceHelper.query("cad_calprocessroutecost", "id", new QFilter("router", "=", 601L).toArray()).size());
        StringBuilder status = new StringBuilder();
        // Rows are sorted by id, so each character is one record's status, and all three read C.
        QueryServiceHelper.query("cad_calchangerecord", "status", null, "id").forEach(r -> status.append(r.getString("status")));
        assertEquals("CCC", status.toString());
    }

    /**
     * This is a minimal info for the Pump (material 1) in cost type 1001 at 4 decimal places. It
     * has no change record ids or keycols.
     */
    private static CalcChangedInfo pump() {
        CalcChangedInfo info = new CalcChangedInfo();
        info.setCostTypeId(1001L);
        info.setPricePrecision(4);
        info.getMatIds().add(1L);
        return info;
    }

    /** Operation 020 of the Pump's routing expired in 2021: only operation 010 is costed. */
    @Test
    public void expiredRoutingOperationIsNotCosted() {
        AutoStandCostCalcHandler.doCalc(pump());
        // Both routing rows carry operation 010, one for each resource.
        assertEquals("[010, 010]", QueryServiceHelper.query("cad_calprocessroutecost", "operationno", null, "operationno").stream()
                .map(r -> r.getString("operationno")).collect(java.util.stream.Collectors.toList()).toString());
        // 60 is 30 minutes at rate 2.
        assertEquals("60", results().get("1_0_0_0_0_0_0:2@8002"));
    }

    /** The resource rows carry what the routing cost was computed with: 30 min at rate 2 (attached 0.1), basis "2". */
    @Test
    public void resourceRowsHoldQuantityPriceAndBasis() {
        AutoStandCostCalcHandler.doCalc(pump());
        StringBuilder sb = new StringBuilder();
        for (DynamicObject row : QueryServiceHelper.query("cad_calcsimulationresult", "entryentity.subelement subelement,"
                + "entryentity.qty qty,entryentity.price price,entryentity.calcbasis calcbasis,entryentity.stdprice stdprice",
                new QFilter("entryentity.datatype", "=", "2").toArray(), "entryentity.subelement")) {
            sb.append(row.getLong("subelement")).append(':').append(row.getBigDecimal("qty").stripTrailingZeros().toPlainString())
                    .append('x').append(row.getBigDecimal("price").stripTrailingZeros().toPlainString()).append('=')
                    .append(row.getBigDecimal("stdprice").stripTrailingZeros().toPlainString()).append('/')
                    .append(row.getString("calcbasis")).append(' ');
        }
        // Each row reads subelement:qty x price = amount/basis. 30 x 2 = 60 and 30 x 0.1 = 3, both
        // with basis 2.
        assertEquals("8002:30x2=60/2 8003:30x0.1=3/2 ", sb.toString());
    }

    @Test
    public void withoutMaterialsAllAreRolledUpAndTheCurrentResultsReplaced() {
        // No price precision is set, unlike pump().
        CalcChangedInfo info = new CalcChangedInfo();
        info.setCostTypeId(1001L);
        info.getMatIds().add(2L);
        AutoStandCostCalcHandler.doCalc(info);
        // Naming only material 2 produces a result for the Shaft alone.
        assertEquals("{2_0_0_0_0_0_0=L1/0, 2_0_0_0_0_0_0:3@8001=15}", results().toString());
        // An empty material list makes the next run cover every material of the cost type.
        info.getMatIds().clear();
        AutoStandCostCalcHandler.doCalc(info);
        // One header per keycol: the Shaft's earlier result is replaced, not duplicated.
        assertEquals("[1_0_0_0_0_0_0, 2_0_0_0_0_0_0]", QueryServiceHelper.query("cad_calcsimulationresult", "keycol", null, "keycol")
                .stream().map(r -> r.getString("keycol")).collect(java.util.stream.Collectors.toList()).toString());
        // The purchase prices used are 5 for Steel (keycol 3) and 4 for Bolt (keycol 4).
        assertEquals("[3_0_0_0_0_0_0=5, 4_0_0_0_0_0_0=4]", QueryServiceHelper.query("cad_calcpurprices", "keycol,entryentity.price price",
                null, "keycol").stream().map(r -> r.getString("keycol") + "=" + r.getBigDecimal("price").stripTrailingZeros())
                .collect(java.util.stream.Collectors.toList()).toString());
    }

    /** A pending resource-rate change without a material, beside one for the Shaft, rolls up the whole cost type: the Pump too. */
    @Test
    public void changeWithoutMaterialRollsUpAllMaterialsOfTheCostType() {
        // Records 91 and 92 are set to C so they no longer match status A or D, which leaves only
        // the two records loaded next pending.
        AutoStandCostCalcHandler.updateStatus(new HashSet<>(Arrays.asList(91L, 92L)), "C");
        // Record 94 names the Shaft. Record 95 has no material or keycol, and that is what widens
        // the roll-up.
        HostRunner.load(JSON.parseObject("{cad_calchangerecord:["
                + "{id:94,costtype:1001,material:2,keycol:'2_0_0_0_0_0_0',keycolid:52,status:'A',billstatus:'C',businessbill:'cad_bomsetting'},"
                + "{id:95,costtype:1001,status:'A',billstatus:'C',businessbill:'cad_resourcerate',srcbillno:'RR1'}]}"));
        // Unlike the first test there are no keycol conditions here, so record 95 joins the group
        // for 1001.
        QFilter filter = new QFilter("costtype", "=", 1001L);
        filter.and("status", "in", new String[] {"A", "D"});
        CalcChangedInfo info = AutoStandCostCalcHandler.getCostTypeCalcChangeMap(filter).get(1001L);
        AutoStandCostCalcHandler.doCalc(info);
        Map<String, String> r = results();
        // The Pump has a full result although no pending record named it.
        assertEquals("L2/0 40.25 60", r.get("1_0_0_0_0_0_0") + " " + r.get("1_0_0_0_0_0_0:3@8001") + " " + r.get("1_0_0_0_0_0_0:2@8002"));
        assertEquals("L1/0 15", r.get("2_0_0_0_0_0_0") + " " + r.get("2_0_0_0_0_0_0:3@8001"));
    }
}
