/*
 * Runs the manufacturing-fee system import for org 100, cost account 201 and period 301, then
 * checks the cad_mfgfeebill rows and the report it writes. A second test calls the import helper
 * directly in trial mode. There the results come back in the parameter map instead of being saved,
 * and an audited bill already holding a voucher row keeps that row out.
 */
package kd.macc.cad.business.settle.task;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.Database;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.HostRunner;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.business.settle.model.CalcSettleContext;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.common.helper.MfgfeeBillImportHelper;

/**
 * The manufacturing-fee system import step: the gl_voucher config of /data/mfgfee-import.json (account 5101 and its
 * leaves, cost centre from the voucher's check item, amount debit minus credit) turns the period's voucher rows into
 * cad_mfgfeebill rows and a cad_mfgfee_report the step links to.
 */
public class MfgFeeSysImportTaskTest {

    @Before
    public void load() throws Exception {
        // Each test starts from only the shared fixture, so the trial test's extra bill is not
        // seen by the other test.
        Database.reset();
        try (InputStream in = getClass().getResourceAsStream("/data/mfgfee-import.json")) {
            HostRunner.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    /**
     * Builds the same context a settle run would pass to the step and executes the step on the
     * calling thread.
     */
    private static CalcSettleResult exec() {
        CalcSettleContext context = new CalcSettleContext();
        context.setOrgId(100L);
        context.setCostaccountId(201L);
        context.setPeriodId(301L);
        context.setAppnum("sca");
        MfgFeeSysImportTask task = new MfgFeeSysImportTask();
        task.setContext(context);
        return task.doExecute();
    }

    private static List<String> bills() {
        List<String> out = new ArrayList<>();
        // Ordering by voucherentry puts voucher row 300101 before 300102.
        for (DynamicObject row : QueryServiceHelper.query("cad_mfgfeebill", "voucherentry,srcbillnum,costcenter,expenseitem,"
                + "totalamount,allocmold,period,account,billstatus,sourcetype,currency", null, "voucherentry")) {
            // Each bill flattens to voucher row, voucher number, cost centre, expense item,
            // amount, allocation mold, period, account, status, source type and currency.
            // stripTrailingZeros turns -30.00 into -30.
            out.add(row.getString("voucherentry") + "/" + row.getString("srcbillnum") + "/" + row.getLong("costcenter") + "/"
                    + row.getLong("expenseitem") + "/" + row.getBigDecimal("totalamount").stripTrailingZeros().toPlainString()
                    + "/" + row.getString("allocmold") + "/" + row.getLong("period") + "/" + row.getLong("account") + "/"
                    + row.getString("billstatus") + "/" + row.getString("sourcetype") + "/" + row.getLong("currency"));
        }
        return out;
    }

    @Test
    public void importTurnsThePeriodsVoucherRowsOfTheConfiguredAccountsIntoFeeBills() {
        CalcSettleResult result = exec();
        assertEquals(result.getRemarkTag(), "40", result.getStatus());
        // Read with getRemark here, the text reports two bills generated and none replaced.
        assertEquals("引入成功，生成2张制造费用归集单，替换0张。", result.getRemark());
        // not the sales-cost row (account 6601) nor the December voucher; the credit row is negative
        assertEquals("[300101/V1/1001/8001/100/C/301/7011/A/CONFIG/1, 300102/V1/1002/8001/-30/B/301/7011/A/CONFIG/1]",
                bills().toString());
        // The checks below tie this report to the step's first jump page, and to the run's org,
        // account, period, success count of 2 and remark.
        DynamicObject report = QueryServiceHelper.queryOne("cad_mfgfee_report", "id,org,costaccount,period,successqty,remark", null);
        assertEquals("cad_mfgfee_report", result.getJumpPages().get(0).getSourcepage());
        assertEquals(report.getLong("id"), result.getJumpPages().get(0).getParam().get("id"));
        assertEquals("100/201/301/2/" + result.getRemark(), report.getLong("org") + "/" + report.getLong("costaccount") + "/"
                + report.getLong("period") + "/" + report.getInt("successqty") + "/" + report.getString("remark"));
    }

    /** A trial import leaves out the voucher row an audited config-imported bill already holds, as the real import does. */
    @Test
    @SuppressWarnings("unchecked")
    public void trialImportLeavesOutVoucherRowsAlreadyInAnAuditedBill() {
        // An audited (C) CONFIG bill from gl_voucher V1 that already holds voucher row 300101 for
        // cost centre 1001 with amount 100.
        HostRunner.load(JSON.parseObject("{cad_mfgfeebill:[{id:9101,billno:'MF01',billstatus:'C',org:100,costaccount:201,"
                + "period:301,appnum:'sca',costcenter:1001,expenseitem:8001,totalamount:100,currency:1,allocmold:'C',"
                + "sourcetype:'CONFIG',srcbilltype:'gl_voucher',srcbillid:3001,srcbillnum:'V1',srcbillentryid:0,"
                + "voucherentry:'300101',account:7011}]}"));
        // The cost-centre list holds the audited, enabled cost centres accounted by org 100, with
        // 0 appended.
        QFilter centerFilter = new QFilter("accountorg", "=", 100L);
        centerFilter.and("status", "=", "C");
        centerFilter.and("enable", "=", true);
        List<Object> costCenters = QueryServiceHelper.queryPrimaryKeys("bos_costcenter", centerFilter.toArray(), null, -1);
        costCenters.add(0L);
        // The map carries the period per cost account, keyed by the account id as a string ("201"
        // to 301), plus the app and operation "check", which asks for the trial. The helper writes
        // its answers back into this same map.
        Map<String, Object> param = new HashMap<>(16);
        param.put("201", 301L);
        param.put("appnum", "sca");
        param.put("operation", "check");
        MfgfeeBillImportHelper.importMfgFeeBillBySys(100L, Collections.singleton(201L), costCenters, param, null);
        List<String> trial = new ArrayList<>();
        for (DynamicObject bill : (List<DynamicObject>) param.get("checkResult")) {
            trial.add(bill.getString("voucherentry") + "/" + bill.getLong("costcenter") + "/"
                    + bill.getBigDecimal("totalamount").stripTrailingZeros().toPlainString());
        }
        // Only the credit row 300102 is proposed, because 300101 already sits in bill 9101.
        assertEquals("[300102/1002/-30]", trial.toString());
        // The boxed 0 only equals an Integer 0, so the helper reports a zero count of bills to
        // delete.
        assertEquals(0, param.get("deleteMfgBillIds"));
        // The trial saved nothing: bill 9101 is still the only row.
        assertEquals(1, QueryServiceHelper.query("cad_mfgfeebill", "id", null).size());
    }
}
