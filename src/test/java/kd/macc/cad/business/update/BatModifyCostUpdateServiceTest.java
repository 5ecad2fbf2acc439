/*
 * Drives BatModifyCostUpdateService the way list pages do, from selected material cost info or
 * outsourcing prices into a target cost type. It then reads back the saved request, the new cost
 * versions, the confirmation bill and the update lock. Material-cost updates run on pool threads,
 * so those tests wait for the pool before reading. The quick outsourcing-price copy is read right
 * after the call returns.
 */
package kd.macc.cad.business.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.operate.MutexHelper;
import kd.bos.orm.impl.Database;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.HostRunner;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.macc.cad.algox.calc.helper.CalcMutexHelper;
import kd.macc.cad.common.utils.DateUtils;

/** Update requests made from list pages (data /data/update.json). */
public class BatModifyCostUpdateServiceTest {

    @Before
    public void load() throws Exception {
        // Each test starts from only update.json plus its own inline rows.
        Database.reset();
        try (InputStream in = getClass().getResourceAsStream("/data/update.json")) {
            HostRunner.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    /** A request is saved from the selected material cost info and run in the background (no wizard). */
    @Test
    public void updateFromMatCostInfoSavesRequestAndRunsIt() throws InterruptedException {
        // Source version 410 in cost type 10 for material 1001 under keycol 501.
        HostRunner.load(JSON.parseObject("{cad_matcostinfo: [{id: 410, costtype: 10, currency: 1, material: 1001, keycol: '1001_0_0_0_0_0_0',"
                + " keycolid: 501, status: 'C', enable: true, expdate: '2099-12-31 00:00:00'}]}"));
        // Passes no page, one selected id, target cost type 20, no options and false. The call
        // returns true when the request is accepted.
        assertTrue(new BatModifyCostUpdateService().doUpdateByMatCostInfo(null, Collections.singletonList(410L), 20L, null, false));
        // The update runs on a pool thread, and waiting until the pool is idle makes the stored
        // results final before querying.
        ThreadPools.awaitIdle();

        // Id 900 is the request already in update.json, so excluding it finds the one this call
        // saved.
        DynamicObject request = QueryServiceHelper.queryOne("cad_costupdatenew", "id, srccosttype, targetcosttype, updatestatus,"
                + " entryentity.material as material", new QFilter("id", "!=", 900L).toArray());
        assertEquals(10L, request.getLong("srccosttype"));
        assertEquals(1001L, request.getLong("material"));
        assertEquals("Y", request.getString("updatestatus"));
        // The target's current version is the one whose expdate equals the default expiry.
        // compareTo ignores scale, so 12.00 equals 12.
        DynamicObject cost = QueryServiceHelper.queryOne("cad_matcostinfo", "entryentity.standardcost as cost",
                new QFilter("costtype", "=", 20L).and("expdate", "=", DateUtils.getDeFaultExpDate()).toArray());
        assertEquals(0, new BigDecimal("12").compareTo(cost.getBigDecimal("cost")));
    }

    /**
     * The books of an accounting cost type are its cal_bd_costtypeorg rows (here 30 in book 300, not linked to itself):
     * the stock of book 300 is repriced on the confirmation bill (its warehouse kept), and the book's update lock (the wizard's) is released.
     */
    @Test
    public void booksOfTheAccountingCostTypeCount() throws InterruptedException {
        // Book 300 of org 100 is linked to accounting cost type 30, with current period 331 and 5
        // units of material 1001 in warehouse 1. Version 403 prices that material at 10 in cost
        // type 30.
        HostRunner.load(JSON.parseObject("{cad_costtype: [{id: 30, number: 'ACC', name: 'Accounting', type: '0', currency: 1}],"
                + " bd_warehouse: [{id: 1, number: 'WH1', name: 'Main'}], cal_bd_costaccount: [{id: 300, number: 'CA1', name: 'Book', calorg: 100}],"
                + " cal_bd_costtypeorg: [{id: 311, calorg: 100, costaccount: 300, costtype: 30, bizstatus: '1',"
                + " effectdate: '2020-01-01 00:00:00', invaliddate: '2099-12-31 00:00:00'}],"
                + " cal_sysctrlentity: [{id: 321, org: 100, entry: [{costaccount: 300, currentperiod: 331}]}],"
                + " cal_balance: [{id: 341, costaccount: 300, period: 331, calorg: 100, warehouse: 1, material: 1001, baseqty_bal: 5}],"
                + " cad_matcostinfo: [{id: 410, costtype: 10, currency: 1, material: 1001, keycol: '1001_0_0_0_0_0_0', keycolid: 501,"
                + " status: 'C', enable: true, expdate: '2099-12-31 00:00:00'},"
                + " {id: 403, costtype: 30, currency: 1, material: 1001, keycol: '1001_0_0_0_0_0_0', keycolid: 501, status: 'C',"
                + " enable: true, effectdate: '2026-01-01 00:00:00', expdate: '2099-12-31 00:00:00',"
                + " entryentity: [{element: 7001, subelement: 7101, standardcost: 10}]}]}"));
        // Takes the update lock on book 300 beforehand, as the wizard would, so the run has to
        // release a lock it did not take itself.
        CalcMutexHelper.checkAndRequireXMutexAll("update", Collections.singleton(300L));
        assertTrue(new BatModifyCostUpdateService().doUpdateByMatCostInfo(null, Collections.singletonList(410L), 30L, null, false));
        ThreadPools.awaitIdle();

        // The acct entry holds the book's repricing: 5 units and a difference of 10. That is 5 ×
        // (12 − 10), with 12 the new price seen in the first test and 10 from version 403.
        DynamicObject acct = QueryServiceHelper.queryOne("cad_costupdateestablished", "acctentry.acctcostaccount as book,"
                + " acctentry.acctqty as qty, acctentry.acctdiffcost as diff", new QFilter("targetcosttype", "=", 30L).toArray());
        assertEquals(300L, acct.getLong("book"));
        assertEquals(0, new BigDecimal("5").compareTo(acct.getBigDecimal("qty")));
        assertEquals(0, new BigDecimal("10").compareTo(acct.getBigDecimal("diff")));
        // No holder left for book 300 means the run released the update lock.
        assertNull(MutexHelper.getHolder("cad_calcmutex", "update", "300"));
        // the stock rows keep their warehouse (a base-data reference)
        assertEquals(1L, QueryServiceHelper.queryOne("cad_costupdateestablished", "storagecostentry.warehouse as warehouse",
                new QFilter("targetcosttype", "=", 30L).toArray()).getLong("warehouse"));
    }

    /** The outsourcing price list is copied to the target cost type; the target's current one expires. */
    @Test
    public void quickOutPriceUpdateCopiesThePriceList() {
        // OP01 (id 701) is the source price 3 in cost type 10, and OP02 (id 702) is the target's
        // current price 2 in cost type 20.
        HostRunner.load(JSON.parseObject("{cad_outsourceprice: [{id: 701, billno: 'OP01', billstatus: 'C', costtype: 10,"
                + " material: 1001, keycol: '1001_0_0_0_0_0_0', keycolid: 501, price: 3, expdate: '2099-12-31 00:00:00'},"
                + " {id: 702, billno: 'OP02', billstatus: 'C', costtype: 20, material: 1001, keycol: '1001_0_0_0_0_0_0', keycolid: 501,"
                + " price: 2, effectdate: '2026-01-01 00:00:00', expdate: '2099-12-31 00:00:00'}]}"));
        // No wait follows, so this quick path has to finish its writes before returning true.
        assertTrue(new BatModifyCostUpdateService().doQuicklyUpdateByOutPrice(null, Collections.singletonList(701L), 20L,
                null, null, false));

        DynamicObjectCollection rows = QueryServiceHelper.query("cad_outsourceprice", "id, billno, price, effectdate, expdate",
                new QFilter("costtype", "=", 20L).toArray(), "id");
        // Ordered by id, the first row is OP02 and the second is the copy made by this call.
        assertEquals(2, rows.size());
        DynamicObject old = rows.get(0);
        DynamicObject copy = rows.get(1);
        // The old row expires and the copy starts exactly where it ended, so the two validity
        // ranges meet without a gap. The copy keeps price 3 but gets its own bill number.
        assertTrue(old.getDate("expdate").before(DateUtils.getDeFaultExpDate()));
        assertEquals(DateUtils.getDeFaultExpDate(), copy.getDate("expdate"));
        assertEquals(old.getDate("expdate"), copy.getDate("effectdate"));
        assertEquals(0, new BigDecimal("3").compareTo(copy.getBigDecimal("price")));
        assertFalse("OP01".equals(copy.getString("billno")));
    }
}
