/*
 * Collapses one group of resource rows into a single rate row. The first row supplies every field;
 * qty is then summed over all rows, and totalamount is summed once per distinct costdriverid.
 * planrate is that amount divided by qty, and the distinct resource ids are joined in first-seen
 * order into mulresource. getResultRowMeta and reduce both follow FIELDS, whose positions reduce
 * writes back by index.
 */
package kd.macc.cad.algox.resourcerate.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 按 组织+账簿+生产组织+期间+成本中心+成本子要素 计算计划资源费率：
 * 数量合计 qty，费用合计 totalamount（每个成本动因的费用只计一次），planrate = totalamount / qty，mulresource 为资源id逗号串
 */
public class PlanResRateCalcFunction extends ReduceGroupFunction {

    private static final long serialVersionUID = 1L;

    /**
     * Decimal places kept in planrate, rounded half up.
     */
    private static final int RATE_SCALE = 10;

    private static final String[] FIELDS = {"costdriverid", "resource", "resourceunit", "qty", "org", "costaccount", "manuorg", "period",
            "costcenter", "subelement", "costdriver", "totalamount", "element", "planrate", "mulresource"};

    @Override
    public RowMeta getResultRowMeta() {
        Field[] fields = new Field[FIELDS.length];
        for (int i = 0; i < FIELDS.length; i++) {
            String name = FIELDS[i];
            DataType type = "mulresource".equals(name) ? DataType.StringType
                    : "qty".equals(name) || "totalamount".equals(name) || "planrate".equals(name) ? DataType.BigDecimalType : DataType.LongType;
            fields[i] = new Field(name, type);
        }
        return new RowMeta(fields);
    }

    @Override
    public Iterator<Object[]> reduce(Iterator<Row> rows) {
        List<Object[]> result = new ArrayList<>(1);
        Object[] values = null;
        BigDecimal qty = BigDecimal.ZERO;
        Map<Long, BigDecimal> driverAmount = new HashMap<>(4);
        Set<Long> resources = new LinkedHashSet<>(8);
        while (rows.hasNext()) {
            Row row = rows.next();
            if (values == null) {
                values = new Object[FIELDS.length];
                for (int i = 0; i < FIELDS.length; i++) {
                    values[i] = row.get(FIELDS[i]);
                }
            }
            qty = qty.add(row.getBigDecimal("qty") == null ? BigDecimal.ZERO : row.getBigDecimal("qty"));
            // putIfAbsent keeps only the first totalamount seen for each cost driver, so rows
            // repeating a driver's amount are not added twice. A null driver id is one key too,
            // and a null amount counts as zero.
            driverAmount.putIfAbsent(row.getLong("costdriverid"), row.getBigDecimal("totalamount") == null ? BigDecimal.ZERO : row.getBigDecimal("totalamount"));
            // A null resource is kept as well and is appended as the text null.
            resources.add(row.getLong("resource"));
        }
        if (values == null) {
            return result.iterator();
        }
        BigDecimal amount = BigDecimal.ZERO;
        for (BigDecimal value : driverAmount.values()) {
            amount = amount.add(value);
        }
        StringBuilder mulresource = new StringBuilder();
        for (Long resource : resources) {
            // Every id is followed by a comma, the last one included; for example, resources 5 and
            // 7 give "5,7,".
            mulresource.append(resource).append(',');
        }
        // Indexes 3, 11, 13 and 14 are qty, totalamount, planrate and mulresource in FIELDS, so
        // reordering FIELDS must update them.
        values[3] = qty;
        values[11] = amount;
        // A zero quantity gives a zero rate instead of a division error; for example, amount 100
        // over qty 3 gives 33.3333333333.
        values[13] = qty.signum() == 0 ? BigDecimal.ZERO : amount.divide(qty, RATE_SCALE, RoundingMode.HALF_UP);
        values[14] = mulresource.toString();
        result.add(values);
        return result.iterator();
    }
}
