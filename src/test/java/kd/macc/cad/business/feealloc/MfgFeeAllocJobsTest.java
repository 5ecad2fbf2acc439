/*
 * Drives the manufacturing-fee allocation chain against an in-memory database. Each settle task
 * imports bills from the loaded data, and the allocation services then allocate, confirm and
 * unconfirm them. The stages build on each other: non-production bills are confirmed before the
 * aux import reads them, and aux bills before the basic and inside-centre imports. The static
 * helpers nonProdConfirmed and auxProdConfirmed prepare those earlier stages. Other helpers run a
 * task with a fixed costing context and read rows, ids and per-key sums back, so amounts can be
 * compared as sorted strings.
 */
package kd.macc.cad.business.feealloc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.Database;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.HostRunner;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.macc.cad.business.settle.AbstractSettleTask;
import kd.macc.cad.business.settle.CalcSettleEngine;
import kd.macc.cad.business.settle.model.CalcSettleContext;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.task.MfgAuxProdAllocTask;
import kd.macc.cad.business.settle.task.MfgBasicAllocTask;
import kd.macc.cad.business.settle.task.MfgFeeAllocCostcenterTask;
import kd.macc.cad.business.settle.task.MfgNonProdAllocTask;
import kd.macc.cad.common.output.MfgAllocResult;

/** Fee-allocation jobs on /data/feealloc.json: imports through the settle tasks, then allocate and confirm. */
public class MfgFeeAllocJobsTest {

    @Before
    public void load() throws Exception {
        // Every test starts from the shared fee-allocation data. Tests that need the multi-factory
        // set call load again, which resets first.
        load("/data/feealloc.json");
    }

    private void load(String file) throws Exception {
        // Resetting before loading keeps rows saved by an earlier test out of this one.
        Database.reset();
        try (InputStream in = getClass().getResourceAsStream(file)) {
            HostRunner.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    /** A fee bill of the aux centre Repair (507), expense item 602, allocation type B, in period 301. */
    private static DynamicObject repairFee(String entity, String billno, String amount) {
        // The bill is built but not saved. Callers add fields such as bill status or plan scheme,
        // and it takes part in an import only after they save it.
        DynamicObject fee = BusinessDataServiceHelper.newDynamicObject(entity);
        fee.set("billno", billno);
        fee.set("org", 100L);
        // A production org of 0 leaves the bill without one.
        fee.set("manuorg", 0L);
        fee.set("costaccount", 201L);
        fee.set("period", 301L);
        fee.set("appnum", "sca");
        fee.set("allocmold", "B");
        fee.set("costcenter", 507L);
        fee.set("expenseitem", 602L);
        fee.set("totalamount", new BigDecimal(amount));
        fee.set("currency", 1L);
        return fee;
    }

    /** Values DV7 of driver 806: centres 502, 503, 504 at 20, 50, 30. */
    private static DynamicObject driverValues() {
        DynamicObject values = BusinessDataServiceHelper.newDynamicObject("sca_diycostdriver");
        values.set("billno", "DV7");
        values.set("billstatus", "C");
        values.set("org", 100L);
        values.set("costaccount", 201L);
        values.set("appnum", "sca");
        values.set("bookdate", Date.valueOf("2026-11-20"));
        values.set("costdriver", 806L);
        // Each pair is a centre id and its quantity. 20, 50 and 30 add up to 100, which gives the
        // shares 0.2, 0.5 and 0.3 that appear in the algebra test's equations.
        for (long[] v : new long[][]{{502, 20}, {503, 50}, {504, 30}}) {
            DynamicObject row = values.getDynamicObjectCollection("entryentity").addNew();
            row.set("costcenter", v[0]);
            row.set("qty", new BigDecimal(v[1]));
        }
        return values;
    }

    static CalcSettleResult run(AbstractSettleTask task) {
        // Org 100 is the org of the shared data.
        return run(task, 100L);
    }

    static CalcSettleResult run(AbstractSettleTask task, long org) {
        // The context always carries cost account 201, period 301 and app "sca" from the loaded
        // data; only the org varies. It is set on the task before doExecute runs.
        CalcSettleContext ctx = new CalcSettleContext();
        ctx.setOrgId(org);
        ctx.setCostaccountId(201L);
        ctx.setPeriodId(301L);
        ctx.setAppnum("sca");
        task.setContext(ctx);
        return task.doExecute();
    }

    static DynamicObjectCollection rows(String entity, String fields) {
        return rows(entity, fields, 100L);
    }

    static DynamicObjectCollection rows(String entity, String fields, long org) {
        // Rows come back ordered by id, so tests can take bills and entries by position.
        return QueryServiceHelper.query(entity, fields, new QFilter("org", "=", org).toArray(), "id");
    }

    /** Amounts summed per key column (rows without an amount skipped), sorted by key, 2 decimals. */
    static Map<Long, BigDecimal> sums(Iterable<DynamicObject> rows, String key, String amount) {
        // A TreeMap keeps keys sorted, so toString gives a fixed text such as {503=144.00,
        // 504=96.00}.
        Map<Long, BigDecimal> map = new TreeMap<>();
        for (DynamicObject row : rows) {
            if (row.getBigDecimal(amount) != null) {
                // Each amount is rounded to two places before it is added, so the sum is of
                // rounded values: 33.333 plus 16.004 gives 33.33 plus 16.00, which is 49.33.
                map.merge(row.getLong(key), row.getBigDecimal(amount).setScale(2, RoundingMode.HALF_UP), BigDecimal::add);
            }
        }
        return map;
    }

    static List<Long> ids(String entity) {
        List<Long> ids = new ArrayList<>();
        // Goes through rows, so only org 100's ids are returned, ordered by id.
        for (DynamicObject row : rows(entity, "id")) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    @Test
    public void nonProdImportAllocConfirm() {
        CalcSettleResult result = run(new MfgNonProdAllocTask());
        // The import must end in status "40"; if it does not, the remark and tag are shown as the
        // assertion message.
        assertEquals(result.getRemark() + result.getRemarkTag(), "40", result.getStatus());
        DynamicObjectCollection bills = rows("cad_nonprodalloc", "id,costcenter,expenseitem,costdriver,totalamount,allocstatus,billstatus");
        assertEquals(1, bills.size());
        // One bill of 133.33 is imported with allocation status "0", before any allocation.
        assertEquals(0, new BigDecimal("133.33").compareTo(bills.get(0).getBigDecimal("totalamount")));
        assertEquals("0", bills.get(0).getString("allocstatus"));

        MfgFeeNonProdAllocService service = new MfgFeeNonProdAllocService();
        // Allocating moves the status to "1" and writes one entry per receiving centre.
        assertEquals("1", service.doAlloc(ids("cad_nonprodalloc"), "sca", "p1", false, 0L).getAllocStatus());
        DynamicObjectCollection entries = rows("cad_nonprodalloc", "entryentity.benefcostcenter cc,entryentity.allocamt amt");
        assertEquals(3, entries.size());
        // 40.00, 60.00 and 33.33 add back to the bill's 133.33, so the whole amount is spread.
        assertEquals(0, new BigDecimal("40.00").compareTo(entries.get(0).getBigDecimal("amt")));
        assertEquals(0, new BigDecimal("60.00").compareTo(entries.get(1).getBigDecimal("amt")));
        assertEquals(0, new BigDecimal("33.33").compareTo(entries.get(2).getBigDecimal("amt")));

        // Confirmation is keyed by period: 301 maps to the bills to confirm. Null verify messages
        // mean no bill was refused.
        Map<Long, List<Long>> byPeriod = Collections.singletonMap(301L, ids("cad_nonprodalloc"));
        assertNull(service.doConfirmByPlanPeriod(byPeriod, "sca", "p1", false).getVerifyMsgs());
        DynamicObject bill = rows("cad_nonprodalloc", "allocstatus,billstatus").get(0);
        // Confirming sets allocation status "2" and bill status "C".
        assertEquals("2", bill.getString("allocstatus"));
        assertEquals("C", bill.getString("billstatus"));
    }

    /** Non-production bills imported, allocated and confirmed (the aux and basic imports read them). */
    static void nonProdConfirmed() {
        run(new MfgNonProdAllocTask());
        MfgFeeNonProdAllocService service = new MfgFeeNonProdAllocService();
        // No result is checked here; nonProdImportAllocConfirm asserts each of these steps.
        service.doAlloc(ids("cad_nonprodalloc"), "sca", "p1", false, 0L);
        service.doConfirmByPlanPeriod(Collections.singletonMap(301L, ids("cad_nonprodalloc")), "sca", "p1", false);
    }

    @Test
    public void auxProdImportAllocConfirm() {
        nonProdConfirmed();
        CalcSettleResult result = run(new MfgAuxProdAllocTask());
        assertEquals(result.getRemark(), "40", result.getStatus());
        DynamicObjectCollection coms = rows("cad_auxprodalloc", "costcenter,publicaux,allocstatus,comentity.comexpenseitem item,comentity.comamount amt");
        // Two common-expense rows on aux centre 502 hold 40 for item 601 and 200 for item 602, 240
        // in all.
        assertEquals(2, coms.size());
        assertEquals(502L, coms.get(0).getLong("costcenter"));
        assertEquals("{601=40.00, 602=200.00}", sums(coms, "item", "amt").toString());

        MfgFeeAuxProdAllocService service = new MfgFeeAuxProdAllocService();
        List<Long> ids = ids("cad_auxprodalloc");
        assertEquals("1", service.doSelectAlloc(ids, "sca", "p1", false).getAllocStatus());
        DynamicObjectCollection subs = rows("cad_auxprodalloc", "comentity.comsubentity.subcostcenter cc,comentity.comsubentity.subamt amt");
        assertEquals(4, subs.size());
        // The 240 splits 144 to 503 and 96 to 504, which is 60% and 40%. There are four sub rows,
        // one for each item and receiving centre.
        assertEquals("{503=144.00, 504=96.00}", sums(subs, "cc", "amt").toString());

        // An empty message list means every bill was confirmed, leaving status "2".
        assertTrue(service.doSelectConfirm(ids, "sca", "cad_auxprodalloc").isEmpty());
        assertEquals("2", rows("cad_auxprodalloc", "allocstatus").get(0).getString("allocstatus"));
    }

    /** Aux bills imported, allocated and confirmed on top of nonProdConfirmed(). */
    static void auxProdConfirmed() {
        nonProdConfirmed();
        run(new MfgAuxProdAllocTask());
        MfgFeeAuxProdAllocService service = new MfgFeeAuxProdAllocService();
        service.doSelectAlloc(ids("cad_auxprodalloc"), "sca", "p1", false);
        service.doSelectConfirm(ids("cad_auxprodalloc"), "sca", "cad_auxprodalloc");
    }

    @Test
    public void basicImportAllocConfirm() {
        auxProdConfirmed();
        CalcSettleResult result = run(new MfgBasicAllocTask());
        assertEquals(result.getRemark(), "40", result.getStatus());
        // line 1 (503, no resource use: NO_WORK standard applies) passes on what it received: 60 from non-production, 144 from aux
        assertEquals("{503=60.00}", sums(rows("cad_basicalloc", "costcenter,amount,srcbilltype").stream().filter(r -> "A".equals(r.getString("srcbilltype"))).collect(Collectors.toList()), "costcenter", "amount").toString());
        assertEquals("{601=24.00, 602=120.00}", sums(rows("cad_basicalloc", "comentity.comexpenseitem item,comentity.allocamount amt"), "item", "amt").toString());

        MfgFeeBasicAllocService service = new MfgFeeBasicAllocService();
        List<Long> ids = ids("cad_basicalloc");
        assertEquals("1", service.doAlloc(ids, "sca", "p1", false, 0L).getAllocStatus());
        // driver 803: 504 = 3, 505 = 1 (the sender 503 itself excluded)
        assertEquals("{504=45.00, 505=15.00}", sums(rows("cad_basicalloc", "entryentity.entrycostcenter cc,entryentity.entryamount amt"), "cc", "amt").toString());
        // The 144 from aux goes out by the same 3 to 1 split of driver 803, as 108 and 36.
        assertEquals("{504=108.00, 505=36.00}", sums(rows("cad_basicalloc", "comentity.comsubentity.subcostcenter cc,comentity.comsubentity.subamt amt"), "cc", "amt").toString());

        assertNull(service.doConfirmByPlanPeriod(Collections.singletonMap(301L, ids), "sca", "p1", false).getVerifyMsgs());
        // Every basic bill must end up confirmed, with status "2".
        for (DynamicObject bill : rows("cad_basicalloc", "allocstatus")) {
            assertEquals("2", bill.getString("allocstatus"));
        }
    }

    @Test
    public void innerCostcenterImportAlloc() {
        auxProdConfirmed();
        // The inside-centre import reads the basic bills, so they are imported, allocated and
        // confirmed first.
        run(new MfgBasicAllocTask());
        MfgFeeBasicAllocService basic = new MfgFeeBasicAllocService();
        basic.doAlloc(ids("cad_basicalloc"), "sca", "p1", false, 0L);
        basic.doConfirmByPlanPeriod(Collections.singletonMap(301L, ids("cad_basicalloc")), "sca", "p1", false);

        CalcSettleResult result = run(new MfgFeeAllocCostcenterTask());
        assertEquals(result.getRemark(), "40", result.getStatus());
        // 504: 601 = 33.33 non-prod + 16 aux + 45 + 18 basic, 602 = 80 aux + 50 fee bill + 90 basic; 505: 21 and 30; one direct bill
        DynamicObjectCollection bills = rows("cad_mfgfeeallocco", "id,benefcostcenter,subelement,directalloc,allocstatus,totalamount");
        // The import yields five bills. The direct ones arrive already allocated, so only the
        // others are collected for doAlloc.
        assertEquals(5, bills.size());
        List<Long> ids = new ArrayList<>();
        Map<Long, BigDecimal> direct = new TreeMap<>();
        for (DynamicObject bill : bills) {
            if (bill.getBoolean("directalloc")) {
                direct.put(bill.getLong("benefcostcenter"), bill.getBigDecimal("totalamount").setScale(2, RoundingMode.HALF_UP));
                assertEquals("1", bill.getString("allocstatus"));
            } else {
                ids.add(bill.getLong("id"));
            }
        }
        assertEquals("{504=10.00}", direct.toString());
        // Sub-element 72 is 504's 112.33 plus 505's 21, which makes 133.33. Sub-element 73 is
        // 504's 220 plus 505's 30, which makes 250.
        assertEquals("{72=133.33, 73=250.00}", sums(bills.stream().filter(b -> !b.getBoolean("directalloc")).collect(Collectors.toList()), "subelement", "totalamount").toString());

        MfgFeeInnerCostcenterAllocService service = new MfgFeeInnerCostcenterAllocService();
        // On driver 804, centre 504's 332.33 splits 2 to 3 as 132.93 and 199.40, and the direct 10
        // raises 1101 to 142.93. Centre 505's 51 goes whole to 1103.
        assertEquals("1", service.doAlloc(ids, "sca", "p1").getAllocStatus());
        // driver 804 on cost objects: 1101 = 2, 1102 = 3 (centre 504), 1103 = 1 (centre 505); 1101 also gets the direct 10
        assertEquals("{1101=142.93, 1102=199.40, 1103=51.00}", sums(rows("cad_mfgfeeallocco", "entryentity.costobject co,entryentity.amount amt"), "co", "amt").toString());

        // a second import with unchanged sources adds nothing
        assertEquals("40", run(new MfgFeeAllocCostcenterTask()).getStatus());
        // Still five bills after the second run, so unchanged sources are not imported again.
        assertEquals(5, rows("cad_mfgfeeallocco", "id").size());
    }

    /** Confirmed bills block a new import and a new allocation; after unconfirm the import replaces them. */
    @Test
    public void confirmedBillsRules() {
        nonProdConfirmed();
        // With confirmed bills present, the import is refused with status "70" and a remark asking
        // to unconfirm first.
        CalcSettleResult again = run(new MfgNonProdAllocTask());
        assertEquals("70", again.getStatus());
        assertEquals("存在已确认的分配单，请反确认后再引入。", again.getRemark());
        MfgFeeNonProdAllocService service = new MfgFeeNonProdAllocService();
        List<Long> ids = ids("cad_nonprodalloc");
        // Allocating an already confirmed bill is refused as well; the reason ends the first
        // verify message.
        assertTrue(service.doAlloc(ids, "sca", "p1", false, 0L).getVerifyMsgs().get(0).endsWith("单据已分配，不能再分配。"));

        // Unconfirming succeeds with no messages and sets the status back to "1", allocated but
        // not confirmed.
        assertNull(service.doUnConfirmByPlanPeriod(Collections.singletonMap(301L, ids), "sca", "p1", false).getVerifyMsgs());
        assertEquals("1", rows("cad_nonprodalloc", "allocstatus").get(0).getString("allocstatus"));
        // After unconfirming, the re-import replaces the bill: still one bill, but with a new id
        // and status "0".
        assertEquals("40", run(new MfgNonProdAllocTask()).getStatus());
        DynamicObjectCollection bills = rows("cad_nonprodalloc", "id,allocstatus");
        assertEquals(1, bills.size());
        assertTrue(bills.get(0).getLong("id") != ids.get(0));
        assertEquals("0", bills.get(0).getString("allocstatus"));
    }

    /** Aux bills: confirm needs "allocated"; unconfirm removes the basic bills imported from them. */
    @Test
    public void auxConfirmRules() {
        nonProdConfirmed();
        run(new MfgAuxProdAllocTask());
        MfgFeeAuxProdAllocService service = new MfgFeeAuxProdAllocService();
        List<Long> ids = ids("cad_auxprodalloc");
        // Confirming straight after import is refused because the bills are not allocated yet.
        assertTrue(service.doSelectConfirm(ids, "sca", "cad_auxprodalloc").get(0).endsWith("分配状态不是“已分配”，不能操作确认。"));

        service.doSelectAlloc(ids, "sca", "p1", false);
        service.doSelectConfirm(ids, "sca", "cad_auxprodalloc");
        // A basic import after the aux confirm creates two basic bills from them.
        run(new MfgBasicAllocTask());
        assertEquals(2, rows("cad_basicalloc", "id").size());
        // Unconfirming the aux bills returns them to "1" and removes both basic bills imported
        // from them.
        assertTrue(service.doSelectUnConfirm(ids, "sca", "cad_auxprodalloc").isEmpty());
        assertEquals("1", rows("cad_auxprodalloc", "allocstatus").get(0).getString("allocstatus"));
        assertEquals(0, rows("cad_basicalloc", "id").size());
    }

    /** Standards missing: an aux centre without a standard, a basic standard that does not cover an expense item. */
    @Test
    public void standardMissing() {
        nonProdConfirmed();
        // Deleting standard 902 leaves aux centre Boiler without an inter-centre standard. The aux
        // import is then refused with "70" and names that centre.
        DeleteServiceHelper.delete("sca_mfgfeeallocstdnew", new QFilter("id", "=", 902L).toArray());
        CalcSettleResult aux = run(new MfgAuxProdAllocTask());
        assertEquals("70", aux.getStatus());
        assertEquals("存在【Boiler】未设置成本中心间分配标准，不能进行引入操作。", aux.getRemark());
    }

    @Test
    public void basicStandardMissingExpenseItem() {
        auxProdConfirmed();
        // line 1's standard by cost sub-element: 72 stands for Power (601) only, so Rent (602) received from aux has no standard
        DynamicObject std = BusinessDataServiceHelper.loadSingle(903L, "sca_mfgfeeallocstdnew");
        // With the flag off, the standard is read by sub-element, and its entries are replaced by
        // a single row for sub-element 72 on driver 803.
        std.set("isexpense", false);
        DynamicObjectCollection entries = std.getDynamicObjectCollection("entryentity");
        entries.clear();
        DynamicObject entry = entries.addNew();
        entry.set("subelement", 72L);
        entry.set("costdriver", 803L);
        SaveServiceHelper.save(new DynamicObject[]{std});
        CalcSettleResult basic = run(new MfgBasicAllocTask());
        assertEquals(basic.getRemarkTag(), "70", basic.getStatus());
        assertEquals("“Line 1”下EXP02/Rent未维护分配标准，请检查成本中心间分配标准。", basic.getRemark());
        assertEquals(0, rows("cad_basicalloc", "id").size());
    }

    /** The same by expense item: such standards carry no flag, and a null flag counts as "not 1" (the algo's null != 1). */
    @Test
    public void basicExpenseStandardMissingItem() {
        auxProdConfirmed();
        DynamicObject std = BusinessDataServiceHelper.loadSingle(903L, "sca_mfgfeeallocstdnew");
        // Dropping entry 1 of standard 903 leaves EXP02/Rent without a row, and the same message
        // as in the sub-element case follows.
        std.getDynamicObjectCollection("entryentity").remove(1);
        SaveServiceHelper.save(new DynamicObject[]{std});
        CalcSettleResult basic = run(new MfgBasicAllocTask());
        assertEquals(basic.getRemarkTag(), "70", basic.getStatus());
        assertEquals("“Line 1”下EXP02/Rent未维护分配标准，请检查成本中心间分配标准。", basic.getRemark());
    }

    /** Plan data: import per plan period through MfgAllocService, allocate and confirm by plan period; a closed plan period blocks. */
    @Test
    public void planNonProdByPeriod() {
        // Scheme 71 selects the plan, and calcPeriodMap ties period 301 to the label that prefixes
        // each message of the import.
        String json = "{\"org\":100,\"costaccount\":201,\"appnum\":\"sca\",\"manuorg\":[],\"planscheme\":71,"
                + "\"calcPeriodMap\":{\"301\":\"2026-11\"}}";
        @SuppressWarnings("unchecked")
        Map<String, String> result = (Map<String, String>) DispatchServiceHelper.invokeBizService("macc", "cad", "MfgAllocService",
                "doImportMfgAlloc", json, "cad_plannonprodalloc");
        assertEquals("success", result.get("type"));
        assertEquals("2026-11:引入成功，生成1张分配单。", result.get("msg"));
        List<Long> ids = ids("cad_plannonprodalloc");
        MfgFeeNonProdAllocService service = new MfgFeeNonProdAllocService();
        assertEquals("1", service.doAllocByPlanPeriod(ids, "sca", "p1", true, 71L).getAllocStatus());
        // The plan bill spreads 80 in all: 24 to 502, 36 to 503 and 20 to 504.
        assertEquals("{502=24.00, 503=36.00, 504=20.00}", sums(rows("cad_plannonprodalloc", "entryentity.benefcostcenter cc,entryentity.allocamt amt"), "cc", "amt").toString());
        assertNull(service.doConfirmByPlanPeriod(Collections.singletonMap(301L, ids), "sca", "p1", true).getVerifyMsgs());
        assertEquals("2", rows("cad_plannonprodalloc", "allocstatus").get(0).getString("allocstatus"));

        // The bills are unconfirmed, then the first period entry of scheme 71 is closed. After
        // that, allocating that period is refused with the closed-period message.
        service.doUnConfirmByPlanPeriod(Collections.singletonMap(301L, ids), "sca", "p1", true);
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(71L, "cad_planscheme");
        scheme.getDynamicObjectCollection("periodentry").get(0).set("isclose", true);
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        assertTrue(service.doAllocByPlanPeriod(ids, "sca", "p1", true, 71L).getVerifyMsgs().get(0).endsWith(":计划方案的该期间已关账，不允许操作。"));
    }

    /** Reciprocal aux allocation (algebra): two aux centres serve each other; what leaves them equals what they had. */
    @Test
    public void auxAlgebraAllocation() {
        nonProdConfirmed();
        DynamicObject param = BusinessDataServiceHelper.loadSingle(861L, "cad_sysparam");
        // "algebra" makes the aux centres allocate to each other through simultaneous equations,
        // instead of one way.
        param.set("assistant", "algebra");
        DynamicObject fee = repairFee("cad_mfgfeebill", "MF7", "100");
        DynamicObject values = driverValues();
        // Driver values 952 gain Repair at 10, so 502's base becomes 110 and 507 receives 10 out
        // of 110 of 502. All four objects are saved together before the import reads them.
        DynamicObject more = BusinessDataServiceHelper.loadSingle(952L, "sca_diycostdriver");
        DynamicObject repair = more.getDynamicObjectCollection("entryentity").addNew();
        repair.set("costcenter", 507L);
        repair.set("qty", new BigDecimal("10"));
        SaveServiceHelper.save(new DynamicObject[]{param, fee, values, more});

        assertEquals("40", run(new MfgAuxProdAllocTask()).getStatus());
        MfgFeeAuxProdAllocService service = new MfgFeeAuxProdAllocService();
        List<Long> ids = ids("cad_auxprodalloc");
        // Two aux bills, one for each of the two aux centres.
        assertEquals(2, ids.size());
        assertEquals("1", service.doSelectAlloc(ids, "sca", "p1", false).getAllocStatus());
        // x502 = 240 + 0.2 x507, x507 = 100 + x502 / 11: x502 = 264.81, x507 = 124.07; sent out by the basic centres' shares
        Map<Long, BigDecimal> out = sums(rows("cad_auxprodalloc", "comentity.comsubentity.subcostcenter cc,comentity.comsubentity.suboutamt amt"), "cc", "amt");
        // 502's 264.81 less the 24.07 sent to 507 leaves 240.74, split 60 to 40 as 144.44 and
        // 96.30. 507's 124.07 gives 0.5 and 0.3 of itself, 62.04 and 37.22. So 503 gets 206.48 and
        // 504 gets 133.52, 340 in all, which is the 240 plus the 100 fee. Both aux centres show 0.
        assertEquals("{502=0.00, 503=206.48, 504=133.52, 507=0.00}", out.toString());
    }

    /** Plan data: a public aux bill whose downstream aux bill is confirmed cannot be unconfirmed. */
    @Test
    public void planPublicAuxUnconfirmBlockedByConfirmedDownstream() {
        DynamicObject std = BusinessDataServiceHelper.loadSingle(907L, "sca_mfgfeeallocstdnew");
        // Standard 907's first entry moves to driver 801, and a confirmed plan fee bill for Repair
        // is added. The plan import then yields a single aux bill.
        std.getDynamicObjectCollection("entryentity").get(0).set("costdriver", 801L);
        DynamicObject fee = repairFee("cad_planfeebill", "PF3", "100");
        fee.set("billstatus", "C");
        fee.set("planscheme", 71L);
        SaveServiceHelper.save(new DynamicObject[]{std, fee});
        String json = "{\"org\":100,\"costaccount\":201,\"appnum\":\"sca\",\"manuorg\":[],\"planscheme\":71,"
                + "\"calcPeriodMap\":{\"301\":\"2026-11\"}}";
        DispatchServiceHelper.invokeBizService("macc", "cad", "MfgAllocService", "doImportMfgAlloc", json, "cad_planauxprodalloc");
        List<Long> pub = ids("cad_planauxprodalloc");
        assertEquals(1, pub.size());
        MfgFeeAuxProdAllocService service = new MfgFeeAuxProdAllocService();
        service.doSelectAlloc(pub, "sca", "p1", true);
        assertTrue(service.doSelectConfirm(pub, "sca", "cad_planauxprodalloc").isEmpty());
        // Confirming that bill creates one more aux bill, found by taking the first ids away from
        // a fresh list.
        List<Long> down = ids("cad_planauxprodalloc");
        down.removeAll(pub);
        assertEquals(1, down.size());
        service.doSelectAlloc(down, "sca", "p1", true);
        assertTrue(service.doSelectConfirm(down, "sca", "cad_planauxprodalloc").isEmpty());

        // Unconfirming the public bill now returns one message, and both bills stay confirmed with
        // status "2".
        List<String> msgs = service.doSelectUnConfirm(pub, "sca", "cad_planauxprodalloc");
        assertEquals(1, msgs.size());
        assertTrue(msgs.get(0), msgs.get(0).endsWith(":反确认失败，下游辅助分配单已经确认，不允许反确认。"));
        for (DynamicObject bill : rows("cad_planauxprodalloc", "allocstatus")) {
            assertEquals("2", bill.getString("allocstatus"));
        }
    }

    /** Algebra: an aux centre whose fee lines cancel out sends nothing outside, and the other aux bill is still allocated. */
    @Test
    public void auxAlgebraZeroOwnAmount() {
        nonProdConfirmed();
        DynamicObject param = BusinessDataServiceHelper.loadSingle(861L, "cad_sysparam");
        param.set("assistant", "algebra");
        List<DynamicObject> saves = new ArrayList<>();
        saves.add(param);
        // Bills "MF100" and "MF-100" net Repair's own amount to zero.
        for (String amount : new String[]{"100", "-100"}) {
            saves.add(repairFee("cad_mfgfeebill", "MF" + amount, amount));
        }
        saves.add(driverValues());
        SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));

        assertEquals("40", run(new MfgAuxProdAllocTask()).getStatus());
        MfgFeeAuxProdAllocService service = new MfgFeeAuxProdAllocService();
        List<Long> ids = ids("cad_auxprodalloc");
        assertEquals(2, ids.size());
        MfgAllocResult result = service.doSelectAlloc(ids, "sca", "p1", false);
        // Allocating still succeeds; if it fails, the verify messages are printed.
        assertEquals(String.valueOf(result.getVerifyMsgs()), "1", result.getAllocStatus());
        for (DynamicObject bill : rows("cad_auxprodalloc", "allocstatus")) {
            assertEquals("1", bill.getString("allocstatus"));
        }
        Map<Long, BigDecimal> out = sums(rows("cad_auxprodalloc", "comentity.comsubentity.subcostcenter cc,comentity.comsubentity.suboutamt amt"), "cc", "amt");
        // With Repair at zero, 503 and 504 get the same 144 and 96 as in the plain aux case.
        assertEquals("{502=0.00, 503=144.00, 504=96.00}", out.toString());
    }

    /** Multi-factory org 700: the production org's centres of every duty are imported from, the old bill replaced. */
    @Test
    public void multiFactoryNonProdImport() throws Exception {
        load("/data/feealloc-factory.json");
        // Runs the non-production import for org 700 of the multi-factory data.
        CalcSettleResult result = run(new MfgNonProdAllocTask(), 700L);
        assertEquals("引入成功，生成1张分配单。", result.getRemark());
        DynamicObjectCollection bills = rows("cad_nonprodalloc", "id,costcenter,totalamount", 700L);
        assertEquals(1, bills.size());
        // The bill's id differs from 2001, so the old bill was replaced. The single bill is on
        // centre 701 with a total of 100.
        assertTrue(bills.get(0).getLong("id") != 2001L);
        assertEquals(701L, bills.get(0).getLong("costcenter"));
        assertEquals(0, new BigDecimal("100").compareTo(bills.get(0).getBigDecimal("totalamount")));
    }

    /** Plan data: a confirmed bill of a plan period blocks a new import of that period and stays. */
    @Test
    public void planConfirmedBillBlocksReimport() {
        String json = "{\"org\":100,\"costaccount\":201,\"appnum\":\"sca\",\"manuorg\":[],\"planscheme\":71,"
                + "\"calcPeriodMap\":{\"301\":\"2026-11\"}}";
        DispatchServiceHelper.invokeBizService("macc", "cad", "MfgAllocService", "doImportMfgAlloc", json, "cad_plannonprodalloc");
        List<Long> ids = ids("cad_plannonprodalloc");
        MfgFeeNonProdAllocService service = new MfgFeeNonProdAllocService();
        service.doAllocByPlanPeriod(ids, "sca", "p1", true, 71L);
        service.doConfirmByPlanPeriod(Collections.singletonMap(301L, ids), "sca", "p1", true);
        @SuppressWarnings("unchecked")
        Map<String, String> again = (Map<String, String>) DispatchServiceHelper.invokeBizService("macc", "cad", "MfgAllocService",
                "doImportMfgAlloc", json, "cad_plannonprodalloc");
        // The second import returns type "error", with the period label in front of the message.
        // The bill ids and the confirmed status "2" stay as they were.
        assertEquals("error", again.get("type"));
        assertEquals("2026-11:存在已确认的分配单，请反确认后再引入。", again.get("msg"));
        assertEquals(ids, ids("cad_plannonprodalloc"));
        assertEquals("2", rows("cad_plannonprodalloc", "allocstatus").get(0).getString("allocstatus"));
    }

    /** Merged inside-centre bills: a second import replaces the period's bills instead of adding to them. */
    @Test
    public void innerCostcenterReimportMerged() {
        DynamicObject param = BusinessDataServiceHelper.loadSingle(861L, "cad_sysparam");
        param.set("ismergebill", true);
        SaveServiceHelper.save(new DynamicObject[]{param});
        // With ismergebill on, each import yields two bills. The second run leaves only two, none
        // sharing an id with the first, so the earlier bills were replaced. Centre 504 still
        // totals 60.
        assertEquals("引入成功，生成2张分配单。", run(new MfgFeeAllocCostcenterTask()).getRemark());
        List<Long> first = ids("cad_mfgfeeallocco");
        assertEquals("引入成功，生成2张分配单。", run(new MfgFeeAllocCostcenterTask()).getRemark());
        assertEquals(2, ids("cad_mfgfeeallocco").size());
        assertTrue(Collections.disjoint(first, ids("cad_mfgfeeallocco")));
        assertEquals("{504=60.00}", sums(rows("cad_mfgfeeallocco", "benefcostcenter,totalamount"), "benefcostcenter", "totalamount").toString());
    }

    /** A settle run imports non-production, aux and basic bills with their fee bills as source rows; its period-end check step passes. */
    @Test
    public void importedBillsPassCollectAndAllocCheck() throws Exception {
        load("/data/feealloc-factory.json");
        CalcSettleEngine.dispatchTask(801L, 0L, "1", null);
        // dispatchTask hands the steps of settle task 801 to the thread pools. awaitIdle waits for
        // them before the bills, report and check result are read.
        ThreadPools.awaitIdle();
        // The non-production bill's source entry points at fee bill 1001.
        assertEquals("[1001]", rows("cad_nonprodalloc", "srcbillentry.srcbill s", 700L).stream().map(r -> r.getLong("s")).collect(Collectors.toList()).toString());
        assertEquals("40", QueryServiceHelper.queryOne("cad_settlereport", "status", null).getString("status"));
        DynamicObject check = QueryServiceHelper.queryOne("cad_calccheckresult", "checkitem,checkresult", null);
        // The period-end step ran check item 741 and recorded result "1".
        assertEquals(741L, check.getLong("checkitem"));
        assertEquals("1", check.getString("checkresult"));
    }
}
