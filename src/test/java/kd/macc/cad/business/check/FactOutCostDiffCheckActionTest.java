package kd.macc.cad.business.check;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.orm.impl.Database;
import kd.bos.runner.HostRunner;

/** Production inbound bills vs inventory cost records vs completed-output bills. */
public class FactOutCostDiffCheckActionTest {

    /**
     * Reports come in this order: no cost record, no output bill, both missing, then amount
     * differences.
     */
    @Test
    public void inboundBillsMissingOnEitherSideOrWithOtherCostsFail() throws Exception {
        // Reset first; the December IN6 must be left out by the date range, not by a missing row.
        Database.reset();
        try (InputStream in = getClass().getResourceAsStream("/data/check-factoutcost.json")) {
            HostRunner.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
        // IN1 matches; IN2 has no cost record; IN3 no output bill; IN4 neither; IN5's output amount differs (CR5);
        // IN6 is booked in December
        assertEquals(Arrays.asList(
                "FACTCOST:2:0:源单“IN2”未同步到存货核算的核算成本记录。",
                "FACTCOST:2:0:源单“IN3”未导入到完工产量归集单。",
                "FACTCOST:2:0:源单“IN4”未同步到存货核算的核算成本记录和未导入到完工产量归集单。",
                "FACTCOST:2:0:源单“CR5”中物料的成本与存货不一致。"),
                BillStateCheckActionTest.run("{org:100,costaccount:200,period:300,appNum:'sca',"
                        + "startDate:'2026-11-01 00:00:00',endDate:'2026-11-30 23:59:59'}", 761L));
    }
}
