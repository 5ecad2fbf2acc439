/*
 * Exercises the number check for three bill families, each against its own fixture: planned output
 * totals, material use detail rows and material allocation detail rows. Every test resets the
 * store, loads a JSON fixture, builds a November parameter for cost centre 502, and calls either
 * the total query or the detail query. It then folds the rows into a sorted map keyed by bill and
 * entry, so the comparison does not depend on row order. The last test adds an extra allocation
 * bill, collection config and config plan over the fixture for each app in turn.
 */
package kd.macc.cad.business.numcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.impl.Database;
import kd.bos.runner.HostRunner;
import kd.macc.cad.common.constants.LogarithmParam;
import kd.macc.cad.common.utils.DateUtils;

/**
 * The number check for the bill families not reached through a check action: B planned output (order change logs included),
 * E material use (row detail), F material allocation (its own row detail, entry-id search).
 */
public class NumCheckFamiliesTest {

    /**
     * Resetting first means each call starts from an empty store; the last test calls this once
     * per app.
     */
    private static void load(String file) throws Exception {
        Database.reset();
        try (InputStream in = NumCheckFamiliesTest.class.getResourceAsStream("/data/" + file)) {
            HostRunner.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    /**
     * Builds a window from Nov 1 to Dec 1 for organisation 100 and cost centre 502, with an empty
     * business org list.
     */
    private static LogarithmParam param(String appnum) {
        LogarithmParam param = new LogarithmParam();
        param.setOrgId(100L);
        param.setAppnum(appnum);
        param.setStartDate(DateUtils.parseDate("2026-11-01 00:00:00"));
        param.setEndDate(DateUtils.parseDate("2026-12-01 00:00:00"));
        param.setCostCenterIds(Arrays.asList(502L));
        param.setBizorgIds(new ArrayList<>());
        return param;
    }

    @Test
    public void plannedOutputTotalsCountOrderChangeLogsAlsoOfOrdersPlannedBeforeThePeriod() throws Exception {
        load("numcheck-plan.json");
        DataSet ds = CollNumCheckHelper.queryTotalNumDataSet(param("sca"), new String[]{"B"});
        Map<String, String> rows = new TreeMap<>();
        for (Row row : ds) {
            // Planned output rows carry no source audit date, and bizbillchange stays "0".
            assertNull(row.get("srcauditdate"));
            assertEquals("0", row.getString("bizbillchange"));
            // Quantities pass through stripTrailingZeros so that 10.000 and 10 give the same text.
            // The value reads srcqty/tarqty/srcsize/tarsize/diffqty.
            rows.put(row.getString("billtype") + " " + row.getString("billtypename"), row.getBigDecimal("srcqty").stripTrailingZeros().toPlainString()
                    + "/" + row.getBigDecimal("tarqty").stripTrailingZeros().toPlainString() + "/" + row.get("srcsize") + "/" + row.get("tarsize")
                    + "/" + row.getBigDecimal("diffqty").stripTrailingZeros().toPlainString());
        }
        Map<String, String> expected = new TreeMap<>();
        expected.put("pom_mftorder Production order", "10/10/1/1/0");
        // The change log line totals 1 over two bills on each side, so the difference is 0.
        expected.put("pom_xmftorderlog 生产工单变更日志", "1/1/2/2/0");
        assertEquals(expected, rows);
    }

    @Test
    public void materialUseDetailNamesMissingCostBillsMissingSourcesAndQuantityDifferences() throws Exception {
        load("numcheck-matuse.json");
        DataSet ds = CollNumCheckHelper.queryDetailConDataSet(param("sca"), new String[]{"E"});
        Map<String, String> rows = new TreeMap<>();
        for (Row row : ds) {
            assertEquals("E", row.getString("targetbilltype"));
            // The key joins source bill, entry sequence and cost bill. Any null part prints as the
            // text null through string concatenation, which shows a row that is missing on one
            // side.
            rows.put(row.getString("srcbillno") + "-" + row.get("entryseq") + "/" + row.getString("tarbillno"),
                    row.getString("diffreason") + "|" + row.getString("suggest"));
        }
        Map<String, String> expected = new TreeMap<>();
        // A matched row has an empty reason and suggestion, giving just "|"; null values would
        // have printed as null|null.
        expected.put("ISS1-1/MU1", "|");
        expected.put("ISS1-2/MU2", "源单与成本归集单数量存在差异。|建议重新归集。");
        expected.put("ISS1-3/null", "成本单据不存在。|建议重新归集。");
        expected.put("null-null/MU3", "源单不存在|建议重新归集。");
        assertEquals(expected, rows);
    }

    @Test
    public void materialAllocationDetailSearchedByEntryIdsFlagsRowsOutsideTheCostCentresAndUncollectedRows() throws Exception {
        load("numcheck-matalloc.json");
        LogarithmParam param = param("aca");
        // Entry ids 711 and 712 are added to the parameter's own list, and search type "1" selects
        // the entry-id search.
        param.getEntryIds().addAll(Arrays.asList(711L, 712L));
        param.setEntryIdSearchType("1");
        DataSet ds = CollNumCheckHelper.queryDetailConDataSet(param, new String[]{"F"});
        Map<String, String> rows = new TreeMap<>();
        for (Row row : ds) {
            rows.put(row.getString("srcbillno") + "-" + row.get("entryseq"), row.getString("diffreason") + "|" + row.getString("suggest"));
        }
        Map<String, String> expected = new TreeMap<>();
        // CR1-1 has not been collected, while CR1-2 is flagged as outside the cost centres and
        // gets the mapping message.
        expected.put("CR1-1", "成本未归集|建议重新执行引入");
        expected.put("CR1-2", "成本中心映射配置错误或者未配置|建议配置对应的成本中心映射");
        assertEquals(expected, rows);
    }

    /** Both apps: aca_matalloc, and for sca the sca_matalloc bills (the source fields of the detail are the same). */
    @Test
    public void materialAllocationDetailMatchesTheAllocationsOfTheCostAccountSet() throws Exception {
        for (String app : new String[]{"aca", "sca"}) {
            // The fixture is reloaded for each app, so the bill and config added in the previous
            // pass are gone.
            load("numcheck-matalloc.json");
            String bill = app + "_matalloc";
            // Adds bill MA1 on cost account 201, tied to source entry 711. It also adds a config
            // that maps cost centre, quantity and date from the cost record entries, and a plan
            // that uses that config.
            HostRunner.load(JSON.parseObject("{" + bill + ":[{id:81,billno:'MA1',org:100,costaccount:201,appnum:'" + app + "',"
                    + "bizdate:'2026-11-05',useqty:10,useamount:100,matusesrcbillentryid:711}],"
                    + "cad_costcollectconfig:[{id:61,number:'CFG1',org:100,appnum:'" + app + "',costbill:'" + bill + "',"
                    + "sourcebill:'cal_costrecord_subentity',fieldmapentity:[{costfield:'costcenter',sourcefield:'entry.costcenter',"
                    + "selectvalue:'0'},{costfield:'useqty',sourcefield:'entry.baseqty',selectvalue:'0'},{costfield:'bizdate',"
                    + "sourcefield:'bizdate',selectvalue:'0'}]}],cad_costconfigplan:[{id:41,number:'P1',org:100,appnum:'" + app + "',"
                    + "costbill:'" + bill + "',calmethod:'PZ',costcalcdimension:31,configinfoentity:[{costconfig:61}]}]}"));
            LogarithmParam param = param(app);
            // This cost account id matches the one on MA1.
            param.setCostaccountId(201L);
            Map<String, String> rows = new TreeMap<>();
            for (Row row : CollNumCheckHelper.queryDetailConDataSet(param, new String[]{"F"})) {
                rows.put(row.getString("srcbillno") + "-" + row.get("entryseq"), row.getString("tarbillno") + "|" + row.getString("diffreason"));
            }
            // app serves as the failure message, naming the pass that failed. CR1-1 should now
            // pair with MA1 and carry an empty reason.
            assertEquals(app, "MA1|", rows.get("CR1-1"));
        }
    }
}
