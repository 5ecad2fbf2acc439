// Stand-in for the Cosmic platform's kd.bos.xdb.hint.HintCondition (written from this project's callers).
package kd.bos.xdb.hint;

import java.io.Serializable;

// A sharding hint: the sharding column, an operator and a value (e.g. fcosttypeid = 123).
public class HintCondition implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String field;
    private final String op;
    private final Object value;

    public HintCondition(String field, String op, Object value) {
        this.field = field;
        this.op = op;
        this.value = value;
    }

    @Override
    public String toString() {
        return field + " " + op + " " + value;
    }
}
