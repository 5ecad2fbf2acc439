package kd.macc.cad.common.helper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Filters and queries with very large IN lists, split into batches. */
public class InFilterHelper {

    private static final int QUERY_BATCH = 100000;

    /** field op values, split into batches: OR-ed for "in", AND-ed for "not in". */
    public static QFilter getQFilterByBachSize(String field, List<?> values, String op, int batchSize) {
        boolean notIn = "not in".equalsIgnoreCase(op.trim());
        QFilter result = null;
        for (int from = 0; from < values.size() || result == null; from += batchSize) {
            List<?> batch = values.subList(from, Math.min(from + batchSize, values.size()));
            QFilter one = new QFilter(field, op, batch);
            result = result == null ? one : (notIn ? result.and(one) : result.or(one));
        }
        return result;
    }

    /** Rows of the entity matching the filter whose inField is one of the values, queried batch by batch. */
    public static DataSet queryDataSetIn(String entity, String fields, QFilter filter, String inField, List<?> values) {
        DataSet result = null;
        for (int from = 0; from < values.size() || result == null; from += QUERY_BATCH) {
            List<?> batch = values.subList(from, Math.min(from + QUERY_BATCH, values.size()));
            QFilter[] filters = {filter, new QFilter(inField, "in", batch)};
            DataSet ds = QueryServiceHelper.queryDataSet("InFilterHelper.queryDataSetIn." + entity, entity, fields,
                    filters, null);
            result = result == null ? ds : result.union(ds);
        }
        return result;
    }
}
