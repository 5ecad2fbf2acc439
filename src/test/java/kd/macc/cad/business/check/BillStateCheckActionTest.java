/*
 * Tests the bill-state checks and provides run, the helper the other check tests call. run builds
 * a context with a result id and parameter JSON, executes every action built for the item ids, and
 * returns one string per result row, sorted by item number. Rows are looked up by result id, so a
 * test that runs several checks in one database gives each run its own id.
 */
package kd.macc.cad.business.check;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.Database;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.HostRunner;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.check.AbstractCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckHelper;

import net.sf.json.JSONObject;

/**
 * The bill-state gates (unconfirmed allocation bills, unaudited collection bills, unaudited import schemes).
 */
public class BillStateCheckActionTest {

    @Before
    public void load() throws Exception {
        Database.reset();
        try (InputStream in = getClass().getResourceAsStream("/data/check-billstate.json")) {
            HostRunner.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    /** Runs the items as the check service does and returns "item:result:costcenter:errordesc" per result row. */
    static List<String> run(String param, Long... items) {
        // 901 is the default result id.
        return run(901L, param, items);
    }

    static List<String> run(long resultId, String param, Long... items) {
        CalcCheckContext context = new CalcCheckContext();
        // The rows are read back by this id afterwards, so a second run with the same id in one
        // test would see both runs' rows.
        context.setCheckResultId(resultId);
        context.setCheckParamJs(JSONObject.fromObject(param));
        for (AbstractCalcCheckAction action : CalcCheckHelper.getCheckActionList(context, Arrays.asList(items),
                "sca_wipcalwizards", context.getAppNum())) {
            action.execute();
        }
        List<String> lines = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_calccheckresult", "checkitem.number as item, checkresult,"
                + "entryentity.costcenter as cc, entryentity.errordesc as errordesc",
                new QFilter("calctaskrecord", "=", resultId).toArray(), "checkitem.number")) {
            // A passing item has no error entry, so cc reads 0 and errordesc null, as in
            // IMPSCH:1:0:null.
            lines.add(row.getString("item") + ":" + row.getString("checkresult") + ":" + row.getLong("cc") + ":"
                    + row.getString("errordesc"));
        }
        return lines;
    }

    /**
     * The closing brace is left off so a test can append more keys, such as costobjects, before
     * closing it.
     */
    private static final String PARAM = "{org:100,costaccount:200,period:300,appNum:'sca',"
            + "startDate:'2026-11-01 00:00:00',endDate:'2026-11-30 23:59:59'";

    @Test
    public void unconfirmedAllocationBillsOfThePeriodFailWithTheirCostCentre() {
        // Two items, and each fails with its own cost centre, 501 and 502.
        assertEquals(Arrays.asList("AUXCONF:2:501:单据“AP1”未确认。", "COCONF:2:502:单据“CO1”未确认。"),
                run(PARAM + "}", 701L, 702L));
    }

    @Test
    public void unauditedCollectBillsAreLimitedToThePeriodAndTheChosenCostObjects() {
        // costobjects narrows the check to cost object 901.
        assertEquals(Arrays.asList("FACTAUDIT:2:502:单据“FO1”未审核。"), run(PARAM + ",costobjects:[901]}", 703L));
    }

    @Test
    public void auditedImportSchemesPass() {
        // A passing item gives result 1 with no cost centre or message.
        assertEquals(Arrays.asList("IMPSCH:1:0:null"), run(PARAM + "}", 704L));
    }
}
