// Stand-in for the Cosmic platform's algo DataSet: rows held in memory, expressions evaluated by H2 (stub-internal).
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Each operation works on the rows not yet read and yields a new DataSet at once (rows in the source's order;
 * group and distinct results in order of first appearance; joins in the order of the driving side).
 * The source stays readable (the platform would consume it; code that copy()s first works the same here).
 */
public class MemDataSet implements DataSet {
    private static final Pattern AGGREGATE = Pattern.compile("(?i)\\b(sum|max|min|count|avg)\\s*\\(");
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int pos;

    public MemDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public List<Object[]> rest() {
        return pos == 0 ? rows : rows.subList(pos, rows.size());
    }

    private DataType[] types() {
        Field[] f = meta.getFields();
        DataType[] t = new DataType[f.length];
        for (int i = 0; i < f.length; i++) {
            t[i] = f[i].getDataType();
        }
        return t;
    }

    static RowMeta meta(List<String> names, List<DataType> types) {
        Field[] f = new Field[names.size()];
        for (int i = 0; i < f.length; i++) {
            f[i] = new Field(names.get(i), types.get(i) == null ? DataType.NullType : types.get(i));
        }
        return new RowMeta(f);
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public boolean hasNext() {
        return pos < rows.size();
    }

    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new RowImpl(meta, rows.get(pos++));
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    /**
     * Here close releases nothing: it only moves the read position to the end, so rest(), copy()
     * and any later operation on this DataSet see no rows.
     */
    public void close() {
        pos = rows.size();
    }

    public DataSet copy() {
        return new MemDataSet(meta, rest());
    }

    // ---- expressions

    /** The expressions evaluated on every row, in row order. */
    private Scratch.Result eval(List<String> exprs) {
        List<Object[]> rs = rest();
        DataType[] types = Scratch.columnTypes(meta, rs);
        Expr.Resolver res = Scratch.resolver(meta, types, true);
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < exprs.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(Expr.toSql(exprs.get(i), res));
        }
        return Scratch.query(meta, rs, types, sql.append(" FROM {T} ORDER BY \"_rn\"").toString());
    }

    private int field(String expr) {
        return Expr.isName(expr) ? meta.getFieldIndex(expr.trim(), false) : -1;
    }

    public DataSet select(String fields) {
        return select(new String[]{fields});
    }

    public DataSet select(String... fields) {
        List<String> names = new ArrayList<>();
        List<DataType> types = new ArrayList<>();
        List<Integer> source = new ArrayList<>(); // field index, or -1 - index of computed expression
        List<String> exprs = new ArrayList<>();
        DataType[] own = types();
        for (String f : fields) {
            for (String item : Expr.split(f)) {
                String[] ea = Expr.item(item);
                int idx = field(ea[0]);
                names.add(ea[1] != null ? ea[1] : ea[0]);
                types.add(idx >= 0 ? own[idx] : null);
                source.add(idx >= 0 ? idx : -1 - exprs.size());
                if (idx < 0) {
                    exprs.add(ea[0]);
                }
            }
        }
        List<Object[]> rs = rest();
        Scratch.Result computed = exprs.isEmpty() ? null : eval(exprs);
        List<Object[]> out = new ArrayList<>(rs.size());
        for (int r = 0; r < rs.size(); r++) {
            Object[] row = new Object[source.size()];
            for (int i = 0; i < row.length; i++) {
                int s = source.get(i);
                row[i] = s >= 0 ? rs.get(r)[s] : computed.rows.get(r)[-1 - s];
            }
            out.add(row);
        }
        for (int i = 0; i < source.size(); i++) {
            if (source.get(i) < 0) {
                types.set(i, computed.types.get(-1 - source.get(i)));
            }
        }
        return new MemDataSet(meta(names, types), out);
    }

    public DataSet filter(String expr) {
        List<Object[]> rs = rest();
        DataType[] types = Scratch.columnTypes(meta, rs);
        String where = Expr.toSql(expr, Scratch.resolver(meta, types, true));
        Scratch.Result hit = Scratch.query(meta, rs, types, "SELECT \"_rn\" FROM {T} WHERE " + where + " ORDER BY \"_rn\"");
        List<Object[]> out = new ArrayList<>(hit.rows.size());
        for (Object[] h : hit.rows) {
            out.add(rs.get(((Number) h[0]).intValue()));
        }
        return new MemDataSet(meta, out);
    }

    public DataSet where(String expr) {
        return filter(expr);
    }

    public DataSet filter(FilterFunction func) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            if (func.test(new RowImpl(meta, r))) {
                out.add(r);
            }
        }
        return new MemDataSet(meta, out);
    }

    public DataSet addField(String expr, String alias) {
        return addFields(new String[]{expr}, new String[]{alias});
    }

    public DataSet addFields(String[] exprs, String[] aliases) {
        String[] items = Arrays.copyOf(meta.getFieldNames(), meta.getFieldNames().length + exprs.length);
        for (int i = 0; i < exprs.length; i++) {
            items[items.length - exprs.length + i] = "(" + exprs[i] + ") " + aliases[i];
        }
        return select(items);
    }

    /** Appends columns holding the given values on every row. */
    public MemDataSet addConstants(Field[] fields, Object[] values) {
        List<Field> f = new ArrayList<>(Arrays.asList(meta.getFields()));
        f.addAll(Arrays.asList(fields));
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            Object[] row = Arrays.copyOf(r, r.length + values.length);
            System.arraycopy(values, 0, row, r.length, values.length);
            out.add(row);
        }
        return new MemDataSet(new RowMeta(f.toArray(new Field[0])), out);
    }

    public DataSet addNullField(String... fields) {
        Field[] f = new Field[fields.length];
        for (int i = 0; i < f.length; i++) {
            f[i] = new Field(fields[i], DataType.NullType);
        }
        return addConstants(f, new Object[fields.length]);
    }

    public DataSet removeFields(String... fields) {
        Set<String> drop = new HashSet<>();
        for (String f : fields) {
            drop.add(f.toLowerCase());
        }
        List<String> keep = new ArrayList<>();
        for (String n : meta.getFieldNames()) {
            if (!drop.contains(n.toLowerCase())) {
                keep.add(n);
            }
        }
        return select(keep.toArray(new String[0]));
    }

    // ---- grouping

    private Map<List<Object>, List<Object[]>> groups(String[] fields) {
        int[] idx = new int[fields.length];
        for (int i = 0; i < idx.length; i++) {
            idx[i] = meta.getFieldIndex(fields[i]);
        }
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] r : rest()) {
            List<Object> key = new ArrayList<>(idx.length);
            for (int i : idx) {
                key.add(Values.key(r[i]));
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
        }
        return groups;
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupBy(fields);
    }

    /** One call of func.reduce per group of equal values of the fields; the result laid out as func's RowMeta. */
    public MemDataSet reduceGroup(String[] fields, ReduceGroupFunction func) {
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> g : groups(fields).values()) {
            java.util.Iterator<Object[]> it = g.iterator();
            java.util.Iterator<Object[]> res = func.reduce(new java.util.Iterator<Row>() {
                public boolean hasNext() {
                    return it.hasNext();
                }

                public Row next() {
                    return new RowImpl(meta, it.next());
                }
            });
            while (res != null && res.hasNext()) {
                out.add(res.next());
            }
        }
        return new MemDataSet(func.getResultRowMeta(), out);
    }

    private final class GroupBy implements GroupbyDataSet {
        private final String[] fields;
        private final List<String[]> aggs = new ArrayList<>(); // {kind, field, alias}

        GroupBy(String[] fields) {
            this.fields = fields;
        }

        private GroupbyDataSet add(String kind, String field, String alias) {
            aggs.add(new String[]{kind, field, alias});
            return this;
        }

        public GroupbyDataSet sum(String field) {
            return add("sum", field, field);
        }

        public GroupbyDataSet max(String field) {
            return add("max", field, field);
        }

        public GroupbyDataSet count(String alias) {
            return add("count", null, alias);
        }

        public GroupbyDataSet countDistinct(String[] fields, String alias) {
            return add("countDistinct", String.join(",", fields), alias);
        }

        public GroupbyDataSet maxP(String field, String valueField) {
            return add("maxP", field, valueField);
        }

        public DataSet finish() {
            DataType[] own = types();
            List<String> names = new ArrayList<>();
            List<DataType> types = new ArrayList<>();
            int[] idx = new int[fields.length];
            for (int i = 0; i < fields.length; i++) {
                idx[i] = meta.getFieldIndex(fields[i]);
                names.add(meta.getFieldName(idx[i]));
                types.add(own[idx[i]]);
            }
            for (String[] a : aggs) {
                names.add(a[2]);
                DataType t = a[1] == null || "countDistinct".equals(a[0]) ? DataType.LongType : own[meta.getFieldIndex("maxP".equals(a[0]) ? a[2] : a[1])];
                if ("sum".equals(a[0])) {
                    t = t == DataType.LongType || t == DataType.IntegerType ? DataType.LongType : t == DataType.DoubleType ? t : DataType.BigDecimalType;
                }
                types.add(t);
            }
            List<Object[]> out = new ArrayList<>();
            for (List<Object[]> g : groups(fields).values()) {
                Object[] row = new Object[names.size()];
                for (int i = 0; i < idx.length; i++) {
                    row[i] = g.get(0)[idx[i]];
                }
                for (int a = 0; a < aggs.size(); a++) {
                    row[idx.length + a] = Values.convert(aggregate(aggs.get(a), g), types.get(idx.length + a));
                }
                out.add(row);
            }
            return new MemDataSet(meta(names, types), out);
        }

        private Object aggregate(String[] a, List<Object[]> g) {
            switch (a[0]) {
                case "count":
                    return (long) g.size();
                case "countDistinct":
                    String[] fs = a[1].split(",");
                    Set<List<Object>> seen = new HashSet<>();
                    for (Object[] r : g) {
                        List<Object> k = new ArrayList<>();
                        for (String f : fs) {
                            k.add(Values.key(r[meta.getFieldIndex(f)]));
                        }
                        if (!k.contains(null)) {
                            seen.add(k);
                        }
                    }
                    return (long) seen.size();
                case "sum":
                    BigDecimal sum = null;
                    for (Object[] r : g) {
                        BigDecimal v = Values.toBigDecimal(r[meta.getFieldIndex(a[1])]);
                        sum = v == null ? sum : sum == null ? v : sum.add(v);
                    }
                    return sum;
                default:
                    int f = meta.getFieldIndex(a[1]);
                    Object[] best = null;
                    for (Object[] r : g) {
                        if (r[f] != null && (best == null || Values.compare(r[f], best[f]) > 0)) {
                            best = r;
                        }
                    }
                    return best == null ? null : "maxP".equals(a[0]) ? best[meta.getFieldIndex(a[2])] : best[f];
            }
        }
    }

    // ---- joins

    public JoinDataSet join(DataSet other) {
        return new Join(this, other, JoinType.INNER);
    }

    public JoinDataSet join(DataSet other, JoinType type) {
        return new Join(this, other, type);
    }

    public JoinDataSet leftJoin(DataSet other) {
        return new Join(this, other, JoinType.LEFT);
    }

    public JoinDataSet rightJoin(DataSet other) {
        return new Join(this, other, JoinType.RIGHT);
    }

    public static final class Join implements JoinDataSet {
        private final MemDataSet left;
        private final MemDataSet right;
        private final JoinType type;
        private final List<String[]> on = new ArrayList<>();
        private String[] leftFields;
        private String[] rightFields;

        /**
         * This stub accepts only MemDataSet on both sides, although the public join takes any
         * DataSet; another DataSet implementation fails here with a ClassCastException.
         */
        public Join(DataSet left, DataSet right, JoinType type) {
            this.left = (MemDataSet) left.copy();
            this.right = (MemDataSet) right.copy();
            this.type = type;
        }

        public JoinDataSet on(String leftField, String rightField) {
            on.add(new String[]{leftField, rightField});
            return this;
        }

        // one list: each name is taken from the side that has it (the left one first)
        public JoinDataSet select(String[] fields) {
            List<String> l = new ArrayList<>();
            List<String> r = new ArrayList<>();
            for (String f : fields) {
                String name = f.trim().split("\\s+")[0];
                (left.meta.getFieldIndex(name, false) < 0 && right.meta.getFieldIndex(name, false) >= 0 ? r : l).add(f);
            }
            return select(l.toArray(new String[0]), r.toArray(new String[0]));
        }

        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            this.leftFields = leftFields;
            this.rightFields = rightFields;
            return this;
        }

        private static List<List<Object>> keys(MemDataSet ds, int side, List<String[]> on) {
            List<List<Object>> keys = new ArrayList<>();
            for (Object[] r : ds.rest()) {
                List<Object> k = new ArrayList<>();
                for (String[] o : on) {
                    k.add(Values.key(r[ds.meta.getFieldIndex(o[side])]));
                }
                keys.add(k.contains(null) ? null : k);
            }
            return keys;
        }

        public DataSet finish() {
            boolean rightDrives = type == JoinType.RIGHT;
            List<List<Object>> lk = keys(left, 0, on);
            List<List<Object>> rk = keys(right, 1, on);
            List<List<Object>> driveKeys = rightDrives ? rk : lk;
            Map<List<Object>, List<Integer>> index = new LinkedHashMap<>();
            List<List<Object>> otherKeys = rightDrives ? lk : rk;
            for (int i = 0; i < otherKeys.size(); i++) {
                if (otherKeys.get(i) != null) {
                    index.computeIfAbsent(otherKeys.get(i), k -> new ArrayList<>()).add(i);
                }
            }
            List<Integer[]> pairs = new ArrayList<>();
            for (int d = 0; d < driveKeys.size(); d++) {
                List<Integer> hits = driveKeys.get(d) == null ? null : index.get(driveKeys.get(d));
                if (hits == null && type == JoinType.INNER) {
                    continue;
                }
                for (Integer o : hits == null ? java.util.Collections.<Integer>singletonList(null) : hits) {
                    pairs.add(rightDrives ? new Integer[]{o, d} : new Integer[]{d, o});
                }
            }
            MemDataSet l = side(left, right, leftFields, pairs, 0);
            MemDataSet r = side(right, left, rightFields, pairs, 1);
            int ln = l.meta.getFieldNames().length;
            int rn = r.meta.getFieldNames().length;
            List<Object[]> out = new ArrayList<>();
            for (int i = 0; i < pairs.size(); i++) {
                Object[] row = new Object[ln + rn];
                System.arraycopy(l.rows.get(i), 0, row, 0, ln);
                System.arraycopy(r.rows.get(i), 0, row, ln, rn);
                out.add(row);
            }
            List<Field> f = new ArrayList<>(Arrays.asList(l.meta.getFields()));
            f.addAll(Arrays.asList(r.meta.getFields()));
            return new MemDataSet(new RowMeta(f.toArray(new Field[0])), out);
        }

        /**
         * One side's select list, one row per joined pair (nulls where the side has no row). An expression that names
         * a column of the other side only (e.g. "totalamount - cototalamount") is evaluated over both sides' columns.
         */
        private static MemDataSet side(MemDataSet own, MemDataSet other, String[] fields, List<Integer[]> pairs, int at) {
            List<Object[]> ownRows = own.rest();
            List<Object[]> otherRows = other.rest();
            String[] ownNames = own.meta.getFieldNames();
            List<Field> comb = new ArrayList<>(Arrays.asList(own.meta.getFields()));
            List<Integer> extra = new ArrayList<>();
            for (int i = 0; i < other.meta.getFields().length; i++) {
                Field of = other.meta.getFields()[i];
                if (own.meta.getFieldIndex(of.getName(), false) < 0) {
                    comb.add(of);
                    extra.add(i);
                }
            }
            List<Object[]> rows = new ArrayList<>(pairs.size());
            for (Integer[] pair : pairs) {
                Object[] row = new Object[comb.size()];
                if (pair[at] != null) {
                    System.arraycopy(ownRows.get(pair[at]), 0, row, 0, ownNames.length);
                }
                if (pair[1 - at] != null) {
                    Object[] o = otherRows.get(pair[1 - at]);
                    for (int i = 0; i < extra.size(); i++) {
                        row[ownNames.length + i] = o[extra.get(i)];
                    }
                }
                rows.add(row);
            }
            MemDataSet all = new MemDataSet(new RowMeta(comb.toArray(new Field[0])), rows);
            return (MemDataSet) all.select(fields == null ? ownNames : fields);
        }
    }

    // ---- whole-set operations

    public DataSet union(DataSet... others) {
        List<MemDataSet> all = new ArrayList<>();
        all.add(this);
        Field[] f = meta.getFields();
        for (DataSet o : others) {
            // As in Join, this stub's union accepts only MemDataSet arguments; another DataSet
            // implementation fails here with a ClassCastException.
            MemDataSet m = (MemDataSet) o;
            Field[] of = m.meta.getFields();
            if (of.length != f.length) {
                throw new AlgoException("union of " + Arrays.toString(meta.getFieldNames()) + " and " + Arrays.toString(m.meta.getFieldNames()));
            }
            for (int i = 0; i < f.length; i++) {
                f[i] = new Field(f[i].getName(), Values.wider(f[i].getDataType(), of[i].getDataType()));
            }
            all.add(m);
        }
        List<Object[]> out = new ArrayList<>();
        for (MemDataSet m : all) {
            DataType[] own = m.types();
            for (Object[] r : m.rest()) {
                Object[] row = r;
                for (int i = 0; i < f.length; i++) {
                    if (own[i] != f[i].getDataType() && r[i] != null) {
                        row = row == r ? r.clone() : row;
                        row[i] = Values.convert(r[i], f[i].getDataType());
                    }
                }
                out.add(row);
            }
        }
        return new MemDataSet(new RowMeta(f), out);
    }

    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> cmp = (a, b) -> 0;
        for (String item : fields) {
            String[] p = item.trim().split("\\s+");
            int i = meta.getFieldIndex(p[0]);
            boolean desc = p.length > 1 && "desc".equalsIgnoreCase(p[1]);
            Comparator<Object[]> c = (a, b) -> Values.compare(a[i], b[i]);
            cmp = cmp.thenComparing(desc ? c.reversed() : c);
        }
        List<Object[]> out = new ArrayList<>(rest());
        out.sort(cmp);
        return new MemDataSet(meta, out);
    }

    public DataSet distinct() {
        Set<List<Object>> seen = new HashSet<>();
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            List<Object> k = new ArrayList<>();
            for (Object v : r) {
                k.add(Values.key(v));
            }
            if (seen.add(k)) {
                out.add(r);
            }
        }
        return new MemDataSet(meta, out);
    }

    public int count(String field, boolean distinct) {
        int f = meta.getFieldIndex(field);
        Set<Object> seen = new HashSet<>();
        int n = 0;
        for (Object[] r : rest()) {
            if (r[f] != null && (!distinct || seen.add(Values.key(r[f])))) {
                n++;
            }
        }
        return n;
    }

    public void print(boolean all) {
        System.out.println(Arrays.toString(meta.getFields()));
        for (Object[] r : all ? rest() : rest().subList(0, Math.min(20, rest().size()))) {
            System.out.println(Arrays.toString(r));
        }
    }

    /** "select items [where cond] [group by fields] [having cond] [order by items]" over this DataSet's rows. */
    public DataSet executeSql(String sql) {
        List<Expr.Tok> cl = Expr.clauses(sql);
        Map<String, String> parts = new LinkedHashMap<>();
        for (int i = 0; i < cl.size(); i++) {
            Expr.Tok k = cl.get(i);
            String word = k.text.toLowerCase();
            int from = k.start + k.text.length();
            int to = i + 1 < cl.size() ? cl.get(i + 1).start : sql.length();
            String body = sql.substring(from, to).trim();
            if ("group".equals(word) || "order".equals(word)) {
                body = body.substring(2).trim();
            }
            parts.put(word, body);
        }
        String select = parts.get("select");
        boolean distinct = select.toLowerCase().startsWith("distinct ");
        select = distinct ? select.substring(9) : select;
        List<Object[]> rs = rest();
        DataType[] colTypes = Scratch.columnTypes(meta, rs);
        Expr.Resolver in = Scratch.resolver(meta, colTypes, true);
        Expr.Resolver cols = Scratch.resolver(meta, colTypes, false);
        DataType[] own = types();
        List<String> names = new ArrayList<>();
        List<DataType> passTypes = new ArrayList<>();
        StringBuilder sb = new StringBuilder("SELECT ").append(distinct ? "DISTINCT " : "");
        for (String item : Expr.split(select)) {
            String[] ea = Expr.item(item);
            int idx = field(ea[0]);
            sb.append(names.isEmpty() ? "" : ", ").append(Expr.toSql(ea[0], in)).append(" AS \"o").append(names.size()).append('"');
            names.add(ea[1] != null ? ea[1] : ea[0]);
            passTypes.add(idx >= 0 ? own[idx] : null);
        }
        boolean grouped = parts.containsKey("group") || AGGREGATE.matcher(select).find();
        sb.append(distinct ? "" : grouped ? ", MIN(\"_rn\") AS \"_ord\"" : ", \"_rn\" AS \"_ord\"").append(" FROM {T}");
        if (parts.containsKey("where")) {
            sb.append(" WHERE ").append(Expr.toSql(parts.get("where"), in));
        }
        if (parts.containsKey("group")) {
            sb.append(" GROUP BY ");
            List<String> items = Expr.split(parts.get("group"));
            for (int i = 0; i < items.size(); i++) {
                sb.append(i == 0 ? "" : ", ").append(Expr.toSql(items.get(i), cols));
            }
        }
        Expr.Resolver out = name -> {
            for (int i = 0; i < names.size(); i++) {
                if (names.get(i).equalsIgnoreCase(name)) {
                    return new Expr.Col("\"o" + i + "\"", passTypes.get(i));
                }
            }
            return null;
        };
        StringBuilder outer = new StringBuilder("SELECT ");
        for (int i = 0; i < names.size(); i++) {
            outer.append(i == 0 ? "" : ", ").append("\"o").append(i).append('"');
        }
        outer.append(" FROM (").append(sb).append(") q");
        if (parts.containsKey("having")) {
            outer.append(" WHERE ").append(Expr.toSql(parts.get("having"), out));
        }
        if (parts.containsKey("order")) {
            outer.append(" ORDER BY ").append(Expr.toSql(parts.get("order"), out));
        } else if (!distinct) {
            outer.append(" ORDER BY \"_ord\"");
        }
        Scratch.Result res = Scratch.query(meta, rs, colTypes, outer.toString());
        List<DataType> types = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            types.add(passTypes.get(i) != null && passTypes.get(i) != DataType.NullType ? passTypes.get(i) : res.types.get(i));
        }
        for (Object[] r : res.rows) {
            for (int i = 0; i < r.length; i++) {
                r[i] = Values.convert(r[i], types.get(i));
            }
        }
        return new MemDataSet(meta(names, types), res.rows);
    }
}
