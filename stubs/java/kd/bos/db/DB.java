// Stand-in for the Cosmic platform's kd.bos.db.DB (written from this project's callers).
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.impl.Sources;
import kd.bos.id.ID;
import kd.bos.orm.impl.Database;

// Raw SQL and id generation. Every route is the one stand-in database (kd.bos.orm.impl.Database);
// parameters (plain values or SqlParameter) are bound in order of the '?' marks.
public final class DB {
    private DB() {
    }

    private static List<Object> values(Object[] params) {
        List<Object> values = new ArrayList<>();
        for (Object p : params == null ? new Object[0] : params) {
            values.add(p instanceof SqlParameter ? ((SqlParameter) p).getValue() : p);
        }
        return values;
    }

    private static String strip(String sql) {
        String s = sql.trim();
        return s.endsWith(";") ? s.substring(0, s.length() - 1) : s;
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        executeBatch(route, sql, java.util.Collections.singletonList(params));
        return true;
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        Connection c = Database.current();
        synchronized (c) {
            return executeBatch(c, sql, paramsList);
        }
    }

    private static int[] executeBatch(Connection c, String sql, List<Object[]> paramsList) {
        try (PreparedStatement ps = c.prepareStatement(strip(sql))) {
            for (Object[] params : paramsList) {
                List<Object> values = values(params);
                for (int i = 0; i < values.size(); i++) {
                    ps.setObject(i + 1, Database.toDb(values.get(i)));
                }
                ps.addBatch();
            }
            return paramsList.isEmpty() ? new int[0] : ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "] " + (paramsList.isEmpty() ? "" : Arrays.toString(paramsList.get(0))), e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return Sources.query(strip(sql), values(params), null);
    }

    public static long genLongId(String tableName) {
        return ID.genLongId();
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = ID.genLongId();
        }
        return ids;
    }
}
