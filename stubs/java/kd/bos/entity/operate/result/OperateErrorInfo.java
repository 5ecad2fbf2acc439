// Stand-in for the Cosmic platform's kd.bos.entity.operate.result.OperateErrorInfo (written from this project's callers).
package kd.bos.entity.operate.result;

/** An error or validation message of an operation, for the object with the given id. */
public class OperateErrorInfo implements IOperateInfo {

    private final Object pkValue;
    private final String message;

    public OperateErrorInfo(Object pkValue, String message) {
        this.pkValue = pkValue;
        this.message = message;
    }

    public Object getPkValue() {
        return pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
