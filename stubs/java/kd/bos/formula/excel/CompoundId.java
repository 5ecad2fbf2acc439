// Stand-in for the Cosmic platform's kd.bos.formula.excel.CompoundId (written from this project's callers).
package kd.bos.formula.excel;

import java.util.Map;

/** A (possibly dotted) field name such as qty or material.number; its value is the variable of that name. */
public class CompoundId extends Expr {

    private final String name;

    public CompoundId(String name) {
        this.name = name;
    }

    @Override
    public Object eval(Map<String, Object> vars) {
        return vars.get(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
