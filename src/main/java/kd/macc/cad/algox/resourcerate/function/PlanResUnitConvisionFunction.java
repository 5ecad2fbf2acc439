/*
 * Passes every row of a group through one by one and converts its qty to minutes according to
 * resourceunit. Seconds are divided by 60 at ten decimal places, hours are multiplied by 60, and
 * minutes are kept. Output values are copied from the input by the FIELDS names, with index 6
 * holding resourceunit and index 7 holding qty.
 */
package kd.macc.cad.algox.resourcerate.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 资源数量统一换算为分钟：秒（8）/60，小时（10）*60，分钟（9）不变；其余单位无法换算，资源单位置为 0
 */
public class PlanResUnitConvisionFunction extends ReduceGroupFunction {

    private static final long serialVersionUID = 1L;

    /**
     * Unit ids are compared with resourceunit using equals, so a null unit matches none of them.
     */
    static final Long UNIT_SECOND = 8L;

    static final Long UNIT_MINUTE = 9L;

    static final Long UNIT_HOUR = 10L;

    private static final String[] FIELDS = {"org", "resourceid", "billno", "manuorg", "costcenter", "resource", "resourceunit", "qty", "costdriverid", "subelement"};

    @Override
    public RowMeta getResultRowMeta() {
        Field[] fields = new Field[FIELDS.length];
        for (int i = 0; i < FIELDS.length; i++) {
            DataType type = "billno".equals(FIELDS[i]) ? DataType.StringType : "qty".equals(FIELDS[i]) ? DataType.BigDecimalType : DataType.LongType;
            fields[i] = new Field(FIELDS[i], type);
        }
        return new RowMeta(fields);
    }

    @Override
    public Iterator<Object[]> reduce(Iterator<Row> rows) {
        List<Object[]> result = new ArrayList<>(16);
        while (rows.hasNext()) {
            Row row = rows.next();
            Object[] values = new Object[FIELDS.length];
            for (int i = 0; i < FIELDS.length; i++) {
                values[i] = row.get(FIELDS[i]);
            }
            Long unit = row.getLong("resourceunit");
            // A null qty is treated as zero.
            BigDecimal qty = row.getBigDecimal("qty") == null ? BigDecimal.ZERO : row.getBigDecimal("qty");
            if (UNIT_SECOND.equals(unit)) {
                // For example, 90 seconds become 1.5000000000 minutes, and 2 hours become 120
                // minutes.
                qty = qty.divide(new BigDecimal("60"), 10, RoundingMode.HALF_UP);
            } else if (UNIT_HOUR.equals(unit)) {
                qty = qty.multiply(new BigDecimal("60"));
            } else if (!UNIT_MINUTE.equals(unit)) {
                values[6] = 0L;
                result.add(values);
                continue;
            }
            // Every converted row reports the minute unit.
            values[6] = UNIT_MINUTE;
            values[7] = qty;
            result.add(values);
        }
        return result.iterator();
    }
}
