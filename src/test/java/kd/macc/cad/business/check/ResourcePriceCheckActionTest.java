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
 * Resources used in the period need a self-made or outsourced standard rate valid on the price date.
 */
public class ResourcePriceCheckActionTest {

    @Before
    public void load() throws Exception {
        // Reset before each test; the second test reads cost account 201 from the same file.
        Database.reset();
        try (InputStream in = getClass().getResourceAsStream("/data/check-resprice.json")) {
            HostRunner.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    /** R01 has a rate, R03's rate starts on its price date (inclusive), R02's outsourced rate starts later. */
    @Test
    public void onlyTheResourceWithoutARateValidOnItsPriceDateFails() {
        // Only R02 is reported: a rate that starts later than the price date does not count.
        assertEquals(Arrays.asList("RESPRICE:2:503:资源“编码：R02，名称：Oven”在成本类型“编码：CT01，名称：Standard”下，"
                + "未维护自制/外协资源标准费率价目表。"),
                BillStateCheckActionTest.run("{org:100,costaccount:200,period:300,appNum:'sca'}", 751L));
    }

    @Test
    public void aCostAccountWithoutCostTypeFailsWithoutDetails() {
        // Cost account 201 has no cost type, so the item fails under id 0 with no message per
        // resource.
        assertEquals(Arrays.asList("RESPRICE:2:0:未找到成本类型。"),
                BillStateCheckActionTest.run("{org:100,costaccount:201,period:300,appNum:'sca'}", 751L));
    }
}
