// Stand-in for the Cosmic platform's kd.bos.formula.excel.FunCall (written from this project's callers).
package kd.bos.formula.excel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

/** A function call: IF, AND, OR, NOT, ROUND, ABS, MAX, MIN, SUM. */
public class FunCall extends Expr {

    private final String name;
    private final Expr[] params;

    public FunCall(String name, Expr[] params) {
        this.name = name.toUpperCase();
        this.params = params;
    }

    public Expr[] getParams() {
        return params;
    }

    @Override
    public Object eval(Map<String, Object> vars) {
        switch (name) {
            case "IF":
                if (toBoolean(params[0].eval(vars))) {
                    return params[1].eval(vars);
                }
                return params.length > 2 ? params[2].eval(vars) : Boolean.FALSE;
            case "AND":
                for (Expr p : params) {
                    if (!toBoolean(p.eval(vars))) {
                        return false;
                    }
                }
                return true;
            case "OR":
                for (Expr p : params) {
                    if (toBoolean(p.eval(vars))) {
                        return true;
                    }
                }
                return false;
            case "NOT":
                return !toBoolean(params[0].eval(vars));
            case "ROUND":
                return toNumber(params[0].eval(vars)).setScale(toNumber(params[1].eval(vars)).intValue(),
                        RoundingMode.HALF_UP);
            case "ABS":
                return toNumber(params[0].eval(vars)).abs();
            case "MAX":
            case "MIN":
            case "SUM":
                return aggregate(vars);
            default:
                throw new IllegalArgumentException("Unknown function " + name);
        }
    }

    private BigDecimal aggregate(Map<String, Object> vars) {
        BigDecimal result = null;
        for (Expr p : params) {
            BigDecimal v = toNumber(p.eval(vars));
            if (result == null) {
                result = v;
            } else if ("SUM".equals(name)) {
                result = result.add(v);
            } else {
                result = "MAX".equals(name) ? result.max(v) : result.min(v);
            }
        }
        return result == null ? BigDecimal.ZERO : result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name).append('(');
        for (int i = 0; i < params.length; i++) {
            sb.append(i > 0 ? "," : "").append(params[i]);
        }
        return sb.append(')').toString();
    }
}
