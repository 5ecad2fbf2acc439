// Stand-in for the Cosmic platform's algo sources: rows read from the one entity database (stub-internal).
package kd.bos.algo.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.orm.impl.Database;
import kd.bos.orm.impl.OrmQuery;
import kd.bos.orm.query.QFilter;

public final class Sources {
    private static final Map<String, DataSet> CACHE = new ConcurrentHashMap<>();

    private Sources() {
    }

    /** Rows of a SQL query on the entity database; columns named by names, or by the lower-cased labels. */
    public static MemDataSet query(String sql, List<?> params, List<String> names) {
        Connection c = Database.current();
        synchronized (c) {
            return read(c, sql, params, names);
        }
    }

    private static MemDataSet read(Connection c, String sql, List<?> params, List<String> names) {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.size(); i++) {
                ps.setObject(i + 1, Database.toDb(params.get(i)));
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                int n = md.getColumnCount();
                List<String> labels = new ArrayList<>();
                List<DataType> types = new ArrayList<>();
                for (int i = 1; i <= n; i++) {
                    labels.add(names != null ? names.get(i - 1) : md.getColumnLabel(i).toLowerCase());
                    types.add(Values.typeOfSql(md.getColumnType(i)));
                }
                List<Object[]> rows = new ArrayList<>();
                while (rs.next()) {
                    Object[] r = new Object[n];
                    for (int i = 0; i < n; i++) {
                        r[i] = Values.fromDb(rs.getObject(i + 1));
                    }
                    rows.add(r);
                }
                return new MemDataSet(MemDataSet.meta(labels, types), rows);
            }
        } catch (SQLException e) {
            throw new AlgoException(e.getMessage() + " [" + sql + "] " + params);
        }
    }

    /** The rows an ORM query returns (the same SQL as QueryServiceHelper.query), columns named as selected. */
    public static MemDataSet orm(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        OrmQuery q = OrmQuery.of(entityName, selectFields, filters, orderBys, top);
        return query(q.sql, q.params, q.columns);
    }

    /** An input's rows; several inputs are read one after another into one DataSet. */
    public static MemDataSet read(Input... inputs) {
        MemDataSet all = null;
        for (Input in : inputs) {
            MemDataSet ds;
            if (in instanceof OrmInput) {
                OrmInput o = (OrmInput) in;
                ds = orm(o.getEntityName(), o.getSelectFields(), o.getFilters(), null, -1);
            } else {
                ds = (MemDataSet) ((DataSetInput) in).getDataSet().copy();
            }
            all = all == null ? ds : (MemDataSet) all.union(ds);
        }
        return all;
    }

    /** Parks a DataSet's rows under a new cache id (for services that hand rows over by cache id). */
    public static String cache(DataSet ds) {
        String id = java.util.UUID.randomUUID().toString();
        CACHE.put(id, ds.copy());
        return id;
    }

    public static DataSet cached(String cacheId) {
        DataSet ds = CACHE.get(cacheId);
        if (ds == null) {
            throw new AlgoException("no cached DataSet " + cacheId);
        }
        return ds.copy();
    }
}
