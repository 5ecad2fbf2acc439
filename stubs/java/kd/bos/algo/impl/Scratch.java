// Stand-in for the Cosmic platform's algo engine: a scratch H2 database where expressions over rows are evaluated (stub-internal).
package kd.bos.algo.impl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

/**
 * Rows are copied into a table of their own (columns "c0".."cN" plus the row number "_rn") in a separate in-memory
 * database (one connection per thread), the rewritten SQL runs over it, and the table is dropped.
 * The entity database is not touched, so transactions there are never committed by this DDL.
 */
final class Scratch {
    private static final String URL = "jdbc:h2:mem:algo_scratch;DB_CLOSE_DELAY=-1";
    private static final AtomicLong SEQ = new AtomicLong();
    private static final ThreadLocal<Connection> CONN = new ThreadLocal<>();

    private Scratch() {
    }

    /** Result of a query: the column types and the rows. */
    static final class Result {
        final List<DataType> types = new ArrayList<>();
        final List<Object[]> rows = new ArrayList<>();
    }

    private static Connection connection() throws SQLException {
        Connection c = CONN.get();
        if (c == null || c.isClosed()) {
            c = DriverManager.getConnection(URL, "sa", "");
            synchronized (Scratch.class) {
                try (Statement st = c.createStatement()) {
                    st.execute("CREATE ALIAS IF NOT EXISTS ALGO_TO_DATE FOR \"" + Values.class.getName() + ".toDate\"");
                }
            }
            CONN.set(c);
        }
        return c;
    }

    /** The effective column types: from the values, else from the meta. */
    static DataType[] columnTypes(RowMeta meta, List<Object[]> rows) {
        Field[] fields = meta.getFields();
        DataType[] types = new DataType[fields.length];
        for (Object[] r : rows) {
            for (int i = 0; i < types.length; i++) {
                if (r[i] != null) {
                    types[i] = Values.wider(types[i], Values.typeOfValue(r[i]));
                }
            }
        }
        for (int i = 0; i < types.length; i++) {
            types[i] = types[i] == null ? fields[i].getDataType() : types[i];
        }
        return types;
    }

    /** Resolver over a table's fields: names match case-insensitively; all-null fields read as NULL. */
    static Expr.Resolver resolver(RowMeta meta, DataType[] types, boolean allowNullLiteral) {
        return name -> {
            int i = meta.getFieldIndex(name, false);
            if (i < 0) {
                return null;
            }
            if (allowNullLiteral && types[i] == DataType.NullType) {
                return new Expr.Col("NULL", DataType.NullType);
            }
            return new Expr.Col("\"c" + i + "\"", types[i]);
        };
    }

    /** Runs sqlBody (with {T} for the table) over the rows. */
    static Result query(RowMeta meta, List<Object[]> rows, DataType[] types, String sqlBody) {
        String table = "T" + SEQ.incrementAndGet();
        try {
            Connection c = connection();
            StringBuilder ddl = new StringBuilder("CREATE TABLE ").append(table).append(" (\"_rn\" BIGINT");
            for (int i = 0; i < types.length; i++) {
                ddl.append(", \"c").append(i).append("\" ").append(Values.sqlType(types[i]));
            }
            try (Statement st = c.createStatement()) {
                st.execute(ddl.append(')').toString());
            }
            try {
                StringBuilder ins = new StringBuilder("INSERT INTO ").append(table).append(" VALUES (?");
                for (int i = 0; i < types.length; i++) {
                    ins.append(",?");
                }
                try (PreparedStatement ps = c.prepareStatement(ins.append(')').toString())) {
                    long rn = 0;
                    for (Object[] r : rows) {
                        ps.setLong(1, rn++);
                        for (int i = 0; i < types.length; i++) {
                            Object v = r[i];
                            ps.setObject(i + 2, v instanceof Date ? Values.toDb(v) : types[i] == DataType.StringType ? Values.toStr(v) : Values.toDb(v));
                        }
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }
                Result res = new Result();
                try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sqlBody.replace("{T}", table))) {
                    ResultSetMetaData md = rs.getMetaData();
                    int n = md.getColumnCount();
                    for (int i = 1; i <= n; i++) {
                        res.types.add(Values.typeOfSql(md.getColumnType(i)));
                    }
                    while (rs.next()) {
                        Object[] r = new Object[n];
                        for (int i = 0; i < n; i++) {
                            r[i] = Values.fromDb(rs.getObject(i + 1));
                        }
                        res.rows.add(r);
                    }
                }
                return res;
            } finally {
                try (Statement st = c.createStatement()) {
                    st.execute("DROP TABLE " + table);
                }
            }
        } catch (SQLException e) {
            throw new AlgoException(e.getMessage() + " [" + sqlBody + "] over " + java.util.Arrays.toString(meta.getFieldNames()));
        }
    }
}
