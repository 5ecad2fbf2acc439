/*
 * Tests the collection number check, which compares source bill quantities with the collected
 * quantities through the collection configs. It uses BillStateCheckActionTest.run for execution
 * and readback. The second test raises one collected quantity with raw SQL after loading, which
 * makes the check pass.
 */
package kd.macc.cad.business.check;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.impl.Database;
import kd.bos.runner.HostRunner;

/**
 * The collection number check (源单 vs 成本归集单 quantities through the collection configs).
 */
public class CollectNumCheckActionTest {

    /**
     * The JSON is closed here, since these tests append no keys.
     */
    private static final String PARAM = "{org:100,costaccount:200,period:300,appNum:'sca',"
            + "startDate:'2026-11-01 00:00:00',endDate:'2026-11-30 23:59:59'}";

    @Before
    public void load() throws Exception {
        Database.reset();
        try (InputStream in = getClass().getResourceAsStream("/data/check-numcheck.json")) {
            HostRunner.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    @Test
    public void collectedQuantityShortOfTheSourceFails() {
        // On failure a single summary text is reported with cost centre 0, not a message per row.
        assertEquals(Arrays.asList("FACTNUM:2:0:查看详情"), BillStateCheckActionTest.run(PARAM, 711L));
    }

    @Test
    public void fullyCollectedSourceOfThePeriodPasses() {
        // fqty is set to 4 directly in the entry table of bill 82 through the cal route, after the
        // fixture is loaded.
        DB.execute(DBRoute.of("cal"), "update t_cad_factnedoutputbill_entryentity set fqty = 4 where fid = 82", null);
        assertEquals(Arrays.asList("FACTNUM:1:0:null"), BillStateCheckActionTest.run(PARAM, 711L));
    }
}
