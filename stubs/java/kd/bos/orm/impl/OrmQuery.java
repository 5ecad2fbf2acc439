// Stand-in for the Cosmic platform's ORM query compiler: an entity query as H2 SQL (stub-internal).
package kd.bos.orm.impl;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * (entity, select, filters, order, top) as SQL text, parameters and output column names (SQL labels c0, c1 ...).
 * Paths: "a", "a.b.c" through base-data references (left joins), "entry.field" (one row per entry row),
 * "mulfield.fbasedataid[.x]", "id", "x.id", "x_id"; an entry field may be named without its entry.
 * Select items: "path", "path alias", "path as alias" (an alias may contain dots), also a constant or a sum of
 * paths ("'x' as a", "0L as b", "e.q1+e.q2 as c"); boolean fields (stored as
 * '1'/'0') are selected as SQL booleans. A filter on entry rows that the select does not
 * expand keeps one row per header: it goes into "t0.fid IN (SELECT ...)".
 */
public class OrmQuery {

    private static final Pattern ITEM = Pattern.compile("^(.+?)(?:\\s+(?:as\\s+)?([\\w.]+))?$", Pattern.CASE_INSENSITIVE);

    public final String sql;
    public final List<Object> params = new ArrayList<>();
    public final List<String> columns = new ArrayList<>();

    public static OrmQuery of(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return new OrmQuery(EntityMetadataCache.getDataEntityType(entityName), selectFields, filters, orderBys, top);
    }

    private OrmQuery(MainEntityType type, String selectFields, QFilter[] filters, String orderBys, int top) {
        Database.ensureTables(type.getName());
        Joins select = new Joins(type);
        StringBuilder sb = new StringBuilder("SELECT ");
        for (String item : split(selectFields == null || selectFields.isBlank() ? "id" : selectFields)) {
            Matcher m = ITEM.matcher(item);
            m.matches();
            String col = selectItem(select, m.group(1).trim());
            sb.append(columns.isEmpty() ? "" : ", ").append(select.bool ? "(" + col + " = '1')" : col).append(" AS c").append(columns.size());
            columns.add(m.group(2) != null ? m.group(2) : m.group(1).trim());
        }
        StringBuilder order = new StringBuilder();
        for (String item : orderBys == null ? new ArrayList<String>() : split(orderBys)) {
            String[] parts = item.split("\\s+");
            order.append(order.length() == 0 ? " ORDER BY " : ", ").append(select.resolve(parts[0]));
            order.append(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? " DESC" : "");
        }
        Joins all = select.copy();
        List<Object> whereParams = new ArrayList<>();
        StringBuilder where = new StringBuilder();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                where.append(where.length() == 0 ? "" : " AND ").append(where(f, all, whereParams));
            }
        }
        String from = " FROM " + type.getAlias() + " t0";
        if (where.length() == 0) {
            sb.append(from).append(select.sql);
        } else if (select.rowJoins.containsAll(all.rowJoins)) {
            sb.append(from).append(all.sql).append(" WHERE ").append(where);
        } else {
            sb.append(from).append(select.sql).append(" WHERE t0.fid IN (SELECT t0.fid").append(from).append(all.sql)
                    .append(" WHERE ").append(where).append(')');
        }
        params.addAll(whereParams);
        sb.append(order);
        if (top >= 0) {
            sb.append(" FETCH FIRST ").append(top).append(" ROWS ONLY");
        }
        sql = sb.toString();
    }

    private static final Pattern LITERAL = Pattern.compile("'[^']*'|-?\\d+L?|-?\\d+\\.\\d+|null", Pattern.CASE_INSENSITIVE);

    private static final java.util.Set<String> CASE_WORDS = java.util.Set.of("case", "when", "then", "else", "end", "and", "or",
            "not", "is", "null", "in", "true", "false");

    /** A path, a constant ('text', 0, 0L, 0.0, null) or a sum of paths ("a.qty+a.qty2") or a case expression over paths. */
    private static String selectItem(Joins select, String item) {
        if (LITERAL.matcher(item).matches()) {
            select.bool = false;
            if (item.endsWith("L") || item.endsWith("l")) {
                return "CAST(" + item.substring(0, item.length() - 1) + " AS BIGINT)";
            }
            return item.contains(".") && !item.startsWith("'") ? "CAST(" + item + " AS DECIMAL(23,10))" : item;
        }
        if (item.toLowerCase().startsWith("case ")) {
            // case when <condition> then <path> else <path> end: the paths resolved, the rest kept as SQL
            Matcher t = Pattern.compile("'[^']*'|[A-Za-z_][\\w.]*").matcher(item.replace("==", "="));
            StringBuffer sql = new StringBuffer();
            while (t.find()) {
                String token = t.group();
                boolean keep = token.startsWith("'") || CASE_WORDS.contains(token.toLowerCase());
                t.appendReplacement(sql, Matcher.quoteReplacement(keep ? token : select.resolve(token)));
            }
            t.appendTail(sql);
            select.bool = false;
            return "(" + sql + ")";
        }
        if (item.contains("+") && !item.startsWith("'")) {
            StringBuilder sum = new StringBuilder();
            for (String part : item.split("\\+")) {
                sum.append(sum.length() == 0 ? "" : " + ").append("COALESCE(").append(select.resolve(part.trim())).append(", 0)");
            }
            select.bool = false;
            return "(" + sum + ")";
        }
        return select.resolve(item);
    }

    static List<String> split(String text) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : ',';
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c == ',' && depth == 0) {
                String item = text.substring(start, i).trim();
                if (!item.isEmpty()) {
                    items.add(item);
                }
                start = i + 1;
            }
        }
        return items;
    }

    private static String where(QFilter f, Joins joins, List<Object> params) {
        String s = condition(f, joins, params);
        for (QFilter.QFilterNest nest : f.getNests()) {
            s = "(" + s + " " + nest.getOp() + " " + where(nest.getFilter(), joins, params) + ")";
        }
        return s;
    }

    private static String condition(QFilter f, Joins joins, List<Object> params) {
        String expr = joins.resolve(f.getProperty().trim());
        String cp = f.getCP().trim().toLowerCase();
        Object value = f.getValue();
        switch (cp) {
            case "is null":
            case "is not null":
                return expr + " " + cp.toUpperCase();
            case "in":
            case "not in": {
                List<Object> values = values(value);
                if (values.isEmpty()) {
                    return "in".equals(cp) ? "1=0" : "1=1";
                }
                return expr + ("in".equals(cp) ? " IN " : " NOT IN ") + Database.inList(values, params);
            }
            case "like":
            case "not like":
                params.add(value);
                return expr + " " + cp.toUpperCase() + " ?";
            // Here ftlike is a plain substring LIKE, while the platform runs it as a full-text
            // search.
            case "ftlike":
                params.add("%" + value + "%");
                return expr + " LIKE ?";
            case "=":
            case "!=":
            case "<>":
            case ">":
            case ">=":
            case "<":
            case "<=":
                if (value == null) {
                    return expr + ("=".equals(cp) ? " IS NULL" : " IS NOT NULL");
                }
                if (" ".equals(value) && !cp.startsWith(">") && !cp.startsWith("<=") && !"<".equals(cp)) {
                    // the platform stores an empty text as ' ': compare with ' ' means "is empty"
                    return "COALESCE(TRIM(" + expr + "), '')" + ("=".equals(cp) ? " = ''" : " <> ''");
                }
                params.add(value);
                return expr + " " + ("!=".equals(cp) ? "<>" : cp) + " ?";
            default:
                throw new IllegalArgumentException("QFilter operator not supported: " + f.getCP());
        }
    }

    static List<Object> values(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
            return list;
        }
        return new ArrayList<>(Arrays.asList(value));
    }

    /** Tables joined so far, by path; rowJoins are the ones that give several rows per header (entries, multi). */
    private static final class Joins {

        final MainEntityType root;
        final Map<String, Object[]> scopes = new LinkedHashMap<>();
        final Set<String> rowJoins = new HashSet<>();
        String sql = "";
        boolean bool;

        Joins(MainEntityType root) {
            this.root = root;
        }

        Joins copy() {
            Joins j = new Joins(root);
            j.scopes.putAll(scopes);
            j.rowJoins.addAll(rowJoins);
            j.sql = sql;
            return j;
        }

        private Object[] join(String path, DynamicObjectType type, String on, boolean rows) {
            Object[] scope = scopes.get(path);
            if (scope == null) {
                String alias = "t" + (scopes.size() + 1);
                scope = new Object[]{type, alias};
                scopes.put(path, scope);
                sql += " LEFT JOIN " + type.getAlias() + " " + alias + " ON " + alias + "." + on;
                if (rows) {
                    rowJoins.add(path);
                }
            }
            return scope;
        }

        /** The column of a path; bool tells whether it is a boolean field. */
        String resolve(String path) {
            bool = false;
            String[] segs = path.split("\\.");
            DynamicObjectType type = root;
            String alias = "t0";
            String prefix = "";
            for (int i = 0; i < segs.length; i++) {
                String seg = segs[i];
                boolean last = i == segs.length - 1;
                String key = Database.keyColumn(type);
                IDataEntityProperty p = type.getProperties().get(seg);
                if (p == null && seg.endsWith("_id") && type.getProperties().get(seg.substring(0, seg.length() - 3)) instanceof BasedataProp) {
                    p = type.getProperties().get(seg.substring(0, seg.length() - 3));
                    segs[i] = seg = p.getName();
                    if (last) {
                        return alias + "." + ((DynamicProperty) p).getAlias();
                    }
                }
                if (p == null && type instanceof EntityType) {
                    List<EntityType> chain = entryChain((EntityType) type, seg);
                    for (EntityType entry : chain == null ? new ArrayList<EntityType>() : chain) {
                        prefix += entry.getName() + ".";
                        Object[] scope = join(prefix, entry, key + " = " + alias + "." + key, true);
                        type = entry;
                        alias = (String) scope[1];
                        key = Database.keyColumn(type);
                    }
                    p = type.getProperties().get(seg);
                }
                if (p == null) {
                    throw new IllegalArgumentException("Entity " + root.getName() + ": no field " + seg + " in " + type.getName() + " (path " + path + ")");
                }
                prefix += seg + ".";
                if (p instanceof DynamicCollectionProperty) {
                    DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
                    Object[] scope = join(prefix, item, key + " = " + alias + "." + key, true);
                    type = item;
                    alias = (String) scope[1];
                    if (p instanceof MulBasedataProp) {
                        if (last) {
                            return alias + ".fbasedataid";
                        }
                        if (!"fbasedataid".equals(segs[i + 1])) {
                            segs = insert(segs, i + 1, "fbasedataid");
                        }
                    } else if (last) {
                        return alias + "." + Database.keyColumn(type);
                    }
                    continue;
                }
                String col = alias + "." + ((DynamicProperty) p).getAlias();
                if (last) {
                    bool = p.getPropertyType() == Boolean.class;
                    return col;
                }
                String textRef = EntityMetadataCache.getTextRef(p);
                if (textRef != null) {
                    if ("id".equals(segs[i + 1]) && i + 2 == segs.length) {
                        return col;
                    }
                    DynamicObjectType base = EntityMetadataCache.getDataEntityType(textRef);
                    type = base;
                    alias = (String) join(prefix, base, "fnumber = " + col, false)[1];
                    continue;
                }
                if (!(p instanceof BasedataProp)) {
                    if (p.getPropertyType() == Long.class && "id".equals(segs[i + 1]) && i + 2 == segs.length) {
                        return col; // an id kept as a plain number (e.g. an entry id): "x.id" is x
                    }
                    throw new IllegalArgumentException("Entity " + root.getName() + ": " + seg + " is not a reference (path " + path + ")");
                }
                if ("id".equals(segs[i + 1]) && i + 2 == segs.length) {
                    return col;
                }
                DynamicObjectType base = ((BasedataProp) p).getComplexType();
                Object[] scope = join(prefix, base, Database.keyColumn(base) + " = " + col, false);
                type = base;
                alias = (String) scope[1];
            }
            return alias + "." + Database.keyColumn(type);
        }

        private static String[] insert(String[] segs, int at, String seg) {
            List<String> list = new ArrayList<>(Arrays.asList(segs));
            list.add(at, seg);
            return list.toArray(new String[0]);
        }

        /** The entries (outermost first) leading from type to the entry that has the field. */
        private static List<EntityType> entryChain(EntityType type, String field) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType() instanceof EntityType) {
                    EntityType entry = (EntityType) ((DynamicCollectionProperty) p).getItemType();
                    List<EntityType> chain = entry.getProperties().get(field) != null ? new ArrayList<>() : entryChain(entry, field);
                    if (chain != null) {
                        chain.add(0, entry);
                        return chain;
                    }
                }
            }
            return null;
        }
    }
}
