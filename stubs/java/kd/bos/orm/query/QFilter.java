// Stand-in for the Cosmic platform's kd.bos.orm.query.QFilter (written from this project's callers).
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * One condition "property cp value" followed by conditions joined with AND / OR, read left to right.
 * and/or change this filter and return it, as the platform's do.
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String AND = "AND";
    public static final String OR = "OR";

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public List<QFilterNest> getNests() {
        return nests;
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest(AND, filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest(OR, filter));
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Splits a chain joined only by AND into its parts (AND-only nested chains too); a chain with OR stays whole. */
    public QFilter[] recombine() {
        if (!isAndChain()) {
            return toArray();
        }
        List<QFilter> parts = new ArrayList<>();
        collectAndParts(parts);
        return parts.toArray(new QFilter[0]);
    }

    private boolean isAndChain() {
        for (QFilterNest nest : nests) {
            if (!AND.equals(nest.getOp())) {
                return false;
            }
        }
        return true;
    }

    private void collectAndParts(List<QFilter> parts) {
        parts.add(new QFilter(property, cp, value));
        for (QFilterNest nest : nests) {
            if (nest.getFilter().isAndChain()) {
                nest.getFilter().collectAndParts(parts);
            } else {
                parts.add(nest.getFilter());
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp);
        if (value instanceof Collection || value instanceof Object[]) {
            Collection<?> items = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
            String list = items.toString();
            sb.append(" (").append(items.size() > 20 ? items.size() + " values" : list.substring(1, list.length() - 1)).append(')');
        } else if (value != null || !cp.startsWith("is")) {
            sb.append(' ').append(value instanceof String ? "'" + value + "'" : value);
        }
        for (QFilterNest nest : nests) {
            sb.append(' ').append(nest.getOp()).append(" (").append(nest.getFilter()).append(')');
        }
        return sb.toString();
    }

    public static class QFilterNest implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
