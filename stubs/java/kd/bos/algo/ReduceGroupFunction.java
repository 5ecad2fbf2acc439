// Stand-in for the Cosmic platform's kd.bos.algo.ReduceGroupFunction (written from this project's callers).
package kd.bos.algo;

import java.io.Serializable;
import java.util.Iterator;

// One call of reduce per group: the group's rows in, the result rows (laid out as getResultRowMeta) out.
public abstract class ReduceGroupFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract RowMeta getResultRowMeta();

    public abstract Iterator<Object[]> reduce(Iterator<Row> rows);
}
