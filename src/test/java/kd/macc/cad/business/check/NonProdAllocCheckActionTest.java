/*
 * Runs check item 731 on check-nonprod.json and expects exactly one reported line: the pair of
 * CC3/Office and EXP02/Water.
 */
package kd.macc.cad.business.check;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.orm.impl.Database;
import kd.bos.runner.HostRunner;

/**
 * Non-production allocation bills vs the manufacturing fees collected for allocation type A, summed by
 * cost centre and expense item.
 */
public class NonProdAllocCheckActionTest {

    @Before
    public void load() throws Exception {
        // The reset runs before each load, so rows from other test classes cannot change the sums
        // being compared.
        Database.reset();
        try (InputStream in = getClass().getResourceAsStream("/data/check-nonprod.json")) {
            HostRunner.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    @Test
    public void onlyTheExpenseWhoseAllocationDiffersFromTheSummedFeesIsReported() {
        // Any other centre and expense pair whose sum matched its allocation would add no line, so
        // the list holds just this one entry.
        assertEquals(Arrays.asList("NONPROD:2:503:非生产分配单下，“CC3/Office”下“EXP02/Water”费用导入与源单金额不一致。"),
                BillStateCheckActionTest.run("{org:100,costaccount:200,period:300,appNum:'sca'}", 731L));
    }
}
