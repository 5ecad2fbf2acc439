// Stand-in for the Cosmic platform's kd.bos.entity.filter.FilterBuilder (written from this project's callers).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.user.UserService;

/**
 * Turns a saved FilterCondition into a QFilter. compareType is the operator itself ("=", "!=", "<>", ">",
 * ">=", "<", "<=", "in", "not in", "like", "not like", "is null", "is not null"); logic "1" or "or" joins a
 * row with OR, anything else with AND; brackets group rows.
 */
public class FilterBuilder {

    private final FilterCondition condition;
    private QFilter qFilter;
    private int pos;
    private List<Object> tokens;

    /**
     * The entity type is ignored here, so field names go to QFilter exactly as saved; the
     * platform's builder resolves them against the entity's fields.
     */
    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.condition = condition;
    }

    public void setUserService(UserService userService) {
    }

    public void setTimeService(TimeService timeService) {
    }

    public void buildFilter() {
        buildFilter(false);
    }

    public void buildFilter(boolean ignoreInvalid) {
        tokens = new ArrayList<>();
        List<SimpleFilterRow> rows = condition == null ? new ArrayList<>() : condition.getFilterRow();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            if (i > 0) {
                String logic = row.getLogic();
                tokens.add("1".equals(logic) || "or".equalsIgnoreCase(logic) ? QFilter.OR : QFilter.AND);
            }
            addBrackets(row.getLeftBracket(), '(');
            tokens.add(toQFilter(row));
            addBrackets(row.getRightBracket(), ')');
        }
        pos = 0;
        qFilter = tokens.isEmpty() ? null : parseExpr();
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    public FilterObject getFilterObject() {
        return new FilterObject(qFilter);
    }

    private void addBrackets(String brackets, char c) {
        if (brackets != null) {
            for (char b : brackets.toCharArray()) {
                if (b == c) {
                    tokens.add(String.valueOf(c));
                }
            }
        }
    }

    private QFilter parseExpr() {
        QFilter f = parseTerm();
        while (pos < tokens.size() && (QFilter.AND.equals(tokens.get(pos)) || QFilter.OR.equals(tokens.get(pos)))) {
            Object op = tokens.get(pos++);
            QFilter next = parseTerm();
            f = QFilter.OR.equals(op) ? f.or(next) : f.and(next);
        }
        return f;
    }

    private QFilter parseTerm() {
        Object t = tokens.get(pos++);
        if ("(".equals(t)) {
            QFilter f = parseExpr();
            if (pos < tokens.size() && ")".equals(tokens.get(pos))) {
                pos++;
            }
            return f;
        }
        return (QFilter) t;
    }

    private static QFilter toQFilter(SimpleFilterRow row) {
        String cp = row.getCompareType().trim().toLowerCase();
        List<Object> values = new ArrayList<>();
        for (Object v : row.getValue()) {
            values.add(v instanceof Map ? valueOf((Map<?, ?>) v) : v);
        }
        Object value;
        if ("is null".equals(cp) || "is not null".equals(cp)) {
            value = null;
        } else if ("in".equals(cp) || "not in".equals(cp)) {
            value = values;
        } else {
            value = values.isEmpty() ? null : values.get(0);
        }
        return new QFilter(row.getFieldName(), cp, value);
    }

    private static Object valueOf(Map<?, ?> v) {
        return v.containsKey("value") ? v.get("value") : v.get("Value");
    }
}
