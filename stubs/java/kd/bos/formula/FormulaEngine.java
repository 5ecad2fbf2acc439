// Stand-in for the Cosmic platform's kd.bos.formula.FormulaEngine (written from this project's callers).
package kd.bos.formula;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.formula.excel.BinaryExpr;
import kd.bos.formula.excel.CompoundId;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FunCall;

/**
 * Excel-style formulas: numbers, "text", TRUE/FALSE, (dotted) field names, function calls, unary minus and the
 * operators ^, * /, + -, &, = <> < > <= >= (in rising order of looseness). A leading '=' is allowed.
 */
public class FormulaEngine {

    public static Expr parseFormula(String formula) {
        Parser parser = new Parser(formula.trim().startsWith("=") ? formula.trim().substring(1) : formula);
        Expr expr = parser.comparison();
        parser.skipSpaces();
        if (parser.pos < parser.text.length()) {
            throw new IllegalArgumentException("Unexpected '" + parser.text.substring(parser.pos) + "' in formula: " + formula);
        }
        return expr;
    }

    /** Evaluates the formula with the field values in variables (keyed by the field names used in it). */
    public static Object execExcelFormula(String formula, Map<String, Object> variables) {
        return parseFormula(formula).eval(variables);
    }

    /** A constant. */
    public static class Literal extends Expr {
        private final Object value;

        Literal(Object value) {
            this.value = value;
        }

        @Override
        public Object eval(Map<String, Object> vars) {
            return value;
        }

        @Override
        public String toString() {
            return value instanceof String ? "\"" + value + "\"" : String.valueOf(value);
        }
    }

    /** Unary minus. */
    public static class Negate extends Expr {
        private final Expr operand;

        Negate(Expr operand) {
            this.operand = operand;
        }

        @Override
        public Object eval(Map<String, Object> vars) {
            return toNumber(operand.eval(vars)).negate();
        }

        @Override
        public String toString() {
            return "-" + operand;
        }
    }

    private static final class Parser {
        private final String text;
        private int pos;

        Parser(String text) {
            this.text = text;
        }

        Expr comparison() {
            Expr left = concat();
            String op;
            while ((op = nextOperator("<=", ">=", "<>", "=", "<", ">")) != null) {
                left = new BinaryExpr(op, left, concat());
            }
            return left;
        }

        private Expr concat() {
            Expr left = additive();
            while (nextOperator("&") != null) {
                left = new BinaryExpr("&", left, additive());
            }
            return left;
        }

        private Expr additive() {
            Expr left = term();
            String op;
            while ((op = nextOperator("+", "-")) != null) {
                left = new BinaryExpr(op, left, term());
            }
            return left;
        }

        private Expr term() {
            Expr left = power();
            String op;
            while ((op = nextOperator("*", "/")) != null) {
                left = new BinaryExpr(op, left, power());
            }
            return left;
        }

        private Expr power() {
            Expr left = unary();
            while (nextOperator("^") != null) {
                left = new BinaryExpr("^", left, unary());
            }
            return left;
        }

        private Expr unary() {
            if (nextOperator("-") != null) {
                return new Negate(unary());
            }
            nextOperator("+");
            return primary();
        }

        private Expr primary() {
            skipSpaces();
            if (pos >= text.length()) {
                throw new IllegalArgumentException("Formula ends too early: " + text);
            }
            char c = text.charAt(pos);
            if (c == '(') {
                pos++;
                Expr inner = comparison();
                expect(')');
                return inner;
            }
            if (c == '"') {
                return new Literal(string());
            }
            if (Character.isDigit(c) || c == '.') {
                int start = pos;
                while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                    pos++;
                }
                return new Literal(new BigDecimal(text.substring(start, pos)));
            }
            if (Character.isLetter(c) || c == '_') {
                int start = pos;
                while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_'
                        || text.charAt(pos) == '.')) {
                    pos++;
                }
                String name = text.substring(start, pos);
                skipSpaces();
                if (pos < text.length() && text.charAt(pos) == '(') {
                    pos++;
                    return new FunCall(name, arguments());
                }
                if ("TRUE".equalsIgnoreCase(name) || "FALSE".equalsIgnoreCase(name)) {
                    return new Literal(Boolean.valueOf(name.toLowerCase()));
                }
                return new CompoundId(name);
            }
            throw new IllegalArgumentException("Unexpected '" + c + "' in formula: " + text);
        }

        private Expr[] arguments() {
            List<Expr> args = new ArrayList<>();
            skipSpaces();
            if (pos < text.length() && text.charAt(pos) == ')') {
                pos++;
                return new Expr[0];
            }
            do {
                args.add(comparison());
            } while (nextOperator(",") != null);
            expect(')');
            return args.toArray(new Expr[0]);
        }

        private String string() {
            StringBuilder sb = new StringBuilder();
            pos++;
            while (true) {
                if (pos >= text.length()) {
                    throw new IllegalArgumentException("Unclosed text in formula: " + text);
                }
                char c = text.charAt(pos++);
                if (c == '"') {
                    if (pos < text.length() && text.charAt(pos) == '"') {
                        sb.append('"');
                        pos++;
                    } else {
                        return sb.toString();
                    }
                } else {
                    sb.append(c);
                }
            }
        }

        private String nextOperator(String... ops) {
            skipSpaces();
            for (String op : ops) {
                if (text.startsWith(op, pos)) {
                    pos += op.length();
                    return op;
                }
            }
            return null;
        }

        private void expect(char c) {
            skipSpaces();
            if (pos >= text.length() || text.charAt(pos) != c) {
                throw new IllegalArgumentException("Expected '" + c + "' at " + pos + " in formula: " + text);
            }
            pos++;
        }

        void skipSpaces() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }
    }
}
