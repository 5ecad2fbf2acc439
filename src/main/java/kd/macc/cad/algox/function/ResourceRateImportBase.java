/*
 * A reduce-group function that averages one rate column over the distinct periods of a group and
 * emits at most one row. The constructor reads the cost type's currency to fix the decimal scale,
 * then builds the output schema from the field names the subclass passes in. reduce sums the rates
 * and divides by the number of distinct period values. It then asks the subclass hook accept
 * whether to keep the group, and toResult how to shape the row.
 */
package kd.macc.cad.algox.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.CostTypeHelper;

/**
 * 资源费率引入：一组(组织、账簿、生产组织、币别、成本中心、工作中心、要素、子要素、资源)的各期间费率取期间平均值，
 * 按成本类型本位币单价精度保留小数
 */
abstract class ResourceRateImportBase extends ReduceGroupFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta resultRowMeta;
    private final String rateField;
    private final int precision;

    ResourceRateImportBase(long costTypeId, String rateField, String[] outFields) {
        this.rateField = rateField;
        DynamicObject costType = QueryServiceHelper.queryOne("cad_costtype", "currency",
                new QFilter("id", "=", costTypeId).toArray());
        // Uses 10 decimal places when the cost type row is missing; otherwise it uses the price
        // precision of that cost type's currency.
        this.precision = costType == null ? 10 : CostTypeHelper.getPriceprecision(costType.getLong("currency"));
        Field[] fields = new Field[outFields.length];
        for (int i = 0; i < outFields.length; i++) {
            // The last output field holds the averaged rate, so it is BigDecimal; every earlier
            // field is an id typed Long. Subclasses must therefore list the rate column last.
            fields[i] = new Field(outFields[i], i == outFields.length - 1 ? DataType.BigDecimalType : DataType.LongType);
        }
        this.resultRowMeta = new RowMeta(fields);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }

    @Override
    public Iterator<Object[]> reduce(Iterator<Row> rows) {
        List<Object[]> result = new ArrayList<>(1);
        BigDecimal total = BigDecimal.ZERO;
        Set<Object> periods = new HashSet<>(16);
        Row last = null;
        while (rows.hasNext()) {
            last = rows.next();
            BigDecimal rate = last.getBigDecimal(rateField);
            // A null rate adds nothing, but its period still counts in the divisor: rates 3 and
            // null in two periods give 3/2 = 1.5. Two rows in the same period both add to the
            // total but count once, so 2 and 4 in one period give 6.
            total = rate == null ? total : total.add(rate);
            periods.add(last.get("period"));
        }
        // An empty group emits nothing, which also avoids dividing by zero periods.
        if (last == null) {
            return result.iterator();
        }
        BigDecimal rate = total.divide(BigDecimal.valueOf(periods.size()), precision, RoundingMode.HALF_UP);
        // The output identity values are read only from the last row, so the grouping keys must
        // make them equal across the group.
        if (!accept(last, rate)) {
            return result.iterator();
        }
        result.add(toResult(last, rate));
        return result.iterator();
    }

    /** 是否输出该组 */
    boolean accept(Row row, BigDecimal rate) {
        // The default keeps every group; subclasses override this to drop groups.
        return true;
    }

    /**
     * The returned array must follow the order of the outFields passed to the constructor.
     */
    abstract Object[] toResult(Row row, BigDecimal rate);
}
