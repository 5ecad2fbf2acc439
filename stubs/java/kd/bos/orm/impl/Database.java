// Stand-in for the Cosmic platform's database: the one in-process H2 database behind all entity data (stub-internal).
package kd.bos.orm.impl;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.JarURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * One shared H2 connection (auto-commit; never close it). On first use the tables of every entity whose
 * metadata is on the classpath are created, so raw SQL sees them too; columns of tables shared by several
 * entities are merged. Empty values get the platform's defaults: 0 for numbers and references, '' for text.
 * Boolean fields are stored as the platform stores them, CHAR(1) '1'/'0', so raw SQL such as "fisleaf = '0'" works.
 */
public class Database {

    public static final String URL = "jdbc:h2:mem:cosmic;DB_CLOSE_DELAY=-1";
    private static Connection connection;
    private static final Set<String> READY = ConcurrentHashMap.newKeySet();
    /** The open transactions of each thread, innermost last: each its own connection, committed or rolled back at its end. */
    private static final ThreadLocal<java.util.Deque<Connection>> TX = ThreadLocal.withInitial(java.util.ArrayDeque::new);

    public static synchronized Connection connection() {
        try {
            if (connection == null || connection.isClosed()) {
                connection = DriverManager.getConnection(URL, "sa", "");
                for (String entity : entityNames()) {
                    ensureTables(entity);
                }
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The connection of the thread's innermost open transaction, or the shared auto-commit one. */
    public static Connection current() {
        Connection c = TX.get().peekLast();
        return c != null ? c : connection();
    }

    /** Starts a transaction of the thread's own (its writes are seen by others once it ends with commit). */
    public static void begin() {
        try {
            Connection c = DriverManager.getConnection(URL, "sa", "");
            c.setAutoCommit(false);
            TX.get().addLast(c);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ends the thread's innermost transaction: commits it, or undoes all it wrote. */
    public static void end(boolean commit) {
        try (Connection c = TX.get().removeLast()) {
            if (commit) {
                c.commit();
            } else {
                c.rollback();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Empties every table (the tables stay as the metadata made them). */
    public static synchronized void reset() {
        connection();
        for (Map<String, Object> row : query("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'", null)) {
            execute("TRUNCATE TABLE \"" + row.get("table_name") + "\"", null);
        }
    }

    /** Creates the tables of the entity (header, entries, multi-base-data rows) if missing. */
    public static synchronized void ensureTables(String entityName) {
        if (READY.add(entityName)) {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
            createTables(type, null);
            if (type.getProperties().get("ctrlstrategy") != null) {
                // base data under a control strategy: its use-org rows (the callers insert them by raw SQL)
                run(connection(), "CREATE TABLE IF NOT EXISTS " + type.getAlias() + "_U (fuseorgid BIGINT, fdataid BIGINT)", null);
            }
        }
    }

    private static void createTables(DynamicObjectType type, String parentKey) {
        String key = keyColumn(type);
        run(connection(), "CREATE TABLE IF NOT EXISTS " + type.getAlias() + " (" + key + " BIGINT PRIMARY KEY)", null);
        if (parentKey != null) {
            addColumn(type.getAlias(), parentKey, "BIGINT DEFAULT 0");
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                createTables(((DynamicCollectionProperty) p).getItemType(), key);
            } else if (!key.equals(((DynamicProperty) p).getAlias())) {
                addColumn(type.getAlias(), ((DynamicProperty) p).getAlias(), sqlType(p));
            }
        }
    }

    private static void addColumn(String table, String column, String sqlType) {
        run(connection(), "ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + column + " " + sqlType, null);
    }

    private static String sqlType(IDataEntityProperty p) {
        Class<?> c = p.getPropertyType();
        if (p instanceof DynamicComplexProperty || c == Long.class) {
            return "BIGINT DEFAULT 0";
        } else if (c == Integer.class) {
            return "INT DEFAULT 0";
        } else if (c == BigDecimal.class) {
            return "DECIMAL(38,10) DEFAULT 0";
        } else if (c == Boolean.class) {
            return "CHAR(1) DEFAULT '0'";
        } else if (c == Date.class) {
            return "TIMESTAMP";
        }
        return "VARCHAR DEFAULT ''";
    }

    /** The primary-key column of a level: the alias of its "id" (or "pkid") property. */
    public static String keyColumn(DynamicObjectType type) {
        IDataEntityProperty p = type.getProperties().get("id");
        return ((DynamicProperty) (p != null ? p : type.getProperties().get("pkid"))).getAlias();
    }

    /** Names of all entities with a metadata file in the classpath folder. */
    public static Set<String> entityNames() {
        Set<String> names = new TreeSet<>();
        try {
            Enumeration<URL> urls = Database.class.getClassLoader().getResources(EntityMetadataCache.FOLDER);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                List<String> files = new ArrayList<>();
                if ("jar".equals(url.getProtocol())) {
                    Enumeration<JarEntry> entries = ((JarURLConnection) url.openConnection()).getJarFile().entries();
                    while (entries.hasMoreElements()) {
                        String n = entries.nextElement().getName();
                        if (n.startsWith(EntityMetadataCache.FOLDER + "/")) {
                            files.add(n.substring(n.lastIndexOf('/') + 1));
                        }
                    }
                } else {
                    String[] list = new File(url.toURI()).list();
                    files.addAll(list == null ? List.of() : List.of(list));
                }
                for (String f : files) {
                    if (f.endsWith(".json")) {
                        names.add(f.substring(0, f.length() - 5));
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return names;
    }

    /** Rows of a query, columns by lower-case label; timestamps come back as java.util.Date. */
    public static List<Map<String, Object>> query(String sql, List<?> params) {
        Connection c = current();
        synchronized (c) {
            return read(c, sql, params);
        }
    }

    private static List<Map<String, Object>> read(Connection c, String sql, List<?> params) {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                List<Map<String, Object>> rows = new ArrayList<>();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        row.put(md.getColumnLabel(i).toLowerCase(), fromDb(rs.getObject(i)));
                    }
                    rows.add(row);
                }
                return rows;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "] " + params, e);
        }
    }

    public static int execute(String sql, List<?> params) {
        return run(current(), sql, params);
    }

    private static int run(Connection c, String sql, List<?> params) {
        synchronized (c) {
            return update(c, sql, params);
        }
    }

    private static int update(Connection c, String sql, List<?> params) {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "] " + params, e);
        }
    }

    private static void bind(PreparedStatement ps, List<?> params) throws SQLException {
        for (int i = 0; params != null && i < params.size(); i++) {
            ps.setObject(i + 1, toDb(params.get(i)));
        }
    }

    /** A Java value as stored: objects by their id, dates as timestamps, booleans as '1'/'0', texts as strings. */
    public static Object toDb(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        } else if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        } else if (v instanceof Date && !(v instanceof Timestamp)) {
            return new Timestamp(((Date) v).getTime());
        } else if (v instanceof LocaleString || v instanceof Character || v instanceof Enum) {
            return v.toString();
        }
        return v;
    }

    public static Object fromDb(Object v) {
        if (v instanceof Timestamp) {
            return new Date(((Timestamp) v).getTime());
        } else if (v instanceof java.sql.Date) {
            return new Date(((java.sql.Date) v).getTime());
        }
        return v;
    }

    /** "(?,?,?)" for the values, adding them to params. */
    public static String inList(Collection<?> values, List<Object> params) {
        StringBuilder sb = new StringBuilder("(");
        for (Object v : values) {
            sb.append(sb.length() > 1 ? ",?" : "?");
            params.add(v);
        }
        return sb.append(')').toString();
    }
}
