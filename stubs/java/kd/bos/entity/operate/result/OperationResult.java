// Stand-in for the Cosmic platform's kd.bos.entity.operate.result.OperationResult (written from this project's callers).
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/** Outcome of an operation: the ids it succeeded on and the errors it met. */
public class OperationResult {

    private boolean success = true;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    public void addErrorInfo(IOperateInfo info) {
        errors.add(info);
        success = false;
    }
}
