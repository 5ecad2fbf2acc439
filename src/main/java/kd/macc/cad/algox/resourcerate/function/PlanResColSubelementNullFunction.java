/*
 * Reduces one group of rows to at most one (costcenter, billno) row. The row is emitted only when
 * no row in the group has a positive subelement, and the first row of the group supplies its
 * values.
 */
package kd.macc.cad.algox.resourcerate.function;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 按计划资源归集单分组：没有任何一行匹配到成本子要素时输出该单据的成本中心、单号
 */
public class PlanResColSubelementNullFunction extends ReduceGroupFunction {

    private static final long serialVersionUID = 1L;

    @Override
    public RowMeta getResultRowMeta() {
        return new RowMeta(new Field[]{new Field("costcenter", DataType.LongType), new Field("billno", DataType.StringType)});
    }

    @Override
    public Iterator<Object[]> reduce(Iterator<Row> rows) {
        List<Object[]> result = new ArrayList<>(1);
        Object[] first = null;
        while (rows.hasNext()) {
            Row row = rows.next();
            Long subelement = row.getLong("subelement");
            // Any positive subelement stops the scan at once and returns the empty list, so the
            // group yields nothing. A null or zero subelement counts as unmatched.
            if (subelement != null && subelement > 0L) {
                return result.iterator();
            }
            if (first == null) {
                first = new Object[]{row.getLong("costcenter"), row.getString("billno")};
            }
        }
        // An empty group leaves first null and yields no row.
        if (first != null) {
            result.add(first);
        }
        return result.iterator();
    }
}
