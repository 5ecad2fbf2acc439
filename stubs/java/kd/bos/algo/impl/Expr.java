// Stand-in for the Cosmic platform's algo expression language, rewritten to H2 SQL (stub-internal).
package kd.bos.algo.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;

/**
 * Algo expressions: field names (dotted names such as entryentity.qty are one name), 'text' and "text",
 * 12, 0L, 1.0, ==, =, !=, <>, <, <=, >, >=, and/or/not, &&, ||, !, is [not] null, [not] in (...), like,
 * between, case when ... then ... else ... end, cast(x as String|Long|Integer|BigDecimal|Double|Date|Boolean),
 * arithmetic, x == null / x != null (as is null / is not null), x != y true where one side is null, functions (H2's, plus to_date and the names in FUNCS).
 */
public final class Expr {
    private static final Set<String> KEYWORDS = Set.of("and", "or", "not", "is", "null", "in", "like", "case", "when",
            "then", "else", "end", "true", "false", "between", "as", "distinct", "asc", "desc", "exists");
    private static final Map<String, String> TYPES = Map.ofEntries(Map.entry("string", "VARCHAR"),
            Map.entry("long", "BIGINT"), Map.entry("integer", "INTEGER"), Map.entry("int", "INTEGER"),
            Map.entry("bigdecimal", "DECFLOAT"), Map.entry("decimal", "DECFLOAT"), Map.entry("double", "DOUBLE PRECISION"),
            Map.entry("date", "TIMESTAMP"), Map.entry("timestamp", "TIMESTAMP"), Map.entry("boolean", "BOOLEAN"));
    private static final Map<String, String> FUNCS = Map.of("substr", "SUBSTRING", "isnull", "IFNULL", "to_date", "ALGO_TO_DATE");

    private Expr() {
    }

    /**
     * A field as SQL: its column reference and type. A boolean field compared with '1'/'0'/1/0 compares with
     * true/false; a text field compared with true/false compares with '1'/'0'.
     */
    public static final class Col {
        final String sql;
        final DataType type;

        public Col(String sql, DataType type) {
            this.sql = sql;
            this.type = type;
        }
    }

    public interface Resolver {
        Col resolve(String name);
    }

    static final class Tok {
        final char kind; // w space, s string, n number, i identifier, o operator
        final String text;
        final int start;

        Tok(char kind, String text, int start) {
            this.kind = kind;
            this.text = text;
            this.start = start;
        }

        boolean is(String word) {
            return (kind == 'i' || kind == 'o') && text.equalsIgnoreCase(word);
        }

        boolean keyword() {
            return kind == 'i' && KEYWORDS.contains(text.toLowerCase());
        }
    }

    static List<Tok> tokens(String s) {
        List<Tok> out = new ArrayList<>();
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            int st = i;
            if (Character.isWhitespace(c)) {
                while (i < n && Character.isWhitespace(s.charAt(i))) {
                    i++;
                }
                out.add(new Tok('w', s.substring(st, i), st));
            } else if (c == '\'' || c == '"') {
                StringBuilder sb = new StringBuilder();
                i++;
                while (i < n) {
                    char d = s.charAt(i++);
                    if (d == c && i < n && s.charAt(i) == c) {
                        sb.append(c);
                        i++;
                    } else if (d == c) {
                        break;
                    } else {
                        sb.append(d);
                    }
                }
                out.add(new Tok('s', sb.toString(), st));
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
                while (i < n && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
                    i++;
                }
                if (i < n && (s.charAt(i) == 'e' || s.charAt(i) == 'E') && i + 1 < n
                        && (Character.isDigit(s.charAt(i + 1)) || s.charAt(i + 1) == '-' || s.charAt(i + 1) == '+')) {
                    i += 2;
                    while (i < n && Character.isDigit(s.charAt(i))) {
                        i++;
                    }
                }
                if (i < n && "lLdDfF".indexOf(s.charAt(i)) >= 0) {
                    i++;
                }
                out.add(new Tok('n', s.substring(st, i), st));
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || "_$.".indexOf(s.charAt(i)) >= 0)) {
                    i++;
                }
                out.add(new Tok('i', s.substring(st, i), st));
            } else {
                String two = i + 1 < n ? s.substring(i, i + 2) : "";
                i += "==".equals(two) || "!=".equals(two) || "<>".equals(two) || "<=".equals(two) || ">=".equals(two)
                        || "&&".equals(two) || "||".equals(two) ? 2 : 1;
                out.add(new Tok('o', s.substring(st, i), st));
            }
        }
        return out;
    }

    private static Tok next(List<Tok> t, int i) {
        for (int j = i + 1; j < t.size(); j++) {
            if (t.get(j).kind != 'w') {
                return t.get(j);
            }
        }
        return null;
    }

    /** The expression as H2 SQL, fields resolved by the resolver (names it does not know are left as written). */
    public static String toSql(String expr, Resolver resolver) {
        List<Tok> t = tokens(expr);
        StringBuilder sb = new StringBuilder();
        Tok prev = null;
        DataType side = null;
        for (int i = 0; i < t.size(); i++) {
            Tok k = t.get(i);
            Tok nx = next(t, i);
            if (k.kind == 'w') {
                sb.append(' ');
                continue;
            }
            switch (k.kind) {
                case 's':
                    sb.append('\'').append(k.text.replace("'", "''")).append('\'');
                    break;
                case 'n':
                    char last = Character.toLowerCase(k.text.charAt(k.text.length() - 1));
                    String num = "ldf".indexOf(last) >= 0 ? k.text.substring(0, k.text.length() - 1) : k.text;
                    sb.append(last == 'l' ? "CAST(" + num + " AS BIGINT)" : num);
                    break;
                case 'i':
                    String lower = k.text.toLowerCase();
                    Col col;
                    if (nx != null && nx.is("(")) {
                        sb.append(FUNCS.getOrDefault(lower, k.text));
                    } else if (prev != null && prev.is("as") && TYPES.containsKey(lower)) {
                        sb.append(TYPES.get(lower));
                    } else if (!k.keyword() && (col = resolver.resolve(k.text)) != null) {
                        sb.append(col.sql);
                        side = col.type;
                        prev = k;
                        continue;
                    } else {
                        sb.append(k.text);
                    }
                    break;
                default:
                    String op = k.text;
                    boolean eq = "==".equals(op) || "=".equals(op) || "!=".equals(op) || "<>".equals(op);
                    if (eq && nx != null && nx.is("null")) {
                        sb.append("=".equals(op) || "==".equals(op) ? " IS " : " IS NOT ");
                    } else if (eq && side == DataType.BooleanType && nx != null && (nx.kind == 's' || nx.kind == 'n')) {
                        sb.append(sqlOp(op)).append(' ').append(Values.toBoolean(nx.text) ? "TRUE" : "FALSE");
                        i = t.indexOf(nx);
                    } else if (eq && side == DataType.StringType && nx != null && (nx.is("true") || nx.is("false"))) {
                        sb.append(sqlOp(op)).append(nx.is("true") ? " '1'" : " '0'");
                        i = t.indexOf(nx);
                    } else {
                        sb.append(eq ? sqlOp(op) : "&&".equals(op) ? " AND " : "||".equals(op) ? " OR " : "!".equals(op) ? " NOT " : op);
                    }
            }
            side = null;
            prev = k;
        }
        return sb.toString();
    }

    /** An equality operator as SQL: in the algo null is a value, so null != 1 is true (SQL's IS DISTINCT FROM). */
    private static String sqlOp(String op) {
        return "!=".equals(op) || "<>".equals(op) ? " IS DISTINCT FROM " : "=";
    }

    /** Splits at top-level commas (outside brackets and quotes). */
    public static List<String> split(String text) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        int from = 0;
        for (Tok k : tokens(text)) {
            if (k.is("(")) {
                depth++;
            } else if (k.is(")")) {
                depth--;
            } else if (k.is(",") && depth == 0) {
                add(items, text.substring(from, k.start));
                from = k.start + 1;
            }
        }
        add(items, text.substring(from));
        return items;
    }

    private static void add(List<String> items, String item) {
        if (!item.isBlank()) {
            items.add(item.trim());
        }
    }

    /** A select item "expr", "expr alias" or "expr as alias": {expr, alias or null}. */
    public static String[] item(String item) {
        List<Tok> t = new ArrayList<>();
        for (Tok k : tokens(item)) {
            if (k.kind != 'w') {
                t.add(k);
            }
        }
        int n = t.size();
        if (n >= 2 && t.get(n - 1).kind == 'i' && !t.get(n - 1).keyword()) {
            Tok prev = t.get(n - 2);
            if (prev.is("as")) {
                return new String[]{item.substring(0, prev.start).trim(), t.get(n - 1).text};
            }
            if ((prev.kind == 'i' && (!prev.keyword() || prev.is("end"))) || prev.kind == 'n' || prev.kind == 's' || prev.is(")")) {
                return new String[]{item.substring(0, t.get(n - 1).start).trim(), t.get(n - 1).text};
            }
        }
        return new String[]{item.trim(), null};
    }

    /** True if the text is one name (no operators, literals or calls). */
    public static boolean isName(String text) {
        List<Tok> t = tokens(text.trim());
        return t.size() == 1 && t.get(0).kind == 'i' && !t.get(0).keyword();
    }

    /** Offsets of top-level clause words (select, where, group by, having, order by) in an executeSql text. */
    static List<Tok> clauses(String sql) {
        List<Tok> t = tokens(sql);
        List<Tok> found = new ArrayList<>();
        int depth = 0;
        for (int i = 0; i < t.size(); i++) {
            Tok k = t.get(i);
            depth += k.is("(") ? 1 : k.is(")") ? -1 : 0;
            if (depth == 0 && k.kind == 'i') {
                String w = k.text.toLowerCase();
                Tok nx = next(t, i);
                if ("select".equals(w) || "where".equals(w) || "having".equals(w)
                        || (("group".equals(w) || "order".equals(w)) && nx != null && nx.is("by"))) {
                    found.add(k);
                }
            }
        }
        return found;
    }
}
