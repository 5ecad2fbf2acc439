/*
 * Tests PlanCostCalcHelper.planCostCalc on production and outsourcing order lines. calc loads the
 * chosen sca_plancostcalclog rows and passes them on with the order entity and an auto flag. Each
 * log names an order entry, and for each line it can cost the helper writes an
 * sca_plancostcalcresult. It also writes the status, try count, operator and message back on the
 * log. entries lists a result's entry rows in seq order.
 */
package kd.macc.cad.business.calc;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.Database;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.HostRunner;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** Plan cost of the production/outsourcing order lines of /data/plan-cost.json, started from their calculation logs. */
public class PlanCostCalcHelperTest {

    @Before
    public void load() throws Exception {
        Database.reset();
        try (InputStream in = getClass().getResourceAsStream("/data/plan-cost.json")) {
            HostRunner.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    private static String num(DynamicObject row, String field) {
        // Trailing zeros are stripped, so 150.00 compares as 150 and 1.9047619048 keeps its scale.
        return row.getBigDecimal(field).stripTrailingZeros().toPlainString();
    }

    private static void calc(String entity, boolean auto, Long... logIds) {
        DynamicObject[] logs = BusinessDataServiceHelper.load("sca_plancostcalclog", "id,orderentryid,accountcosttype,org,releasedate",
                new QFilter("id", "in", Arrays.asList(logIds)).toArray());
        PlanCostCalcHelper.planCostCalc(entity, Arrays.asList(logs), auto);
    }

    /** calcbasis:material or resource@subelement qty x price = amount of each entry row. */
    private static String entries(long resultId) {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject e : QueryServiceHelper.query("sca_plancostcalcresult", "entryentity.calcbasis basis,entryentity.submaterial mat,"
                + "entryentity.resource res,entryentity.subelement sub,entryentity.needqty qty,entryentity.price price,"
                + "entryentity.needamount amount", new QFilter("id", "=", resultId).toArray(), "entryentity.seq")) {
            // Material and resource ids are added together, and in these rows one of them is 0. So
            // 1:3 is material 3 with basis 1, and 0:801 is resource 801 with basis 0.
            sb.append(e.getString("basis")).append(':').append(e.getLong("mat") + e.getLong("res")).append('@').append(e.getLong("sub"))
                    .append(' ').append(num(e, "qty")).append('x').append(num(e, "price")).append('=').append(num(e, "amount")).append(", ");
        }
        return sb.toString();
    }

    @Test
    public void writesTheComponentAndRoutingCostOfEachOrderLine() {
        // Three logs, 61, 62 and 63, are run in one call with auto off.
        calc("pom_mftorder", false, 61L, 62L, 63L);
        // 5001 is an existing result for the same line, so the filter picks the newly written one.
        DynamicObject result = QueryServiceHelper.queryOne("sca_plancostcalcresult", "id,billstatus,keycol,planqty,effectdate",
                new QFilter("orderentryid", "=", 3101L).and("id", "!=", 5001L).toArray());
        assertEquals("B/1_0_0_0_0_0_0/10.5/2026-11-15", result.getString("billstatus") + "/" + result.getString("keycol") + "/"
                + num(result, "planqty") + "/" + String.format("%tF", result.getDate("effectdate")));
        // Steel at 4+1, the by-product Scrap negated, Paint without a price; 0.5 h = 30 min at 2 per unit: 30 x 10.5 base qty,
        // cost 60 x 10 ordered
        assertEquals("1:3@8001 30x5=150, 1:4@8001 -5x2=-10, 1:5@8001 2x0=0, 0:801@8002 315x1.9047619048=600, ", entries(result.getLong("id")));
        // The earlier result 5001 is given an expiry date equal to the new result's effective
        // date.
        DynamicObject old = QueryServiceHelper.queryOne("sca_plancostcalcresult", "expdate", new QFilter("id", "=", 5001L).toArray());
        assertEquals("2026-11-15", String.format("%tF", old.getDate("expdate")));
        assertEquals(2, QueryServiceHelper.query("sca_plancostcalcresult", "id", null).size());

        StringBuilder log = new StringBuilder();
        // id < 64 covers logs 61 to 63 and leaves out the logs of the other tests.
        QueryServiceHelper.query("sca_plancostcalclog", "status,trytimes,operator,execlog", new QFilter("id", "<", 64L).toArray(), "id")
                .forEach(r -> log.append(r.getString("status")).append('/').append(r.getInt("trytimes")).append('/')
                        .append(r.getLong("operator")).append('/').append(r.getString("execlog")).append('\n'));
        // no result for the missing line 3103, nor for 3102 whose components are all optional (its log reads like 3103's: a slip)
        assertEquals("02/2/7/当前工单对应的组件清单 Paint未在物料成本信息中获取到价格。\n"
                + "02/1/7/当前工单已被删除或单据状态及计划状态不等于已审核或已下达，不生成计划成本计算结果单。\n"
                + "02/1/7/当前工单已被删除或单据状态及计划状态不等于已审核或已下达，不生成计划成本计算结果单。\n", log.toString());
    }

    @Test
    public void outsourcedOrderAddsTheProcessingFeeAndPricesComponentsByTheirDimension() {
        // Log 64 is run alone with auto on.
        calc("om_mftorder", true, 64L);
        DynamicObject result = QueryServiceHelper.queryOne("sca_plancostcalcresult", "id,billtype,effectdate",
                new QFilter("orderentryid", "=", 4101L).toArray());
        assertEquals("om_mftorder", result.getString("billtype"));
        // Paint is priced by material + auxiliary property (the simulation cost type's dimension); fee 3 and extra 0.5 per unit
        assertEquals("1:5@8001 20x6=120, 0:1@8003 10x3=30, 0:1@8004 10x0.5=5, ", entries(result.getLong("id")));
        DynamicObject log = QueryServiceHelper.queryOne("sca_plancostcalclog", "status,operator,execlog", new QFilter("id", "=", 64L).toArray());
        // The operator is 0 here, while the run with auto off above recorded 7.
        assertEquals("02/0/执行成功", log.getString("status") + "/" + log.getLong("operator") + "/" + log.getString("execlog"));
    }

    @Test
    public void orderByOperationTakesTheResourcesOfItsReleasedProcessPlan() {
        calc("pom_mftorder", false, 65L);
        DynamicObject result = QueryServiceHelper.queryOne("sca_plancostcalcresult", "id", new QFilter("orderentryid", "=", 3301L).toArray());
        // OP-1 (released operation): 15 min at 2 per unit, x 4; OP-0's operation is not released
        assertEquals("0:801@8002 60x2=120, ", entries(result.getLong("id")));
        // The line still gets a result with its routing cost, and the log records the empty
        // component list.
        assertEquals("当前工单对应的组件清单为空。", QueryServiceHelper.queryOne("sca_plancostcalclog", "execlog",
                new QFilter("id", "=", 65L).toArray()).getString("execlog"));
    }
}
