/*
 * Runs CostUpdateTask on an update request from update.json and checks what it leaves for cost
 * type 20. That covers the material cost versions, the effective-result link, the request's status
 * and its confirmation bill. Each later test adds one condition: an unaudited BOM setting, a
 * negative simulated cost, or a later-effective target version. The tests then show which writes
 * are refused, undone or limited to the other materials.
 */
package kd.macc.cad.business.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.Database;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.HostRunner;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.dto.UpdateParam;
import kd.macc.cad.common.utils.DateUtils;

/** Cost update: update request -> new material cost info version and confirmation bill (data /data/update.json). */
public class CostUpdateTaskTest {

    @Before
    public void load() throws Exception {
        // Each test starts from only update.json plus its own inline rows, so request 900 and cost
        // type 20 begin the same way every time.
        Database.reset();
        try (InputStream in = getClass().getResourceAsStream("/data/update.json")) {
            HostRunner.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    /**
     * A plain, non-quick update of one request with purchase, tracking and config modes off. It
     * uses the calling thread's request context and a fixed page id.
     */
    private static UpdateParam param(long billId) {
        UpdateParam p = new UpdateParam();
        p.setRc(RequestContext.get());
        p.setPageId("page1");
        p.setQuickUpdateFlag(false);
        p.setIsPurMat(false);
        p.setIsTrackUpdate(false);
        p.setIsConfigUpdate(false);
        p.setUpdatBillIds(Collections.singletonList(billId));
        return p;
    }

    /**
     * Versions of cost type 20 by id with their entries flattened, so an older version comes
     * before a newer one.
     */
    private static DynamicObjectCollection costs() {
        return QueryServiceHelper.query("cad_matcostinfo", "id, expdate, entryentity.standardcost as cost",
                new QFilter("costtype", "=", 20L).toArray(), "id");
    }

    private static DynamicObject bill(long id) {
        return QueryServiceHelper.queryOne("cad_costupdatenew", "updatestatus, updatebillid", new QFilter("id", "=", id).toArray());
    }

    @Test
    public void updateRequestBecomesNewCostVersionAndConfirmationBill() {
        // run() works on the calling thread, so its results can be read right after it.
        new CostUpdateTask(param(900L)).run();

        DynamicObjectCollection costs = costs();
        // The old version is expired rather than overwritten, and the new current version carries
        // cost 12.
        assertEquals(2, costs.size());
        assertTrue("old version expired", costs.get(0).getDate("expdate").before(DateUtils.getDeFaultExpDate()));
        assertEquals(DateUtils.getDeFaultExpDate(), costs.get(1).getDate("expdate"));
        assertEquals(0, new BigDecimal("12").compareTo(costs.get(1).getBigDecimal("cost")));
        // The effective result of keycol 501 in cost type 20 now points at the new version's id.
        DynamicObject effect = QueryServiceHelper.queryOne("cad_calceffectiveresult", "matcostid, entryentity.stdprice as price",
                new QFilter("costtype", "=", 20L).and("keycolid", "=", 501L).toArray());
        assertEquals(costs.get(1).getLong("id"), effect.getLong("matcostid"));
        DynamicObject bill = bill(900L);
        assertEquals("Y", bill.getString("updatestatus"));
        // updatebillid on the request links to the confirmation bill. Its cost entry shows old
        // price 10 and difference 2 (12 − 10) for sub-element SE01, with source type "1".
        DynamicObject established = QueryServiceHelper.queryOne("cad_costupdateestablished",
                "costupdateentry.oldprice as oldprice, costupdateentry.diffprice as diff, costupdateentry.srctype as srctype,"
                        + " costupdateentry.subelement.number as subelement",
                new QFilter("id", "=", bill.getLong("updatebillid")).toArray());
        assertEquals(0, new BigDecimal("10").compareTo(established.getBigDecimal("oldprice")));
        assertEquals(0, new BigDecimal("2").compareTo(established.getBigDecimal("diff")));
        assertEquals("1", established.getString("srctype"));
        assertEquals("SE01", established.getString("subelement"));
    }

    /** A failed validity check (unaudited BOM setting) refuses the whole update: nothing changes, the check result stays. */
    @Test
    public void failedCheckRefusesTheUpdate() {
        // BOM setting BS01 of keycol 501 in cost type 10 is left unaudited (status A).
        HostRunner.load(JSON.parseObject("{cad_bomsetting: [{id: 601, number: 'BS01', costtype: 10, keycol: '1001_0_0_0_0_0_0', keycolid: 501,"
                + " material: 1001, status: 'A', enable: true}]}"));
        new CostUpdateTask(param(900L)).run();

        DynamicObjectCollection costs = costs();
        // Still one version, still current: nothing was written to cost type 20.
        assertEquals(1, costs.size());
        assertEquals(DateUtils.getDeFaultExpDate(), costs.get(0).getDate("expdate"));
        DynamicObject bill = bill(900L);
        assertNotEquals("Y", bill.getString("updatestatus"));
        // No confirmation bill was linked, so updatebillid stays 0.
        assertEquals(0L, bill.getLong("updatebillid"));
        // Check item 702 records result "2", and its error text names BS01.
        DynamicObject check = QueryServiceHelper.queryOne("cad_calccheckresult", "checkresult, entryentity.errordesc as errordesc",
                new QFilter("checkitem", "=", 702L).toArray());
        assertEquals("2", check.getString("checkresult"));
        assertTrue(check.getString("errordesc"), check.getString("errordesc").contains("BS01"));
    }

    /** A negative new standard cost refuses the update: all it wrote in its transaction is undone, each check result kept once. */
    @Test
    public void negativeStandardCostRollsTheUpdateBack() {
        // A simulation row for keycol 501 with standard price -12 drives the new standard cost
        // below zero.
        HostRunner.load(JSON.parseObject("{cad_calcsimulationresult: [{id: 301, costtype: 10, calcrecord: 0, keycol: '1001_0_0_0_0_0_0',"
                + " keycolid: 501, material: 1001, level: 1, ismaindata: 1, isleaf: '0', calcdate: '2026-10-01 00:00:00',"
                + " entryentity: [{datatype: '2', element: 7001, subelement: 7101, qty: 1, price: -12, stdprice: -12}]}]}"));
        new CostUpdateTask(param(900L)).run();

        DynamicObjectCollection costs = costs();
        assertEquals(1, costs.size());
        assertEquals(DateUtils.getDeFaultExpDate(), costs.get(0).getDate("expdate"));
        assertNotEquals("Y", bill(900L).getString("updatestatus"));
        assertEquals(2, QueryServiceHelper.query("cad_calccheckresult", "id", null).size());
    }

    /**
     * Effective-date rule: a material whose target cost already has a version effective after the update time is left
     * out (EffectTimeCheck's item is tolerated for a current-level update); the others are still updated.
     */
    @Test
    public void laterEffectiveCostDropsOnlyThatMaterial() {
        // Keycol 502 (material 1002) gets a simulated price of 5. Cost type 20 already has version
        // 402 for it, effective from 2098-01-01, after the update time. Request 901 covers
        // materials 1001 and 1002.
        HostRunner.load(JSON.parseObject("{cad_calcsimulationresult: [{id: 302, costtype: 10, calcrecord: 0, keycol: '1002_0_0_0_0_0_0',"
                + " keycolid: 502, material: 1002, ismaindata: 1, isleaf: '0', entryentity: [{datatype: '2', element: 7001,"
                + " subelement: 7101, stdprice: 5}]}],"
                + " cad_matcostinfo: [{id: 402, costtype: 20, currency: 1, material: 1002, keycol: '1002_0_0_0_0_0_0', keycolid: 502,"
                + " status: 'C', enable: true, effectdate: '2098-01-01 00:00:00', expdate: '2099-12-31 00:00:00',"
                + " entryentity: [{element: 7001, subelement: 7101, standardcost: 4}]}],"
                + " cad_costupdatenew: [{id: 901, billno: 'UP02', billstatus: 'C', srccosttype: 10, targetcosttype: 20,"
                + " iscalccurlevel: true, entryentity: [{material: 1001}, {material: 1002}]}]}"));
        new CostUpdateTask(param(901L)).run();

        // The request still completes even though one material was dropped.
        assertEquals("Y", bill(901L).getString("updatestatus"));
        // Current versions are ordered by keycol: 501 now has its new version, and the other
        // current row belongs to 502.
        DynamicObjectCollection rows = QueryServiceHelper.query("cad_matcostinfo", "keycolid, expdate",
                new QFilter("costtype", "=", 20L).and("expdate", "=", DateUtils.getDeFaultExpDate()).toArray(), "keycolid, id");
        assertEquals(2, rows.size());
        assertEquals(501L, rows.get(0).getLong("keycolid"));
        // The row found for keycol 502 is still 402, so no new version replaced it.
        DynamicObject kept = QueryServiceHelper.queryOne("cad_matcostinfo", "id", new QFilter("keycolid", "=", 502L).toArray());
        assertEquals(402L, kept.getLong("id"));
        // This item records a failure "2" for the dropped material, with M02 in its text, while
        // the rest of the update goes through.
        DynamicObject check = QueryServiceHelper.queryOne("cad_calccheckresult", "checkresult, entryentity.errordesc as errordesc",
                new QFilter("checkitem", "=", 1513865504593529856L).toArray());
        assertEquals("2", check.getString("checkresult"));
        assertTrue(check.getString("errordesc"), check.getString("errordesc").contains("M02"));
    }
}
