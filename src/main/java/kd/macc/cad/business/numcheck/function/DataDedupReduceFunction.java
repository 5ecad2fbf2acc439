/*
 * Keeps one row per group by copying the first row's values into an array, consuming and ignoring
 * every later row of that group.
 */
package kd.macc.cad.business.numcheck.function;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class DataDedupReduceFunction extends ReduceGroupFunction {

    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta = null;

    public DataDedupReduceFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

    /**
     * An empty group yields an empty iterator, since nothing is added unless a row arrives. The
     * caller's RowMeta must match the width of the incoming rows, because the copied values are
     * returned under it.
     */
    public Iterator<Object[]> reduce(Iterator<Row> rows) {
        List<Object[]> objs = new ArrayList<Object[]>(1);
        while (rows.hasNext()) {
            Row row = rows.next();
            if (objs.isEmpty()) {
                int length = row.size();
                Object[] obj = new Object[length];
                for (int i = 0; i < length; i++) {
                    obj[i] = row.get(i);
                }
                objs.add(obj);
            }
        }
        return objs.iterator();
    }
}
