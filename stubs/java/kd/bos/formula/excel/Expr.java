// Stand-in for the Cosmic platform's kd.bos.formula.excel.Expr (written from this project's callers).
package kd.bos.formula.excel;

import java.math.BigDecimal;
import java.util.Map;

/** A node of a parsed Excel-style formula; eval computes it with the given variable values. */
public abstract class Expr {

    public abstract Object eval(Map<String, Object> vars);

    /** Numbers as BigDecimal; blank counts as 0, booleans as 1/0, text must hold a number. */
    protected static BigDecimal toNumber(Object v) {
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        return new BigDecimal(v.toString().trim());
    }

    protected static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof String && ("TRUE".equalsIgnoreCase((String) v) || "FALSE".equalsIgnoreCase((String) v))) {
            return "TRUE".equalsIgnoreCase((String) v);
        }
        return toNumber(v).signum() != 0;
    }

    protected static String toText(Object v) {
        if (v == null) {
            return "";
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v.toString();
    }
}
