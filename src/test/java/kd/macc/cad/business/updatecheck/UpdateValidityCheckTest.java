package kd.macc.cad.business.updatecheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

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
import kd.macc.cad.business.update.CostUpdateEstablishedHelper;
import kd.macc.cad.common.dto.UpdateParam;

/** Update validity checks run as the cost update runs them (CostUpdateEstablishedHelper.doCheck); data /data/update-check.json. */
public class UpdateValidityCheckTest {

    @Before
    public void load() throws Exception {
        // Every test writes its check results under task 950, so each starts from the fixture
        // alone; otherwise result() could read rows left by an earlier test.
        Database.reset();
        try (InputStream in = getClass().getResourceAsStream("/data/update-check.json")) {
            // Read as UTF-8 because the expected error texts compared below are Chinese.
            HostRunner.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    /** Runs the given check items for an update of keycol 501 from cost type 10 to 20; returns the failed keycols. */
    private static Set<Long> check(boolean allUpdate, Long... items) {
        UpdateParam p = new UpdateParam();
        p.setRc(RequestContext.get());
        p.setPageId("page1");
        p.setUpdatBillIds(Collections.singletonList(900L));
        p.setSrcCostTypeId(10L);
        p.setTarCostTypeId(20L);
        // result() looks results up by this task id, so the two must stay in step.
        p.setTaskId(950L);
        p.setIsAllUpdate(allUpdate);
        p.setKeyColIds(Collections.singleton(501L));
        p.setEffectTime(System.currentTimeMillis());
        p.setCheckItemIds(new HashSet<>(Arrays.asList(items)));
        p.setPurOutIds(Collections.singleton(661L));
        p.setResourceRateIds(Collections.singleton(671L));
        p.setResourceOutIds(new HashSet<>(Arrays.asList(681L, 682L)));
        // doCheck adds to this set the keycols it drops from the update.
        Set<Long> failed = new HashSet<>();
        CostUpdateEstablishedHelper.doCheck(p, failed);
        return failed;
    }

    /** "result: errordesc|errordesc" of the item's check result (entries sorted). */
    private static String result(long item) {
        // Results come back as one row per error entry, ordered by errordesc so the joined text is
        // stable. Each row repeats the header's checkresult.
        DynamicObjectCollection rows = QueryServiceHelper.query("cad_calccheckresult", "checkresult, entryentity.errordesc as errordesc",
                new QFilter("checkitem", "=", item).and("calctaskrecord", "=", 950L).toArray(), "entryentity.errordesc");
        // An item that wrote no result fails here, not with an index error at get(0).
        assertEquals(false, rows.isEmpty());
        StringBuilder sb = new StringBuilder(rows.get(0).getString("checkresult")).append(':');
        for (DynamicObject row : rows) {
            // A null errordesc still adds a "|", so one entry gives e.g. "2:text|".
            sb.append(row.getString("errordesc") == null ? "" : row.getString("errordesc")).append('|');
        }
        return sb.toString();
    }

    /**
     * Bill-status family: router settings of the updated keycols that are unaudited or disabled, unaudited purchase
     * price bills behind the calc prices, and unaudited outsourcing / resource-rate / resource-out bills among the ids
     * the update copies each fail the item; audited bills and bills of other keycols do not. No keycol is dropped.
     */
    @Test
    public void unauditedBillsOfTheUpdateFailTheirItems() {
        Set<Long> failed = check(false, 711L, 712L, 713L, 714L, 715L);

        String rs = result(711L);
        // Only containment is checked, since each description carries more text than the bill
        // code.
        assertTrue(rs, rs.startsWith("2:") && rs.contains("RS01") && rs.contains("RS04") && !rs.contains("RS02") && !rs.contains("RS03"));
        String pp = result(712L);
        assertTrue(pp, pp.startsWith("2:") && pp.contains("PP01") && !pp.contains("PP02"));
        String op = result(713L);
        assertTrue(op, op.startsWith("2:") && op.contains("OP01") && !op.contains("OP02"));
        String rr = result(714L);
        assertTrue(rr, rr.startsWith("2:") && rr.contains("RR01") && !rr.contains("RR02"));
        String ro = result(715L);
        assertTrue(ro, ro.startsWith("2:") && ro.contains("RO01") && !ro.contains("RO02"));
        // Items fail, yet no keycol is dropped from the update.
        assertTrue(failed.isEmpty());
    }

    /** A whole-cost-type update checks every router setting of the source cost type, whatever its keycol. */
    @Test
    public void allUpdateChecksEveryKeycol() {
        check(true, 711L);
        String rs = result(711L);
        // RS02 belongs to another keycol and now appears. RS03 was out even with the keycol filter
        // and must stay out.
        assertTrue(rs, rs.contains("RS01") && rs.contains("RS02") && !rs.contains("RS03"));
    }

    /**
     * Change-record rule: an audited, unprocessed change of a BOM setting / routing / rate / outsourcing price of the
     * updated keycols fails the item; processed, unaudited or other-keycol changes do not.
     */
    @Test
    public void unprocessedChangeFailsCalcIsOver() {
        check(false, 716L);
        // Compared verbatim, so this expects exactly one failing change entry and the helper's
        // exact wording.
        assertEquals("2:成本BOM设置编码BS09，发生了变动。|", result(716L));
    }

    /** Cost-account rule: every account of the target cost type must have standard costing enabled (sca). */
    @Test
    public void accountWithoutStandardCostingFails() {
        check(false, 717L);
        assertEquals("2:“CA2/Second book”未启用标准成本核算。|", result(717L));
    }
}
