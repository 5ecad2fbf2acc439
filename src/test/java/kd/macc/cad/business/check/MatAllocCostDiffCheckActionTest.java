package kd.macc.cad.business.check;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.orm.impl.Database;
import kd.bos.runner.HostRunner;

/** Material-use collection vs inventory cost records vs material allocation bills. */
public class MatAllocCostDiffCheckActionTest {

    @Test
    public void reportsUnimportedUnrecordedOrphanAndDifferingEntries() throws Exception {
        // Reset first, so the December entry MA4 points at is absent because of its date, not
        // because of old data.
        Database.reset();
        try (InputStream in = getClass().getResourceAsStream("/data/check-matalloc.json")) {
            // 9002's difference of 50 against 40 is reported under MU1 last, after the
            // missing-bill messages.
            HostRunner.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
        // 9001 matches; 9002 cost 50 vs allocated 40; 9003 has a cost record but no allocation bill;
        // 9004 is allocated without a cost record; MA4 points at a December collection entry
        assertEquals(Arrays.asList(
                "MATALLOC:2:501:“MU1/生产领料单”未导入到材料耗用分配单。",
                "MATALLOC:2:501:“MU1/生产领料单”未找到核算成本记录。",
                "MATALLOC:2:501:“MA4”未找到归集单，请确认材料归集单的记账日期是否调整。",
                "MATALLOC:2:501:“MU1/生产领料单”物料的标准成本与存货不一致。"),
                BillStateCheckActionTest.run("{org:100,costaccount:200,period:300,appNum:'sca',"
                        + "startDate:'2026-11-01 00:00:00',endDate:'2026-11-30 23:59:59'}", 721L));
    }
}
