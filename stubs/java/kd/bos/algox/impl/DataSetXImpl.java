// Stand-in for the Cosmic platform's AlgoX engine: a DataSetX run in process over the algo DataSet (stub-internal).
package kd.bos.algox.impl;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.MemDataSet;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.DataSetX;

// Each step is evaluated when declared; output hands the rows to the session for readDataSet.
public class DataSetXImpl implements DataSetX {
    private final JobSessionImpl session;
    private final MemDataSet ds;

    DataSetXImpl(JobSessionImpl session, DataSet ds) {
        this.session = session;
        // Only a MemDataSet source works here: any other DataSet fails this cast.
        this.ds = (MemDataSet) ds;
    }

    private DataSetX of(DataSet result) {
        return new DataSetXImpl(session, result);
    }

    public RowMeta getRowMeta() {
        return ds.getRowMeta();
    }

    public DataSetX filter(String expr) {
        return of(ds.filter(expr));
    }

    // the distinct values of the fields (all fields when none are named)
    public DataSetX distinct(String... fields) {
        return of((fields.length == 0 ? ds.copy() : ds.select(fields)).distinct());
    }

    public DataSetX addFields(Field[] fields, Object[] values) {
        return of(ds.addConstants(fields, values));
    }

    public GroupBy groupBy(String[] fields) {
        return new GroupBy() {
            public DataSetX reduceGroup(ReduceGroupFunction func) {
                return of(ds.reduceGroup(fields, func));
            }

            public DataSetX sum(String field) {
                return of(ds.groupBy(fields).sum(field).finish());
            }
        };
    }

    private JoinDataSetX join(DataSetX other, JoinType type) {
        JoinDataSet join = new MemDataSet.Join(ds, ((DataSetXImpl) other).ds, type);
        return new JoinDataSetX() {
            public JoinDataSetX on(String leftField, String rightField) {
                join.on(leftField, rightField);
                return this;
            }

            public DataSetX select(String[] leftFields, String[] rightFields) {
                return of(join.select(leftFields, rightFields).finish());
            }
        };
    }

    public JoinDataSetX join(DataSetX other) {
        return join(other, JoinType.INNER);
    }

    public JoinDataSetX leftJoin(DataSetX other) {
        return join(other, JoinType.LEFT);
    }

    public void output(DataSetOutput output) {
        // The rows are stored at once, before commit, whereas the platform's AlgoX runs the job
        // and fills the output only on commit.
        session.put(output.getId(), ds);
    }
}
