/*
 * Tests the cost object content check, which compares the period's cost objects with their source
 * order entries. It also covers how the chosen cost objects and the current user's production orgs
 * narrow the check. Execution and readback go through BillStateCheckActionTest.run.
 */
package kd.macc.cad.business.check;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.orm.impl.Database;
import kd.bos.runner.HostRunner;

/**
 * Cost objects of the period vs their source order entries, within the user's permitted production orgs.
 */
public class CostObjectContentCheckActionTest {

    /**
     * The closing brace is left off so a test can add costobjects before closing it.
     */
    private static final String PARAM = "{org:100,costaccount:200,period:300,appNum:'sca',"
            + "startDate:'2026-11-01 00:00:00',endDate:'2026-11-30 23:59:59'";

    @Before
    public void load() throws Exception {
        Database.reset();
        try (InputStream in = getClass().getResourceAsStream("/data/check-costobject.json")) {
            HostRunner.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    @Test
    public void costObjectWhoseMaterialDiffersFromItsOrderEntryFails() {
        // On failure a single summary text is reported with cost centre 0.
        assertEquals(Arrays.asList("COBJ:2:0:查看详情"), BillStateCheckActionTest.run(PARAM + "}", 721L));
    }

    @Test
    public void onlyTheChosenCostObjectsOfPermittedProductionOrgsAreChecked() {
        // Limited to cost object 51, the check passes.
        assertEquals(Arrays.asList("COBJ:1:0:null"), BillStateCheckActionTest.run(PARAM + ",costobjects:[51]}", 721L));
        // Under user 10 the check passes. It runs under result 902 so it stays apart from the 901
        // run above.
        RequestContext.get().setUserId("10");
        try {
            assertEquals(Arrays.asList("COBJ:1:0:null"), BillStateCheckActionTest.run(902L, PARAM + "}", 721L));
        } finally {
            // User 9 is restored in finally, even if the assertion fails.
            RequestContext.get().setUserId("9");
        }
    }
}
