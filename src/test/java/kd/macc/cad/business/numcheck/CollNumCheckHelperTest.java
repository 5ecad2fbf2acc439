/*
 * Checks that the resource use total for one organisation, cost centre and month comes back as a
 * single row of bill type D in which source and cost quantities agree. The helper takes a date
 * window and the bill types to compare, and returns a data set of total rows.
 */
package kd.macc.cad.business.numcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.impl.Database;
import kd.bos.runner.HostRunner;
import kd.macc.cad.common.constants.LogarithmParam;
import kd.macc.cad.common.utils.DateUtils;

/**
 * The number check for resource use (bill type D): source entries collected through the config vs sca_resourceuse, whose
 * quantity is facthour + factuse + factbatch over its entries; audit dates compared.
 */
public class CollNumCheckHelperTest {

    @Before
    public void load() throws Exception {
        // Resetting clears state left by other tests before the fixture is loaded.
        Database.reset();
        try (InputStream in = getClass().getResourceAsStream("/data/numcheck-resource.json")) {
            HostRunner.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    @Test
    public void resourceUseTotalsAgainstTheSourceOfThePeriod() {
        LogarithmParam param = new LogarithmParam();
        param.setOrgId(100L);
        param.setAppnum("sca");
        param.setStartDate(DateUtils.parseDate("2026-11-01 00:00:00"));
        // The end date is the first day of the next month, so the window covers November.
        param.setEndDate(DateUtils.parseDate("2026-12-01 00:00:00"));
        param.setCostCenterIds(Arrays.asList(502L));
        DataSet result = CollNumCheckHelper.queryTotalNumDataSet(param, new String[]{"D"});
        Iterator<Row> rows = result.iterator();
        Row row = rows.next();
        // Only one row is allowed, so a second row for the bill type would fail the test.
        assertFalse(rows.hasNext());
        assertEquals("D", row.getString("targetbilltype"));
        assertEquals("Production inbound", row.getString("billtypename"));
        assertEquals(14.0, row.getDouble("srcqty"), 1e-9);
        // Source and cost both total 14, so diffqty is 0, and bizbillchange "0" marks no changed
        // source bill.
        assertEquals(14.0, row.getDouble("tarqty"), 1e-9);
        assertEquals(0.0, row.getDouble("diffqty"), 1e-9);
        assertEquals("0", row.getString("bizbillchange"));
    }
}
