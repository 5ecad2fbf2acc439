/*
 * Calls CostUpdateEstablishedHelper.initEstablishedBill on a loaded update request and a fresh
 * confirmation bill, then reads the filled cost and stock entries straight from that object. The
 * inline rows give an accounting target cost type with one book whose current period holds stock,
 * so both entries get a row.
 */
package kd.macc.cad.business.update;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.Database;
import kd.bos.runner.HostRunner;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Confirmation-bill preview for the costestablished page (data /data/update.json). */
public class CostUpdateEstablishedHelperTest {

    @Before
    public void load() throws Exception {
        // Each test starts from only update.json plus its own inline rows.
        Database.reset();
        try (InputStream in = getClass().getResourceAsStream("/data/update.json")) {
            HostRunner.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    /** An accounting target cost type (type 0) gets the cost tab and the stock tab (closing stock x old/new price). */
    @Test
    public void previewFillsCostAndStockTabs() {
        // Request 902 updates material 1001 from cost type 10 to accounting type 30 at current
        // level. Version 403 holds the old price 10, and book 801's current period 5001 has 5
        // units in warehouse 9.
        HostRunner.load(JSON.parseObject("{cad_costtype: [{id: 30, number: 'ACC', name: 'Accounting', type: '0', currency: 1}],"
                + " cad_matcostinfo: [{id: 403, costtype: 30, currency: 1, material: 1001, keycol: '1001_0_0_0_0_0_0', keycolid: 501,"
                + " status: 'C', enable: true, expdate: '2099-12-31 00:00:00', entryentity: [{element: 7001, subelement: 7101, standardcost: 10}]}],"
                + " bd_period: [{id: 5001, number: '202611', name: '2026-11'}],"
                + " cal_bd_costaccount: [{id: 801, number: 'CA01', name: 'Book', calorg: 100}],"
                + " cal_bd_costtypeorg: [{id: 831, calorg: 100, costaccount: 801, costtype: 30}],"
                + " cal_sysctrlentity: [{id: 811, org: 100, entry: [{costaccount: 801, currentperiod: 5001}]}],"
                + " cal_balance: [{id: 821, costaccount: 801, period: 5001, calorg: 100, warehouse: 9, material: 1001, baseqty_bal: 5}],"
                + " cad_costupdatenew: [{id: 902, billno: 'UP03', billstatus: 'C', srccosttype: 10, targetcosttype: 30,"
                + " iscalccurlevel: true, entryentity: [{material: 1001}]}]}"));
        DynamicObject updateBill = BusinessDataServiceHelper.loadSingle(902L, "cad_costupdatenew");
        // An empty confirmation bill that the helper fills in place; nothing here saves it.
        DynamicObject established = BusinessDataServiceHelper.newDynamicObject("cad_costupdateestablished");

        // The returned set holds the keycol ids the bill covers, here only 501.
        Set<Long> keyColIds = CostUpdateEstablishedHelper.initEstablishedBill(updateBill, established);

        assertEquals(Collections.singleton(501L), keyColIds);
        DynamicObject cost = established.getDynamicObjectCollection("costupdateentry").get(0);
        // A diffprice of 2 is the new price less the old 10 of version 403.
        assertEquals(0, new BigDecimal("2").compareTo(cost.getBigDecimal("diffprice")));
        DynamicObject stock = established.getDynamicObjectCollection("storagecostentry").get(0);
        assertEquals(0, new BigDecimal("5").compareTo(stock.getBigDecimal("qty")));
        // The old cost of 50 is 5 units × 10, and the difference of 10 is 5 × 2.
        assertEquals(0, new BigDecimal("50").compareTo(stock.getBigDecimal("oldcost")));
        assertEquals(0, new BigDecimal("10").compareTo(stock.getBigDecimal("diffcost")));
    }
}

