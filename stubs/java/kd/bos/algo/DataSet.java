// Stand-in for the Cosmic platform's kd.bos.algo.DataSet (written from this project's callers).
package kd.bos.algo;

import java.util.Iterator;

// A lazily evaluated set of rows; read once (iterate or copy() first), close when done.
// Expression strings use the algo expression language (==, !=, is null, in (...), case when ... end).
public interface DataSet extends Iterator<Row>, Iterable<Row>, AutoCloseable {
    RowMeta getRowMeta();

    DataSet select(String fields);

    DataSet select(String... fields);

    DataSet filter(String expr);

    DataSet filter(FilterFunction func);

    // same as filter(expr)
    DataSet where(String expr);

    DataSet addField(String expr, String alias);

    DataSet addFields(String[] exprs, String[] aliases);

    DataSet addNullField(String... fields);

    DataSet removeFields(String... fields);

    GroupbyDataSet groupBy(String[] fields);

    JoinDataSet join(DataSet other);

    JoinDataSet join(DataSet other, JoinType type);

    JoinDataSet leftJoin(DataSet other);

    JoinDataSet rightJoin(DataSet other);

    DataSet union(DataSet... others);

    DataSet orderBy(String[] fields);

    DataSet distinct();

    DataSet copy();

    DataSet executeSql(String sql);

    int count(String field, boolean distinct);

    void print(boolean all);

    boolean isEmpty();

    @Override
    default Iterator<Row> iterator() {
        return this;
    }

    @Override
    void close();
}
