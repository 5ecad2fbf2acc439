/*
 * Runs one check action end to end. CalcCheckHelper.getCheckActionList builds actions from a
 * CalcCheckContext and check item ids, and execute performs the check. The result is then read
 * from cad_calccheckresult by the result id set on the context. The context's parameter JSON
 * carries the org, cost account, period, app and date range used by the check.
 */
package kd.macc.cad.business.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.Database;
import kd.bos.runner.HostRunner;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.check.AbstractCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckHelper;

import net.sf.json.JSONObject;

/**
 * The data layer under a check action: dotted selects with filters, DataSet union/groupBy/filter/leftJoin, and the
 * check result bill written back.
 */
public class AuxProdAllocCostDiffCheckActionTest {

    @Before
    public void load() throws Exception {
        Database.reset();
        try (InputStream in = getClass().getResourceAsStream("/data/auxprod-check.json")) {
            HostRunner.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    @Test
    public void reportsTheExpenseItemWhoseAllocationDiffersFromItsSources() {
        CalcCheckContext context = new CalcCheckContext();
        // The app number is set on the context and also carried in the parameter JSON.
        context.setAppNum("sca");
        // The written result rows are linked by 901, and the query below filters calctaskrecord by
        // it.
        context.setCheckResultId(901L);
        context.setCheckParamJs(JSONObject.fromObject("{org:100,costaccount:200,period:300,appNum:'sca',"
                + "startDate:'2026-11-01 00:00:00',endDate:'2026-11-30 23:59:59'}"));
        List<AbstractCalcCheckAction> actions = CalcCheckHelper.getCheckActionList(context,
                Collections.singletonList(701L), "sca_wipcalwizards", "sca");
        // One item id goes in and one action comes out.
        assertEquals(1, actions.size());
        actions.get(0).execute();

        DynamicObjectCollection rows = QueryServiceHelper.query("cad_calccheckresult",
                "checkresult, checkitem.number as item, entryentity.errordesc as errordesc",
                new kd.bos.orm.query.QFilter("calctaskrecord", "=", 901L).toArray());
        // Exactly one row comes back. Because the dotted entryentity fields return one row per
        // entry, this also means exactly one error entry.
        assertEquals(1, rows.size());
        DynamicObject row = rows.get(0);
        // 2 marks a failed check; the passing checks in the other tests read 1.
        assertEquals("2", row.getString("checkresult"));
        assertEquals("CI01", row.getString("item"));
        // The error text is passed as the failure message, so a mismatch shows what was actually
        // reported.
        assertTrue(row.getString("errordesc"), row.getString("errordesc").contains("EXP02/Water"));
    }
}
