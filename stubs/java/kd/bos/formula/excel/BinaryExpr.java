// Stand-in for the Cosmic platform's kd.bos.formula.excel.BinaryExpr (written from this project's callers).
package kd.bos.formula.excel;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Map;

/** Two operands and an operator: + - * / ^ & = <> < > <= >=. */
public class BinaryExpr extends Expr {

    private final String operator;
    private final Expr left;
    private final Expr right;

    public BinaryExpr(String operator, Expr left, Expr right) {
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    public Expr getLeft() {
        return left;
    }

    public Expr getRight() {
        return right;
    }

    @Override
    public Object eval(Map<String, Object> vars) {
        Object l = left.eval(vars);
        Object r = right.eval(vars);
        switch (operator) {
            case "+":
                return toNumber(l).add(toNumber(r));
            case "-":
                return toNumber(l).subtract(toNumber(r));
            case "*":
                return toNumber(l).multiply(toNumber(r));
            case "/":
                return toNumber(l).divide(toNumber(r), MathContext.DECIMAL128);
            case "^":
                return BigDecimal.valueOf(Math.pow(toNumber(l).doubleValue(), toNumber(r).doubleValue()));
            case "&":
                return toText(l) + toText(r);
            default:
                return compare(compareValues(l, r));
        }
    }

    private boolean compare(int c) {
        switch (operator) {
            case "=":
                return c == 0;
            case "<>":
                return c != 0;
            case "<":
                return c < 0;
            case ">":
                return c > 0;
            case "<=":
                return c <= 0;
            case ">=":
                return c >= 0;
            default:
                throw new IllegalStateException("Unknown operator " + operator);
        }
    }

    private static int compareValues(Object l, Object r) {
        if (l instanceof String || r instanceof String) {
            return toText(l).compareToIgnoreCase(toText(r));
        }
        return toNumber(l).compareTo(toNumber(r));
    }

    @Override
    public String toString() {
        return "(" + left + operator + right + ")";
    }
}
