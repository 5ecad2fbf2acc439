/*
 * Each test starts from the settle-calc fixture, adds rows, and runs a settle item through run().
 * run() creates a fresh settle report with one sub-task, dispatches it, and polls the sub-task
 * until its substatus leaves the running values. Assertions then read the sub-task's substatus and
 * remark, the calc reports the task wrote, the newest task record, and whether the account's mutex
 * was released. Runs within one test accumulate reports, and reportId gives each run new ids.
 * Several tests then change fixture rows and run again, so later assertions depend on the earlier
 * runs.
 */
package kd.macc.cad.business.settle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.operate.MutexHelper;
import kd.bos.orm.impl.Database;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.HostRunner;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Settle task plug-ins that call the sca/aca calculation services, run through the engine on /data/settle-calc.json. */
public class CalcServiceTaskTest {

    /**
     * Prefix of the sub-entry fields of cad_settlereport, used to select and filter on the
     * sub-task.
     */
    private static final String SUB = "entryentity.subentryentity.";
    /**
     * Material-use bill template whose %s is the bill status: "A" (unaudited) makes the period-end
     * check fail, "C" lets it pass.
     */
    private static final String MATUSE = "{sca_matusecollect:[{id:1101,billno:'MU1',billstatus:'%s',org:100,appnum:'sca',"
            + "costcenter:120,bookdate:'2026-11-05',entryentity:[{costobject:1001}]}]}";
    /**
     * Each run uses two ids, one for the report and the next for its sub-task. JUnit 4 builds a
     * new instance per test, so the first run of every test uses 852 and 853.
     */
    private long reportId = 850;

    @Before
    public void load() throws Exception {
        Database.reset();
        try (InputStream in = getClass().getResourceAsStream("/data/settle-calc.json")) {
            HostRunner.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    /** Runs the settle item as the only sub-task of a new report; returns the sub-task's substatus, remark and pages. */
    private DynamicObject run(long settleItem, String appnum) throws InterruptedException {
        long id = reportId += 2;
        HostRunner.load(JSON.parseObject("{cad_settlereport:[{id:" + id + ",org:100,costaccount:201,period:301,status:'10',appnum:'"
                + appnum + "',entryentity:[{functype:'10',subentryentity:[{id:" + (id + 1) + ",subfunctype:'10',settleitem:"
                + settleItem + ",substatus:'10',exemethod:'10'}]}]}]}"));
        // The polling below exists because the sub-task may still be in a running substatus when
        // this returns.
        CalcSettleEngine.dispatchTask(id, 0L, "1", null);
        DynamicObject sub = sub(id + 1);
        // Substatuses 10, 12 and 20 count as still running. The loop gives up after 400 reads at
        // 50 ms, about 20 seconds, and returns the last state so an assertion fails instead of the
        // test hanging.
        for (int i = 0; i < 400 && "10,12,20".contains(sub.getString("substatus")); i++) {
            Thread.sleep(50);
            sub = sub(id + 1);
        }
        return sub;
    }

    /**
     * Reads one sub-task by its entry id, aliasing its substatus, remark and jump parameters
     * (pages).
     */
    private static DynamicObject sub(long id) {
        return QueryServiceHelper.queryOne("cad_settlereport", SUB + "substatus substatus," + SUB + "remark remark," + SUB
                + "jumpparam_tag pages", new QFilter(SUB + "id", "=", id).toArray());
    }

    private static DynamicObjectCollection reports(String entity) {
        // Ordered by id, so index 0 is the earliest report and the last index is the newest.
        return QueryServiceHelper.query(entity, "id,taskname,type", null, "id");
    }

    private static DynamicObject lastTaskRecord() {
        // Newest start time first, with id as tie-breaker, so row 0 is the latest task record.
        DynamicObjectCollection rows = QueryServiceHelper.query("sca_taskrecord", "status,progress", null, "starttime desc,id");
        return rows.get(0);
    }

    @Test
    public void periodEndCheckFailsOrWarnsByTheLevelOfTheFailedCheck() throws Exception {
        HostRunner.load(JSON.parseObject(String.format(MATUSE, "A")));
        // level, sub-task status, report type / task record status
        String[][] cases = {{"1", "50", "3"}, {"2", "30", "5"}};
        for (String[] c : cases) {
            // Loads check task 711 with this case's level for check item 701 before each run.
            HostRunner.load(JSON.parseObject("{cad_checktask:[{id:711,caltype:'sca_wipcalwizards',appnum:'sca',"
                    + "entryentity:[{checkitem:701,isenable:true,level:'" + c[0] + "'}]}]}"));
            assertEquals(c[0], c[1], run(651, "sca").getString("substatus"));
            DynamicObjectCollection checkReports = reports("sca_calcreport");
            // Each run adds a check report, so the newest one belongs to this case.
            assertEquals("期末成本结算合法性检查/" + c[2], checkReports.get(checkReports.size() - 1).getString("taskname") + "/"
                    + checkReports.get(checkReports.size() - 1).getString("type"));
            assertEquals(c[2] + "/100", lastTaskRecord().getString("status") + "/" + lastTaskRecord().getInt("progress"));
        }
        DynamicObject result = QueryServiceHelper.query("cad_calccheckresult", "checkresult,entryentity.errordesc errordesc", null).get(0);
        assertEquals("2/单据“MU1”未审核。", result.getString("checkresult") + "/" + result.getString("errordesc"));
        // Auditing the bill makes the check pass: substatus 40 and task record status 4.
        HostRunner.load(JSON.parseObject(String.format(MATUSE, "C")));
        assertEquals("40", run(651, "sca").getString("substatus"));
        assertEquals("4", lastTaskRecord().getString("status"));
    }

    @Test
    public void periodEndCalcWritesItsReportAndReleasesTheAccountLock() throws Exception {
        DynamicObject sub = run(652, "sca");
        // The remark is the assertion message, so a failure shows why the calc stopped.
        assertEquals(sub.getString("remark"), "40", sub.getString("substatus"));
        DynamicObject report = reports("sca_calcreport").get(0);
        assertEquals("期末成本计算/4", report.getString("taskname") + "/" + report.getString("type"));
        // The sub-task's pages parameter must carry the written report's id in JSON form.
        assertTrue(sub.getString("pages").contains("\"id\":" + report.getLong("id")));
        assertEquals("4/100", lastTaskRecord().getString("status") + "/" + lastTaskRecord().getInt("progress"));
        // A null holder means the pdend lock on account 201 was released once the run ended.
        assertNull(MutexHelper.getHolder("cad_calcmutex", "pdend", "201"));
    }

    @Test
    public void finishCalcOnTheCostObjectsOfThePeriodReleasesItsLock() throws Exception {
        assertEquals("40", run(653, "sca").getString("substatus"));
        assertEquals("完工产品结算/4", reports("sca_calcreport").get(0).getString("taskname") + "/"
                + reports("sca_calcreport").get(0).getString("type"));
        assertNull(MutexHelper.getHolder("cad_calcmutex", "finish", "201"));
        // Reloading cost object 1001 with these fields leaves the finish scope empty. The second
        // run still ends at 40 with the explaining remark and writes no second report.
        HostRunner.load(JSON.parseObject("{cad_costobject:[{id:1001,billno:'CO1',billstatus:'C',org:100,manuorg:110,costcenter:120,bookdate:'2026-12-02'}]}"));
        DynamicObject sub = run(653, "sca");
        assertEquals("40/完工结算范围的成本对象为空，不需要进行完工产品结算。", sub.getString("substatus") + "/" + sub.getString("remark"));
        assertEquals(1, reports("sca_calcreport").size());
    }

    @Test
    public void restoreCalcFillsTheCheckReportAndWritesItsOwn() throws Exception {
        assertEquals("40", run(654, "sca").getString("substatus"));
        DynamicObjectCollection reports = reports("sca_restore_calcreport");
        // One run leaves two reports in id order: the check report, then the calc report, both of
        // type 4.
        assertEquals("差异分摊计算合法性检查/4,差异分摊计算/4", reports.get(0).getString("taskname") + "/" + reports.get(0).getString("type")
                + "," + reports.get(1).getString("taskname") + "/" + reports.get(1).getString("type"));
        assertNull(MutexHelper.getHolder("cad_calcmutex", "diffcalc", "201"));
    }

    @Test
    public void acaTerminalCalcWritesAnAcaReportAndReleasesTheAccountMutex() throws Exception {
        DynamicObject sub = run(655, "aca");
        assertEquals("40", sub.getString("substatus"));
        DynamicObject report = reports("aca_calcreport").get(0);
        assertEquals("4", report.getString("type"));
        assertTrue(sub.getString("pages").contains("\"id\":" + report.getLong("id")));
        // The aca run locks the cost account entity itself, not cad_calcmutex.
        assertNull(MutexHelper.getHolder("cal_bd_costaccount", "CALC_CALCULATE", "201"));
    }

    @Test
    public void costRecoveryCheckAndCalcFillTheReportsTheyMade() throws Exception {
        // Item 656 is run before 657. Together they leave three reports in id order, two check
        // reports and one calc report, as asserted below.
        assertEquals("40", run(656, "sca").getString("substatus"));
        assertEquals("40", run(657, "sca").getString("substatus"));
        StringBuilder types = new StringBuilder();
        for (DynamicObject r : reports("sca_calcreport")) {
            types.append(r.getString("taskname")).append('/').append(r.getString("type")).append(',');
        }
        assertEquals("实际成本还原计算合法性检查/4,实际成本还原计算合法性检查/4,实际成本还原计算/4,", types.toString());
        // This lock's key is the hash code of the account number as a string, unlike the plain
        // "201" of the other locks.
        assertNull(MutexHelper.getHolder("sca_factcostreduction", "reductcalc", String.valueOf("201".hashCode())));
    }

    @Test
    public void matAllocImportAsksToConfirmNewBillsAndPassesOnceAllAreConfirmed() throws Exception {
        HostRunner.load(JSON.parseObject(String.format(MATUSE, "C")));
        // With an audited material-use bill, the first run creates an allocation bill with
        // allocstatus 1 and stops at 70, asking for confirmation.
        assertEquals("70/存在未确认的分配单。", text(run(658, "sca")));
        DynamicObject bill = BusinessDataServiceHelper.load("sca_matalloc", "allocstatus,entryentity.costobejctentry", null)[0];
        assertEquals("1/1001", bill.getString("allocstatus") + "/"
                + bill.getDynamicObjectCollection("entryentity").get(0).getLong("costobejctentry.id"));
        // Confirming the bill (status 2) lets the rerun pass, and the count below shows the rerun
        // created no second bill.
        bill.set("allocstatus", "2");
        SaveServiceHelper.update(bill);
        assertEquals("40", run(658, "sca").getString("substatus"));
        assertEquals(1, QueryServiceHelper.query("sca_matalloc", "id", null).size());
    }

    @Test
    public void calcTasksFailWithoutRightOnALockedAccountOrInAClosedPeriod() throws Exception {
        // With this permission item the user lacks the calculate right, so the run fails at 50.
        // The grant is then replaced before the lock cases.
        HostRunner.load(JSON.parseObject(String.format(GRANT, "none")));
        assertEquals("50/无“期末成本计算向导”的“计算”权限，请联系管理员。", text(run(652, "sca")));
        HostRunner.load(JSON.parseObject(String.format(GRANT, "4730fc9f000025ae")));

        // Each row gives the mutex entity, the lock name, the settle item and the app number.
        // Holding that lock on account 201 beforehand makes the run fail at 50 with a
        // calculating-in-progress remark.
        String[][] locks = {{"cad_calcmutex", "pdend", "652", "sca"}, {"cad_calcmutex", "diffcalc", "654", "sca"},
                {"cal_bd_costaccount", "CALC_CALCULATE", "655", "aca"}};
        for (String[] lock : locks) {
            assertTrue(MutexHelper.require(lock[0], "201", lock[1], true, new StringBuilder()));
            try {
                DynamicObject sub = run(Long.parseLong(lock[2]), lock[3]);
                assertEquals(lock[1], "50", sub.getString("substatus"));
                assertTrue(sub.getString("remark"), sub.getString("remark").contains("正在进行成本计算"));
            } finally {
                // Released in finally so a failed assertion does not leave the lock held for the
                // next case.
                MutexHelper.release(lock[0], lock[1], "201");
            }
        }
        // None of the refused runs may have written a report.
        assertEquals(0, reports("sca_calcreport").size() + reports("aca_calcreport").size());

        // Enables several factories, closes period 301 for production org 110, and grants rights
        // on org 110's wizards, so the period-end calc is refused.
        HostRunner.load(JSON.parseObject("{cad_sysparam:[{id:501,org:100,accountorg:100,costaccount:201,appnum:'sca',tab:'costaccounttabpage',enablemulfactory:true}],"
                + "sca_closeaccount:[{id:1,org:100,manuorg:110,costaccount:201,period:301,isclose:true}],perm_userperm:["
                + "{id:11,user:1,org:110,app:'sca',entity:'sca_wipcalwizards',permitem:'4730fc9f000025ae'},"
                + "{id:12,user:1,org:110,app:'sca',entity:'sca_finishcalwizards',permitem:'4730fc9f000025ae'}]}"));
        assertEquals("50/当前期间存在生产组织已关账，不允许进行期末成本计算。", text(run(652, "sca")));
        // The refusal must not leave a lock held under the production org's id.
        assertNull(MutexHelper.getHolder("cad_calcmutex", "pdend", "110"));
    }

    /** With several factories, the period-end calc checks the closing of the production orgs chosen on its own wizard. */
    @Test
    public void periodEndCalcChecksTheClosingOfTheOrgsOfThePeriodEndWizard() throws Exception {
        // Org 111 is linked to org 100, but only the closed org 110 holds the period-end wizard
        // right. Org 111 holds only the finish wizard right, so the refusal comes from org 110.
        HostRunner.load(JSON.parseObject("{bos_org:[{id:111,number:'MFG02',name:'Factory 2'}],bos_org_bizrelation:[{id:2,"
                + "fromorg:100,fromviewtype:'10',toorg:111,toviewtype:'04'}],cad_sysparam:[{id:501,org:100,accountorg:100,"
                + "costaccount:201,appnum:'sca',tab:'costaccounttabpage',enablemulfactory:true}],"
                + "sca_closeaccount:[{id:1,org:100,manuorg:110,costaccount:201,period:301,isclose:true}],perm_userperm:["
                + "{id:11,user:1,org:110,app:'sca',entity:'sca_wipcalwizards',permitem:'4730fc9f000025ae'},"
                + "{id:12,user:1,org:111,app:'sca',entity:'sca_finishcalwizards',permitem:'4730fc9f000025ae'}]}"));
        assertEquals("50/当前期间存在生产组织已关账，不允许进行期末成本计算。", text(run(652, "sca")));
        assertEquals(0, reports("sca_calcreport").size());
    }

    /**
     * Grants user 1 on org 100 the given permission item on the period-end wizard.
     */
    private static final String GRANT = "{perm_userperm:[{id:2,user:1,org:100,app:'sca',entity:'sca_wipcalwizards',permitem:'%s'}]}";

    private static String text(DynamicObject sub) {
        // Substatus and remark joined by a slash, so one assertion checks both.
        return sub.getString("substatus") + "/" + sub.getString("remark");
    }
}
