// Stand-in for the Cosmic platform's kd.bos.db.DB (written from this project's callers).
package kd.bos.db;

import java.util.List;

import kd.bos.algo.DataSet;

// Raw SQL and id generation on the database named by the route.
public final class DB {
    private DB() {
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        throw new UnsupportedOperationException("data layer: see issue 3");
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        throw new UnsupportedOperationException("data layer: see issue 3");
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        throw new UnsupportedOperationException("data layer: see issue 3");
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        throw new UnsupportedOperationException("data layer: see issue 3");
    }

    public static long genLongId(String tableName) {
        throw new UnsupportedOperationException("data layer: see issue 3");
    }

    public static long[] genGlobalLongIds(int count) {
        throw new UnsupportedOperationException("data layer: see issue 3");
    }
}
