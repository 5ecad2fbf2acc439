/*
 * Runs check items 711 and 712 through BillStateCheckActionTest.run against the manufacturing-fee
 * import data, comparing the results with the expected report lines. Before each test, load clears
 * the database, loads the import data, and adds three things: the two check items with their
 * plugin classes, a check task that enables both, and a sub-element expense row for org 100. Each
 * test then only adds what its own case needs, such as the multi-factory settings of the second
 * test.
 */
package kd.macc.cad.business.check;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.orm.impl.Database;
import kd.bos.runner.HostRunner;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Groups D and E: the checks that run the manufacturing-fee import of /data/mfgfee-import.json in check mode
 * (the would-be bills, nothing written) and compare its outcome with the collected bills / the org's mapping.
 */
public class MfgFeeSourceCheckActionTest {

    /**
     * Cost account 201 and period 301 are the ones the loaded import data is booked under; the
     * date range spans that period.
     */
    private static final String PARAM = "{org:100,costaccount:201,period:301,appNum:'sca',"
            + "startDate:'2026-11-01 00:00:00',endDate:'2026-11-30 23:59:59'}";

    @Before
    public void load() throws Exception {
        Database.reset();
        try (InputStream in = getClass().getResourceAsStream("/data/mfgfee-import.json")) {
            HostRunner.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
        // Maps the numbers MFGSRC and CENTERMANU to their plugin classes, and lets task 811 enable
        // both items, so that ids 711 and 712 can be run.
        HostRunner.load(JSON.parseObject("{cad_checkitem:[{id:711,number:'MFGSRC',plugin:'kd.macc.cad.business.check.MfgFeeCollectAndSourceDiffCheckAction'},"
                + "{id:712,number:'CENTERMANU',plugin:'kd.macc.cad.business.check.CenterManuCheckAction'}],"
                + "cad_checktask:[{id:811,caltype:'sca_wipcalwizards',appnum:'sca',entryentity:[{checkitem:711,isenable:true},{checkitem:712,isenable:true}]}],"
                + "cad_subelementexpense:[{id:1,org:100,appnum:'sca',expenseitem:8001}]}"));
    }

    @Test
    public void voucherRowsNotYetCollectedAreReportedPerCostCentreWithTheVoucherNumber() {
        // One line is expected for each of cost centres 1001 and 1002, both naming voucher V1. The
        // results are sorted so the comparison does not depend on the order they were reported in.
        assertEquals(Arrays.asList("MFGSRC:2:1001:费用项目【编号：E01，名称：Power】源单数据与归集的费用存在差异。源单单号：[V1]",
                "MFGSRC:2:1002:费用项目【编号：E01，名称：Power】源单数据与归集的费用存在差异。源单单号：[V1]"),
                BillStateCheckActionTest.run(PARAM, 711L).stream().sorted().collect(Collectors.toList()));
        // The check leaves the fee-bill table empty, so running it writes no manufacturing-fee
        // bill.
        assertEquals(0, QueryServiceHelper.query("cad_mfgfeebill", "id", null).size());
    }

    @Test
    public void multiFactoryCentreThatWouldGetFeesButHasNoProductionOrgIsReported() {
        // Turns multi-factory on for org 100 with centres 1001 and 1002, and makes org 110 its
        // production org with view permission for user 1. The centre-to-production-org mapping
        // lists only centre 1001.
        HostRunner.load(JSON.parseObject("{bos_org:[{id:110,number:'WS01',name:'Workshop 1'}],"
                + "cad_sysparam:[{id:1201,accountorg:100,appnum:'sca',enablemulfactory:true,costcenterentry:["
                + "{costcenter:1001,mfgfeebilltype:'SYS'},{costcenter:1002,mfgfeebilltype:'SYS'}]}],"
                + "bos_org_bizrelation:[{id:1301,fromorg:100,fromviewtype:'10',toorg:110,toviewtype:'04'}],"
                + "perm_userperm:[{id:96,user:1,org:110,app:'sca',entity:'cad_mfgfeebill',permitem:'view'}],"
                + "cad_centermanuorg:[{id:1401,org:100,manuorg:110,billstatus:'C',appnum:'sca',effectdate:'2026-01-01',"
                + "expdate:'2099-12-31',entryentity:[{costcenter:1001}]}]}"));
        // Because of that, only 1002 (CC02/Boiler), the centre left out of the mapping, is
        // reported.
        assertEquals(Arrays.asList("CENTERMANU:2:1002:“CC02/Boiler”未维护成本中心与生产组织对应表。"),
                BillStateCheckActionTest.run(PARAM, 712L));
    }
}
