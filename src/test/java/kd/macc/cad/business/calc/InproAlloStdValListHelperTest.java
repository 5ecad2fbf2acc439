/*
 * Tests InproAlloStdValListHelper.inproCal. It rebuilds the WIP allocation standard values of one
 * period from the custom cost driver values, and it refuses while the cost account is locked for
 * calculation. values() lists every cad_inproallocstdval row, sorted by period and cost centre, as
 * period:centre/driver/object=value/calmethod/sourcetype/creator.
 */
package kd.macc.cad.business.calc;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.operate.MutexHelper;
import kd.bos.orm.impl.Database;
import kd.bos.runner.HostRunner;
import kd.bos.servicehelper.QueryServiceHelper;

/** Custom WIP allocation standard values of /data/inpro-stdval.json from the custom cost driver values of the period. */
public class InproAlloStdValListHelperTest {

    @Before
    public void load() throws Exception {
        // The reset comes before the load, so rows from other tests cannot join the values
        // compared.
        Database.reset();
        try (InputStream in = getClass().getResourceAsStream("/data/inpro-stdval.json")) {
            HostRunner.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    private static String values() {
        StringBuilder sb = new StringBuilder();
        QueryServiceHelper.query("cad_inproallocstdval", "period,costcenter,costdriver,costobject,allocvalue,calmethod,sourcetype,creator",
                null, "period,costcenter").forEach(r -> sb.append(r.getLong("period")).append(':').append(r.getLong("costcenter")).append('/')
                .append(r.getLong("costdriver")).append('/').append(r.getLong("costobject")).append('=')
                .append(r.getBigDecimal("allocvalue").stripTrailingZeros().toPlainString()).append('/').append(r.getString("calmethod"))
                .append('/').append(r.getString("sourcetype")).append('/').append(r.getLong("creator")).append(' '));
        return sb.toString();
    }

    @Test
    public void replacesThePeriodsValuesWithTheCustomDriversOfEachCostCenter() {
        // Period 301 and source type B are written into the new rows, and the message reports the
        // 3 rows created.
        assertEquals("引入成功3条数据。", InproAlloStdValListHelper.inproCal(100L, 200L, 301L, "B"));
        // 501: its own driver 701 (5+3); 503: 701 of its product row; 502 has no standard of its own and takes the
        // org-wide row (702); values of other drivers, centres or periods are left out
        assertEquals("301:501/701/901=8/1/B/7 301:502/702/903=7/2/B/7 301:503/701/902=4/3/B/7 302:501/701/901=98///0 ", values());
    }

    @Test
    public void aRunningCalculationOnTheAccountStopsTheJob() {
        // This takes the CALCULATE lock on cost account 200, as a running calculation would.
        MutexHelper.require("cal_bd_costaccount", "200", "CALCULATE", true, new StringBuilder());
        try {
            assertEquals("当前成本账簿正在进行成本计算，请稍后再试。", InproAlloStdValListHelper.inproCal(100L, 200L, 301L, "B"));
            // Nothing is replaced: period 301 keeps its loaded value 99 with empty calmethod and
            // sourcetype.
            assertEquals("301:501/701/901=99///0 302:501/701/901=98///0 ", values());
        } finally {
            // The lock is released in finally, so it does not outlive the test even when an
            // assertion fails.
            MutexHelper.release("cal_bd_costaccount", "CALCULATE", "200");
        }
    }
}
