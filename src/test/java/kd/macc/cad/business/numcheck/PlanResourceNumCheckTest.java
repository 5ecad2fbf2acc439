package kd.macc.cad.business.numcheck;

import static org.junit.Assert.assertEquals;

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
 * The number check for the planned-resource family (PLAN_RESOURCE, cad_planresource) as NumCheckFamiliesTest runs the others;
 * data /data/numcheck-planresource.json with the test source bill tst_resourceplan (src/test/resources/entity).
 */
public class PlanResourceNumCheckTest {

    /**
     * Source rows count only in the plan scheme's enabled, unclosed periods (P2; P1 closed, P3 not enabled), cost
     * rows only of the app and the dates; a source audited after its cost row flags a changed source bill.
     */
    @Test
    public void planResourceTotalsTakeSourcesOfOpenSchemePeriodsAndFlagSourcesChangedAfterCollecting() throws Exception {
        // Reset before loading so rows left by an earlier test cannot enter the totals.
        Database.reset();
        try (InputStream in = getClass().getResourceAsStream("/data/numcheck-planresource.json")) {
            HostRunner.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
        LogarithmParam param = new LogarithmParam();
        param.setOrgId(100L);
        param.setAppnum("sca");
        param.setPlanSchemeId(71L);
        // The dates cover P2 only; cost rows outside them are not counted.
        param.setStartDate(DateUtils.parseDate("2026-02-01 00:00:00"));
        param.setEndDate(DateUtils.parseDate("2026-03-01 00:00:00"));
        param.setCostCenterIds(Arrays.asList(502L));
        param.setBizorgIds(new ArrayList<>());
        DataSet ds = CollNumCheckHelper.queryTotalNumDataSet(param, new String[]{"PLAN_RESOURCE"});
        Map<String, String> rows = new TreeMap<>();
        for (Row row : ds) {
            // stripTrailingZeros makes 10 and 10.00 give the same text; the TreeMap keeps failure
            // output sorted by bill type.
            rows.put(row.getString("billtype") + " " + row.getString("billtypename"), row.getBigDecimal("srcqty").stripTrailingZeros().toPlainString()
                    + "/" + row.getBigDecimal("tarqty").stripTrailingZeros().toPlainString() + "/" + row.get("srcsize") + "/" + row.get("tarsize")
                    + "/" + row.getBigDecimal("diffqty").stripTrailingZeros().toPlainString() + "/" + row.getString("bizbillchange")
                    + "/" + row.getString("targetbilltype"));
        }
        Map<String, String> expected = new TreeMap<>();
        // Expected: source qty 10, cost qty 8, one source row and one cost row, diff 10 − 8 = 2,
        // bizbillchange 1 from the source audited after its cost row.
        expected.put("tst_resourceplan Resource plan", "10/8/1/1/2/1/PLAN_RESOURCE");
        assertEquals(expected, rows);
    }
}
