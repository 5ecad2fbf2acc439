// Stand-in for the Cosmic platform's kd.bos.algox.DataSetX (written from this project's callers).
package kd.bos.algox;

import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;

public interface DataSetX {
    RowMeta getRowMeta();

    DataSetX filter(String expr);

    DataSetX distinct(String... fields);

    DataSetX addFields(Field[] fields, Object[] values);

    GroupBy groupBy(String[] fields);

    JoinDataSetX join(DataSetX other);

    JoinDataSetX leftJoin(DataSetX other);

    void output(DataSetOutput output);

    interface GroupBy {
        DataSetX reduceGroup(ReduceGroupFunction func);

        DataSetX sum(String field);
    }

    // select ends the join: no finish() step for DataSetX
    interface JoinDataSetX {
        JoinDataSetX on(String leftField, String rightField);

        DataSetX select(String[] leftFields, String[] rightFields);
    }
}
