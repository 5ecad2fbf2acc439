/*
 * Tests CalcSettleEngine against an in-memory database that is reset and reloaded from a JSON
 * resource before each test. Each test either starts a settlement from a named scheme or drives an
 * existing report through dispatchTask or getNextTask with an operation code. It then waits for
 * the thread pools to go idle and reads the cad_settlereport rows back through one flattening
 * query. The helpers rows, sub and waitFor all use that query, so every check sees one row per
 * sub-task, joined with its report's header columns.
 */
package kd.macc.cad.business.settle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.instance.Instance;
import kd.bos.orm.impl.Database;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.HostRunner;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleScheme;

/** Settlement runs through the engine on the data of /data/settle.json (schemes under "_schemes"). */
public class CalcSettleEngineTest {

    /**
     * Prefix of the sub-entry columns; rows selects them under short aliases such as subid and
     * substatus, and callers read those aliases.
     */
    private static final String SUB = "entryentity.subentryentity.";
    /**
     * The "_schemes" object of the data file, keyed by scheme name; load replaces it before every
     * test.
     */
    private JSONObject schemes;

    @Before
    public void load() throws Exception {
        // Resetting first means each test sees only the file's data; without it, reports and try
        // counts written by an earlier test would leak into the next one.
        Database.reset();
        try (InputStream in = getClass().getResourceAsStream("/data/settle.json")) {
            JSONObject data = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            HostRunner.load(data);
            schemes = data.getJSONObject("_schemes");
        }
    }

    /**
     * Maps the named JSON entry onto a SettleScheme with fastjson's bean conversion, so a test can
     * change the scheme's fields before starting it.
     */
    private SettleScheme scheme(String name) {
        return schemes.getObject(name, SettleScheme.class);
    }

    /** One row per sub-task: report status/progress/currstep and the sub-task's columns. */
    private static DynamicObjectCollection rows(String field, Object value) {
        // Rows are sorted by entry seq and then by sub-entry seq, so they come in step order;
        // tests take get(0) as the first sub-task. The "in" filter accepts a list of report ids or
        // a single id.
        return QueryServiceHelper.query("cad_settlereport", "id,status,progress,currstep,entryentity.functype functype,"
                + SUB + "id subid," + SUB + "substatus substatus," + SUB + "remark remark," + SUB + "remark_tag remarktag,"
                + SUB + "trycount trycount," + SUB + "executionlog log," + SUB + "jumpparam_tag pages," + SUB + "instanceid instanceid,"
                + SUB + "subprogress subprogress," + SUB + "settleitem.number page",
                new QFilter(field, "in", value).toArray(), "entryentity.seq," + SUB + "seq");
    }

    private static DynamicObject sub(long id) {
        // Filtering on a sub-task id yields that one row; get(0) fails when no row matches.
        return rows(SUB + "id", id).get(0);
    }

    /**
     * Polls up to 400 times at 100 ms (about 40 seconds), re-reading the row each time. The row
     * read after the loop is returned even if the predicate never held, so the caller's assertion
     * reports the timeout.
     */
    private static DynamicObject waitFor(long subId, String column, Predicate<String> done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.test(sub(subId).getString(column)); i++) {
            Thread.sleep(100);
        }
        return sub(subId);
    }

    /**
     * Builds the minimal result a sub-task reports back, carrying only status and confirm; it is
     * used with operation "4".
     */
    private static CalcSettleResult result(String status, boolean confirm) {
        CalcSettleResult r = new CalcSettleResult();
        r.setStatus(status);
        r.setConfirm(confirm);
        return r;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void startWritesOneReportPerAccountAndLaunchesTheFirstStep() throws Exception {
        Map<String, Object> r = CalcSettleEngine.startSettle(scheme("start"), "aca");
        // Waiting for idle pools ensures the launched first step has written its status before the
        // rows are read.
        ThreadPools.awaitIdle();
        assertEquals(r.toString(), "1", r.get("code"));
        List<Long> ids = (List<Long>) r.get("reportIds");
        // Two accounts give two reports, and with two sub-tasks each, the query returns four rows.
        assertEquals(2, ids.size());
        DynamicObjectCollection rows = rows("id", ids);
        assertEquals(4, rows.size());
        for (DynamicObject row : rows) {
            // Only the sub-task of functype "10" is launched: it gets substatus 70 and a jump page
            // to sca_resourceabsorb, while the rest keep 10.
            boolean first = "10".equals(row.getString("functype"));
            assertEquals("70", row.getString("status"));
            assertEquals("10", row.getString("currstep"));
            assertEquals(first ? "70" : "10", row.getString("substatus"));
            assertEquals(first, row.getString("pages").contains("\"sourcepage\":\"sca_resourceabsorb\""));
        }
        // The task id returned by startSettle must be the one stored on the report.
        assertEquals(r.get("taskId"), QueryServiceHelper.queryOne("cad_settlereport", "taskid", new QFilter("id", "=", ids.get(0)).toArray()).getLong("taskid"));
    }

    @Test
    public void startRefusesEmptyMixedPeriodOrRunningAccounts() {
        SettleScheme s = scheme("start");
        s.setCostaccountIds(new ArrayList<>());
        assertEquals("未选择成本账簿，请确认。", CalcSettleEngine.startSettle(s, "aca").get("msg"));
        s.setCostaccountIds(Arrays.asList(201L, 203L));
        Map<String, Object> r = CalcSettleEngine.startSettle(s, "aca");
        assertEquals("0", r.get("code"));
        assertEquals("成本账簿【Book 3】核算期间【2026-12】与核算期间“2026-11”不一致，不能同一方案执行。", r.get("msg"));
        s.setCostaccountIds(Arrays.asList(204L));
        assertEquals("成本账簿“Book 4”正在运行，不允许重复执行。", CalcSettleEngine.startSettle(s, "aca").get("msg"));
    }

    @Test
    public void driveConfirmRerunAbortAndCancel() throws Exception {
        // Operation "1" with sub-task id 0 starts report 801 at its first sub-task, 821.
        CalcSettleEngine.dispatchTask(801L, 0L, "1", null);
        ThreadPools.awaitIdle();
        assertEquals("70", sub(821).getString("substatus"));
        assertEquals("70", sub(821).getString("status"));
        // Operation "4" hands 821's confirmed result back. The log gains the confirmation entry
        // and the engine moves on to 822, whose class cannot be instantiated, so 822 fails and
        // both report status and progress become 50.
        CalcSettleEngine.dispatchTask(801L, 821L, "4", result("70", true));
        ThreadPools.awaitIdle();
        assertTrue(sub(821).getString("log").startsWith("确认成功，admin在"));
        DynamicObject failed = sub(822);
        assertEquals("50", failed.getString("substatus"));
        assertEquals("获取类的实例失败。请确认类配置是否正确。", failed.getString("remark"));
        assertEquals("50", failed.getString("status"));
        assertEquals(50, failed.getInt("progress"));
        // Operation "2" reruns sub-task 822, and operation "3" with id 0 reruns the report; each
        // run raises trycount (2, then 3). The (?s) flag lets the regex span the newlines between
        // the two rerun log entries.
        CalcSettleEngine.dispatchTask(801L, 822L, "2", null);
        ThreadPools.awaitIdle();
        assertEquals(2, sub(822).getInt("trycount"));
        CalcSettleEngine.dispatchTask(801L, 0L, "3", null);
        ThreadPools.awaitIdle();
        assertEquals(3, sub(822).getInt("trycount"));
        assertTrue(sub(822).getString("log").matches("(?s)重新运算，admin在.*重新运算，admin在.*"));
        // Operation "5" is checked without waiting for the pools, so its status change to 60 is
        // expected to be written before dispatchTask returns.
        CalcSettleEngine.dispatchTask(801L, 0L, "5", null);
        assertEquals("60", sub(822).getString("status"));

        // Report 802 is started through getNextTask and sub-task 832 is then cancelled with
        // operation "6"; 831's log must stay empty and the report ends at status 50.
        CalcSettleEngine.getNextTask(802L, 0L, "1", null);
        CalcSettleEngine.dispatchTask(802L, 832L, "6", null);
        assertEquals("取消执行", sub(832).getString("remark"));
        assertTrue(sub(832).getString("log").startsWith("取消运算"));
        assertEquals("", sub(831).getString("log"));
        assertEquals("50", sub(832).getString("status"));
    }

    /** Who ran the sub-task, as the entries log it: "1" JobClient's CalcSettleBatchTask, "2" the event subscriber, "0" neither. */
    @Test
    public void eachExecStrategyRunsTheSubTaskOnTheSameDatabase() throws Exception {
        // The handler may be called from pool threads while the test clears and reads the list,
        // hence a copy-on-write list.
        List<String> runs = new CopyOnWriteArrayList<>();
        Logger entries = Logger.getLogger("kd.macc.cad.business.settle.event");
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Only "task-execute:" records are kept, as the logger name after the "event"
                // package plus the message, for example "CalcSettleBatchTask
                // task-execute:<subid>".
                if (record.getMessage().contains("task-execute:")) {
                    runs.add(record.getLoggerName().substring(entries.getName().length() + 1) + " " + record.getMessage());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        entries.addHandler(handler);
        // Index i is both the strategy value and the expected log prefix; strategy 0 expects no
        // log line at all.
        String[] runners = {"", "CalcSettleBatchTask task-execute:", "CadCommonBusEventSubscriber event-task-execute:"};
        try {
            for (int i = 0; i < runners.length; i++) {
                String strategy = String.valueOf(i);
                runs.clear();
                // Reloads cad_bgparam row 1 with the current strategy before each start.
                HostRunner.load(JSON.parseObject("{cad_bgparam:[{id:1,key:'settleExecStrategy',value:'" + strategy + "'}]}"));
                Map<String, Object> r = CalcSettleEngine.startSettle(scheme("audit"), "aca");
                ThreadPools.awaitIdle();
                DynamicObject row = rows("id", r.get("reportIds")).get(0);
                assertEquals(strategy, "40", row.getString("status"));
                // Whichever strategy runs the step, the sub-task must record this JVM's instance
                // id.
                assertEquals(strategy, Instance.getInstanceId(), row.getString("instanceid"));
                // For strategies 1 and 2 exactly one line is expected, its runner prefix followed
                // by the sub-task id.
                assertEquals(strategy, i == 0 ? "[]" : "[" + runners[i] + row.getLong("subid") + "]", runs.toString());
            }
        } finally {
            // Removing the handler in finally keeps later tests from adding records to this list.
            entries.removeHandler(handler);
        }
    }

    @Test
    public void operationStepRunsOnTheBillsOfOrgAccountPeriodAndFilter() throws Exception {
        Map<String, Object> r = CalcSettleEngine.startSettle(scheme("audit"), "aca");
        ThreadPools.awaitIdle();
        // The "audit" step counts one bill; the bill statuses, sorted by id, show that only the
        // first of the four was changed.
        assertEquals("操作执行完成。执行单据数量：1个。", rows("id", r.get("reportIds")).get(0).getString("remark"));
        DynamicObjectCollection bills = QueryServiceHelper.query("cal_costadjustbill", "billstatus", null, "id");
        assertEquals("C,A,A,A", String.join(",", bills.stream().map(b -> b.getString("billstatus")).toArray(String[]::new)));

        // The "post" scheme runs on the same four bills and fails; remark_tag names the operation
        // and entity.
        r = CalcSettleEngine.startSettle(scheme("post"), "aca");
        ThreadPools.awaitIdle();
        DynamicObject row = rows("id", r.get("reportIds")).get(0);
        assertEquals("50", row.getString("substatus"));
        assertEquals("操作执行存在失败项。执行单据数量：4个。", row.getString("remark"));
        assertTrue(row.getString("remarktag").contains("Operation post of cal_costadjustbill"));
    }

    @Test
    public void pluginStepsRunTheirClassesAndLinkStepsAskForConfirmation() throws Exception {
        // There is deliberately no idle wait here, so subprogress can be caught strictly between 0
        // and 100 while the first step runs.
        Map<String, Object> r = CalcSettleEngine.startSettle(scheme("plugins"), "aca");
        DynamicObjectCollection rows = rows("id", r.get("reportIds"));
        long refTask = rows.get(0).getLong("subid");
        int polled = waitFor(refTask, "subprogress", v -> !"0".equals(v)).getInt("subprogress");
        assertTrue("progress polled while running: " + polled, polled > 0 && polled < 100);
        assertEquals("40", waitFor(refTask, "substatus", "40"::equals).getString("substatus"));
        ThreadPools.awaitIdle();
        for (DynamicObject row : rows("id", r.get("reportIds"))) {
            // After the pools are idle, the polled sub-task ends at 40 and every other one at 70.
            // A row whose settleitem number is non-empty must have a jump page with that
            // sourcepage; an empty number must not appear as an empty sourcepage.
            assertEquals(row.getLong("subid") == refTask ? "40" : "70", row.getString("substatus"));
            String page = row.getString("page");
            assertEquals(row.getString("pages"), !page.isEmpty(), row.getString("pages").contains("\"sourcepage\":\"" + page + "\""));
            assertEquals("70", row.getString("status"));
        }
    }

    @Test
    public void parallelGroupRunsTogetherAndHoldsTheNextStep() {
        // t2 of getNextTask's result is the list of sub-tasks to run next; for report 802 it is
        // the parallel group 831 and 832, and 832 becomes substatus 12.
        List<DynamicObject> group = CalcSettleEngine.getNextTask(802L, 0L, "1", null).t2;
        assertEquals(Arrays.asList(831L, 832L), Arrays.asList(group.get(0).getLong("id"), group.get(1).getLong("id")));
        assertEquals("12", sub(832).getString("substatus"));
        // Finishing 831 alone returns a null t2 because 832 of the group is still open; finishing
        // 832 then releases step 833.
        assertNull(CalcSettleEngine.getNextTask(802L, 831L, "4", result("40", false)).t2);
        assertEquals(833L, CalcSettleEngine.getNextTask(802L, 832L, "4", result("40", false)).t2.get(0).getLong("id"));
    }

    @Test
    public void reportStatusFollowsTheSubTaskResults() {
        // result status, exemethod, report status, progress
        String[][] cases = {{"40", "10", "40", "100"}, {"30", "10", "30", "100"}, {"30", "20", "70", "0"}, {"70", "10", "70", "0"}, {"50", "10", "50", "0"}};
        // Each case reloads report 803 with one sub-task, 841, of the given exemethod and reports
        // its result. For example, result 30 gives report 30/100 with exemethod 10 but 70/0 with
        // exemethod 20.
        for (String[] c : cases) {
            HostRunner.load(JSON.parseObject("{cad_settlereport:[{id:803,costaccount:204,period:301,status:'20',entryentity:[{functype:'10',"
                    + "subentryentity:[{id:841,subfunctype:'10',settleitem:601,substatus:'12',exemethod:'" + c[1] + "'}]}]}]}"));
            CalcSettleEngine.getNextTask(803L, 841L, "4", result(c[0], false));
            DynamicObject row = sub(841);
            assertEquals(Arrays.toString(c), c[2] + "/" + c[3], row.getString("status") + "/" + row.getInt("progress"));
        }
    }

    @Test
    public void executionLogIsCutAtTheLastFullSentence() {
        // With a limit of 8 on the 9-character text, the first 8 characters are cut back to the
        // last "。", leaving 6. Text without a full stop is cut hard at the limit, and text within
        // the limit comes back unchanged.
        assertEquals("一二。三四。", CalcSettleEngine.truncateToSentence("一二。三四。五六七", 8));
        assertEquals("abcd", CalcSettleEngine.truncateToSentence("abcdefgh", 4));
        assertEquals("abc", CalcSettleEngine.truncateToSentence("abc", 4));
    }
}
