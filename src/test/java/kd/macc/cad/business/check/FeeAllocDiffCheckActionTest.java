package kd.macc.cad.business.check;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.orm.impl.Database;
import kd.bos.runner.HostRunner;

/**
 * Basic-production, centre-inner and collect-vs-allocation reconciliations of the manufacturing fees.
 */
public class FeeAllocDiffCheckActionTest {

    /**
     * These items run with no startDate or endDate, on org, cost account and period alone.
     */
    private static final String PARAM = "{org:100,costaccount:200,period:300,appNum:'sca'}";

    @Before
    public void load() throws Exception {
        // Reset before each test so the three reconciliations read only check-feealloc-diff.json.
        Database.reset();
        try (InputStream in = getClass().getResourceAsStream("/data/check-feealloc-diff.json")) {
            HostRunner.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    /** Centre fees + confirmed non-prod and aux allocations to basic centres, only where a basic standard exists. */
    @Test
    public void basicAllocationIsComparedWithTheSourcesOfCentresThatHaveAStandard() {
        // Item 741 lists each side's bill numbers after the message; NP1 is the source here.
        assertEquals(Arrays.asList("BASICPROD:2:503:基本生产分配单下，费用项目“EXP02/Water”导入金额与源单金额不一致。"
                + "基本生产分配单单号：[B2];非生产分配单单号：[NP1];"), BillStateCheckActionTest.run(PARAM, 741L));
    }

    /** Fees with a cost object or of centres without a standard, plus basic allocation, vs the centre-inner bills. */
    @Test
    public void centreInnerAllocationIsComparedWithTheFeesLeftOutOfTheBasicAllocation() {
        // Item 742 on the same data lists the centre-inner bill CO2 against the sources MF6 and
        // NP1.
        assertEquals(Arrays.asList("INNERPROD:2:503:成本中心内分配单下，费用项目“EXP02/Water”导入金额与源单金额不一致。"
                + "成本中心内分配单单号：[CO2];制造费用归集单单号：[MF6];非生产分配单单号：[NP1];"),
                BillStateCheckActionTest.run(PARAM, 742L));
    }

    /** A fee no allocation points to, and an allocation whose source fee is gone, both fail. */
    @Test
    public void collectedFeesWithoutAllocationAndAllocationsWithoutFeeAreReported() {
        // An empty number means no bill on that side: MF7 has no allocation, and NP2 no surviving
        // source fee.
        assertEquals(Arrays.asList(
                "COLLALLOC:2:501:费用项目“编码：EXP01，名称：Power”归集的费用与分配单存在差异，归集单单号：MF7、分配单单号：。",
                "COLLALLOC:2:501:费用项目“编码：EXP02，名称：Water”归集的费用与分配单存在差异，归集单单号：、分配单单号：NP2。"),
                BillStateCheckActionTest.run(PARAM, 743L));
    }
}
