package kd.macc.cad.business.check;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.orm.impl.Database;
import kd.bos.runner.HostRunner;

/** Cost centres with production orders of the period but no cost-centre/production-org mapping. */
public class CenterManuOrgCheckActionTest {

    @Test
    public void onlyUnmappedCentresWithOrdersStartedInThePeriodFail() throws Exception {
        // This class has no @Before, so the store is cleared and loaded inside the test.
        Database.reset();
        try (InputStream in = getClass().getResourceAsStream("/data/check-centermanuorg.json")) {
            HostRunner.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
        // CC1 is mapped; CC2's only order started in October, so only CC3 is reported
        assertEquals(Arrays.asList("CCMANU:2:503:成本中心（编码：CC3，名称：Current orders）未维护成本中心与生产组织对应表。"),
                BillStateCheckActionTest.run("{org:100,costaccount:200,period:300,appNum:'sca',"
                        + "startDate:'2026-11-01 00:00:00',endDate:'2026-11-30 23:59:59'}", 711L));
    }
}
