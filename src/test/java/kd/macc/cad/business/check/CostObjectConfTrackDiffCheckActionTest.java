package kd.macc.cad.business.check;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.orm.impl.Database;
import kd.bos.runner.HostRunner;

/** Configuration / track numbers of this period's planned cost objects vs their production orders. */
public class CostObjectConfTrackDiffCheckActionTest {

    @Test
    public void changedNumbersFailUnlessTheMaterialIsNotTrackedByThem() throws Exception {
        // Reset first so rows loaded by an earlier test do not join this check's data.
        Database.reset();
        try (InputStream in = getClass().getResourceAsStream("/data/check-conftrack.json")) {
            // Only CO1 is reported: a number change counts only where the material keeps that
            // number in inventory, and CO4 lies outside the November date range.
            HostRunner.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
        // CO1's order has another track number; CO2 matches; CO3's material keeps neither number in inventory,
        // so the order's numbers count as empty; CO4 was planned in October
        assertEquals(Arrays.asList("CONFTRACK:2:501:成本核算对象“CO1”下，配置号“5”，跟踪号“7”与生产工单存在差异。"),
                BillStateCheckActionTest.run("{org:100,costaccount:200,period:300,appNum:'sca',"
                        + "startDate:'2026-11-01 00:00:00',endDate:'2026-11-30 23:59:59'}", 741L));
    }
}
