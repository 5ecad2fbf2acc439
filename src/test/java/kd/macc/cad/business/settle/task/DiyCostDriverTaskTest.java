/*
 * Runs the custom cost-driver import step once for org 100, cost account 201 and period 301. It
 * runs over the shared fixture plus an inline set of reports, maps and old bills, then reads back
 * every sca_diycostdriver entry. The step's status and remark tag are checked first. A flattened
 * string of all bills then shows which old bills were removed and which rows the new bill holds.
 */
package kd.macc.cad.business.settle.task;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.Database;
import kd.bos.runner.HostRunner;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.business.settle.model.CalcSettleContext;
import kd.macc.cad.business.settle.model.CalcSettleResult;

/**
 * The custom cost-driver import step: a pom_mftorderreport config (work centre to cost centre, hours to the entry qty,
 * constant cost driver) on the base data of /data/mfgfee-import.json.
 */
public class DiyCostDriverTaskTest {

    @Test
    public void importReplacesTheDraftSystemBillsWithTheBasicCentresRowsOfThePeriod() throws Exception {
        // Clearing the store first means only the shared fixture and the inline rows below exist,
        // so the bill list at the end is exact.
        Database.reset();
        try (InputStream in = getClass().getResourceAsStream("/data/mfgfee-import.json")) {
            HostRunner.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
        // Work centre 150 maps to cost centre 1001 and 160 to 1002. Report RP1 is audited (C) with
        // 12.5 and 3 hours, and RP2 is a draft (A). OLD1 is a draft system bill and OLD2 an
        // audited one, both in cost account 201.
        HostRunner.load(JSON.parseObject("{perm_userperm:[{id:92,user:1,org:100,app:'sca',entity:'sca_diycostdriver',permitem:'47156aff000000ac'}],"
                + "cad_costdriver:[{id:6001,number:'D01',name:'Hours'}],"
                + "bos_costcentersourcemap:[{id:1101,costcenter:1001,effectdate:'2026-01-01',expdate:'2099-12-31',entryentity:[{sourcetype:'mpdm_workcentre',sourcedata:150}]},"
                + "{id:1102,costcenter:1002,effectdate:'2026-01-01',expdate:'2099-12-31',entryentity:[{sourcetype:'mpdm_workcentre',sourcedata:160}]}],"
                + "cad_costconfigplan:[{id:62,number:'PL02',org:100,appnum:'sca',costbill:'sca_diycostdriver',calmethod:'PZ',configinfoentity:[{costconfig:52}]}],"
                + "cad_costcollectconfig:[{id:52,number:'CF02',org:100,appnum:'sca',costaccount:201,costbill:'sca_diycostdriver',sourcebill:'pom_mftorderreport',"
                + "calmethod:'PZ',costdriver:6001,fieldmapentity:[{costfield:'entryentity.costcenter',sourcefield:'sumentry.workcenter',selectvalue:'0'},"
                + "{costfield:'entryentity.qty',sourcefield:'sumentry.acthour',selectvalue:'0'},{costfield:'bookdate',sourcefield:'bookdate',selectvalue:'0'}]}],"
                + "pom_mftorderreport:[{id:3201,billno:'RP1',org:100,billstatus:'C',bookdate:'2026-11-12',sumentry:["
                + "{id:320101,workcenter:150,acthour:12.5},{id:320102,workcenter:160,acthour:3}]},"
                + "{id:3202,billno:'RP2',org:100,billstatus:'A',bookdate:'2026-11-13',sumentry:[{id:320201,workcenter:150,acthour:4}]}],"
                + "sca_diycostdriver:[{id:71,billno:'OLD1',org:100,costaccount:201,appnum:'sca',sourcetype:'SYS',billstatus:'A',bookdate:'2026-11-30',entryentity:[{costcenter:1001,qty:9}]},"
                + "{id:72,billno:'OLD2',org:100,costaccount:201,appnum:'sca',sourcetype:'SYS',billstatus:'C',bookdate:'2026-11-30',entryentity:[{costcenter:1001,qty:8}]}]}"));
        // These ids match the org and cost account on the config, reports and old bills. RP1's
        // book date 2026-11-12 has to fall in period 301 for its hours to be taken.
        CalcSettleContext context = new CalcSettleContext();
        context.setOrgId(100L);
        context.setCostaccountId(201L);
        context.setPeriodId(301L);
        context.setAppnum("sca");
        DiyCostDriverTask task = new DiyCostDriverTask();
        task.setContext(context);
        CalcSettleResult result = task.doExecute();
        // The remark tag is the failure message, so a wrong status prints the step's own text.
        assertEquals(result.getRemarkTag(), "40", result.getStatus());
        assertEquals("引入成功，生成1张自定义成本动因单，替换1张。", result.getRemarkTag());
        // the boiler (duty 5) row and the draft report are not taken; the audited old bill stays
        List<String> rows = new ArrayList<>();
        // Selecting entry fields under the aliases cc and qty gives one row per entry, ordered by
        // bill id.
        for (DynamicObject row : QueryServiceHelper.query("sca_diycostdriver", "billno,org,costaccount,costdriver,billstatus,"
                + "sourcetype,entryentity.costcenter cc,entryentity.qty qty", null, "id")) {
            // A generated bill number can't be predicted, so any number not starting with OLD
            // becomes "new". stripTrailingZeros makes 12.50 print as 12.5 and 8.00 as 8.
            rows.add((row.getString("billno").startsWith("OLD") ? row.getString("billno") : "new") + "/" + row.getLong("org") + "/"
                    + row.getLong("costaccount") + "/" + row.getLong("costdriver") + "/" + row.getString("billstatus") + "/"
                    + row.getString("sourcetype") + "/" + row.getLong("cc") + "/" + row.getBigDecimal("qty").stripTrailingZeros().toPlainString());
        }
        // OLD1 is gone, matching the one replacement in the remark. OLD2 shows costdriver 0
        // because its fixture row sets none. The new bill sorts after id 72 and carries driver
        // 6001, draft status A and the 12.5 hours of work centre 150 under cost centre 1001.
        assertEquals("[OLD2/100/201/0/C/SYS/1001/8, new/100/201/6001/A/SYS/1001/12.5]", rows.toString());
    }
}
