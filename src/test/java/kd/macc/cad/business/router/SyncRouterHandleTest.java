/*
 * Resets the in-memory database, loads the routing fixture, then runs the routing sync on five
 * production routing ids and reads back the cost routings it wrote. Each cost routing row is
 * flattened into one string, so a single equality checks source id, number, key column, status,
 * auditor, the three org fields, manufacturing org, sync date, and each activity's work centre,
 * resource and base quantity. A second raw query checks the use-org row written for each synced
 * routing.
 */
package kd.macc.cad.business.router;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.orm.impl.Database;
import kd.bos.runner.HostRunner;
import kd.bos.servicehelper.QueryServiceHelper;

/** Production routings of /data/sync-router.json copied to cost routings under the sync rule of their cost org. */
public class SyncRouterHandleTest {

    @Before
    public void load() throws Exception {
        // The reset keeps rows written by one test from reaching the next before the fixture is
        // reloaded.
        Database.reset();
        try (InputStream in = getClass().getResourceAsStream("/data/sync-router.json")) {
            HostRunner.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    @Test
    public void copiesTheRoutingsWithResourcesToCostRoutings() {
        // Five source ids go in, but the assertion below expects cost routings only for 2001 and
        // 2002.
        SyncRouterHandle.syncRouter("pdm_route", Arrays.asList(2001L, 2002L, 2003L, 2004L, 2005L));
        StringBuilder sb = new StringBuilder();
        // Rows are ordered by sourceid so the joined string is stable, and the quantity is
        // stripped of trailing zeros so it prints as 0.5 or 1.
        QueryServiceHelper.query("cad_router", "sourceid,number,keycol,status,auditor,org,useorg,createorg,manuorg,synctime,"
                + "processentry.workcenter wc,processentry.actentryentity.actresource res,processentry.actentryentity.actbaseqty qty",
                null, "sourceid").forEach(r -> sb.append(r.getLong("sourceid")).append(':').append(r.getString("number")).append('/')
                .append(r.getString("keycol")).append('/').append(r.getString("status")).append('/').append(r.getLong("auditor"))
                .append('/').append(r.getLong("org")).append(r.getLong("useorg")).append(r.getLong("createorg")).append('/')
                .append(r.getLong("manuorg")).append('/').append(String.format("%tF", r.getDate("synctime"))).append('/')
                .append(r.getLong("wc")).append('@').append(r.getLong("res")).append('x').append(r.getBigDecimal("qty").stripTrailingZeros()).append(' '));
        // no resource on RT-P, Kit is a configured material, RT-L's workshop has no cost org; RT-V0 lacks the auxiliary
        // property its material needs, so it waits unaudited
        assertEquals("2001:RT-V1/6_0_31_0_0_0_0/C/7/100100100/110/2026-11-05/701@801x0.5 "
                + "2002:RT-V0/6_0_0_0_0_0_0/A/0/100100100/110/2026-11-05/701@801x1 ", sb.toString());
        // Each synced routing is expected to get exactly one use-org row for org 100, joined back
        // through fdataid to its source id.
        assertEquals("[{fuseorgid=100, fsourceid=2001}, {fuseorgid=100, fsourceid=2002}]", Database.query("select u.fuseorgid,"
                + " r.fsourceid from t_cad_router_U u join t_cad_router r on r.fid = u.fdataid order by r.fsourceid", null).toString());
    }
}
