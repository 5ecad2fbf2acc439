// Stand-in for the Cosmic platform's kd.bos.entity.botp.CRFormula (written from this project's callers).
package kd.bos.entity.botp;

/** A conversion-rule formula as stored in JSON: its expression text. */
public class CRFormula {

    private String expression;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
}
