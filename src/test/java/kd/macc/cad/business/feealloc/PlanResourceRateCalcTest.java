/*
 * Checks the planned resource rate run for one plan scheme and period against a fixture that is
 * loaded fresh before each test. Each test builds the same import parameter, runs the calculation,
 * and reads back the single generated rate row. The plan rate in that row is the plan fees divided
 * by the resource quantity. One test first changes a plan resource bill's unit to show that its
 * quantity is dropped and reported.
 */
package kd.macc.cad.business.feealloc;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.math.BigDecimal;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.Database;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.HostRunner;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;

/** Planned resource rates of plan scheme 71 (/data/feealloc.json): plan fees of a centre over its resources' minutes. */
public class PlanResourceRateCalcTest {

    @Before
    public void load() throws Exception {
        // Resetting before loading keeps rows written by an earlier test, such as the saved unit
        // change or generated rates, from leaking into the next test.
        Database.reset();
        try (InputStream in = getClass().getResourceAsStream("/data/feealloc.json")) {
            HostRunner.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    private static String run() {
        MfgFeeAllocImportParam param = new MfgFeeAllocImportParam();
        param.setOrg(100L);
        param.setCostaccount(201L);
        param.setAppnum("sca");
        param.setManuorg(new ArrayList<>());
        param.setPlanscheme(71L);
        param.getCalcPeriodMap().put(301L, "2026-11");
        // Org 100, cost account 201, scheme 71 and period 301 must match the fixture. The returned
        // string is the summary message, which the tests compare word for word.
        return new PlanResourceRateCalcService().resourceRateCalc(param, "p1");
    }

    private static DynamicObject rate() {
        DynamicObjectCollection rates = QueryServiceHelper.query("cad_resourcplanrate",
                "costcenter,element,subelement,amount,resourceunit,qty,planrate,billstatus,resource.fbasedataid res", null);
        // Exactly one rate row is expected, so calling this after a second run proves that the
        // rerun replaced the period's rows instead of adding to them.
        assertEquals(1, rates.size());
        return rates.get(0);
    }

    @Test
    public void planRate() {
        assertEquals("2026-11生成了1张单据。", run());
        // 600 of plan fees on sub-element 72 over 5 hours + 100 minutes of resource 1401 = 1.5 per minute
        DynamicObject rate = rate();
        assertEquals(506L, rate.getLong("costcenter"));
        assertEquals(71L, rate.getLong("element"));
        assertEquals(9L, rate.getLong("resourceunit"));
        // qty 400 is the 5 hours taken as 300 minutes plus the 100 minutes. Values are compared
        // with compareTo, so a scale difference such as 1.50 against 1.5 does not fail.
        assertEquals(0, new BigDecimal("400").compareTo(rate.getBigDecimal("qty")));
        assertEquals(0, new BigDecimal("1.5").compareTo(rate.getBigDecimal("planrate")));
        assertEquals(1401L, rate.getLong("res"));
        // a second run replaces the period's rates
        run();
        rate();
    }

    /** A resource quantity in a unit that cannot be turned into minutes is left out and reported. */
    @Test
    public void unitNotConvertible() {
        // Giving bill 1502 unit 99 and saving it makes its quantity unconvertible before the run.
        DynamicObject pr2 = BusinessDataServiceHelper.loadSingle(1502L, "cad_planresource");
        pr2.set("resourceunit", 99L);
        SaveServiceHelper.save(new DynamicObject[]{pr2});
        run();
        // A rate of 2 fits the same 600 of fees over the 300 minutes that remain once that bill's
        // quantity is left out.
        assertEquals(0, new BigDecimal("2").compareTo(rate().getBigDecimal("planrate")));
        DynamicObjectCollection details = QueryServiceHelper.query("cad_allocreport", "entryentity.detail detail",
                new QFilter("entryentity.checkno", "=", "4").toArray());
        // The report entries with check number 4 are read, and the message is taken from the last
        // of them.
        assertEquals("计划资源归集单【PR2】对应的资源单位无法转换成【分】。", details.get(details.size() - 1).getString("detail"));
    }
}
