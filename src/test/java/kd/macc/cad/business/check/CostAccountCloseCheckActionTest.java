/*
 * Tests the accounting-close check for two cost accounts over the same period. Each run uses its
 * own result id, so their rows stay apart.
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
 * The cost book's accounting system must be closed in inventory accounting up to the period end.
 */
public class CostAccountCloseCheckActionTest {

    /**
     * This is the period part of the parameters. Only the leading cost account differs between the
     * two runs.
     */
    private static final String PERIOD = "period:300,appNum:'sca',startDate:'2026-11-01 00:00:00',endDate:'2026-11-30 23:59:59'}";

    @Before
    public void load() throws Exception {
        Database.reset();
        try (InputStream in = getClass().getResourceAsStream("/data/check-close.json")) {
            HostRunner.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    @Test
    public void bookClosedOnThePeriodEndPassesAndOneClosedEarlierFails() {
        // Cost account 200, run under result 901, passes.
        assertEquals(Arrays.asList("CLOSE:1:0:null"), BillStateCheckActionTest.run(901L, "{org:100,costaccount:200," + PERIOD, 741L));
        // Cost account 201 fails. It runs under 902 because reusing 901 would bring back the first
        // run's row as well.
        assertEquals(Arrays.asList("CLOSE:2:0:成本账簿当期在存货核算未关账。"),
                BillStateCheckActionTest.run(902L, "{org:100,costaccount:201," + PERIOD, 741L));
    }
}
