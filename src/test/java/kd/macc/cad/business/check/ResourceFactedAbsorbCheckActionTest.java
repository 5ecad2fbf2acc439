package kd.macc.cad.business.check;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.orm.impl.Database;
import kd.bos.runner.HostRunner;

/** Resource-use bills vs the absorption bills made from them. */
public class ResourceFactedAbsorbCheckActionTest {

    @Test
    public void pricedBillsWithoutAbsorptionAndAbsorptionWithoutSourceFail() throws Exception {
        // Reset first; RU3 must pass because its resource has no price, not because rows are
        // missing.
        Database.reset();
        try (InputStream in = getClass().getResourceAsStream("/data/check-resabsorb.json")) {
            // A price rule reaching past the period still counts, so RU1 needs an absorption bill.
            HostRunner.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
        // RU1 has a price rule valid beyond the period but no absorption bill; RU2 is absorbed (AB1);
        // RU3's resource has no price, so it needs none; AB2 points at no bill of the period
        assertEquals(Arrays.asList("RESABS:2:503:资源耗用量归集单“RU1”未生成费用吸收成本单。",
                "RESABS:2:503:费用吸收成本单“AB2”未匹配到资源耗用量归集单。"),
                BillStateCheckActionTest.run("{org:100,costaccount:200,period:300,appNum:'sca',"
                        + "startDate:'2026-11-01 00:00:00',endDate:'2026-11-30 23:59:59'}", 731L));
    }
}
