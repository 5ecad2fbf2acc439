package kd.macc.cad.common.helper;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

public class OperationResultHelper {

    /** Joins the error and validation messages of a failed operation. */
    public static String errorMsgHandle(OperationResult result) {
        StringBuilder sb = new StringBuilder();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            sb.append(info.getMessage()).append("\r\n");
        }
        return sb.toString();
    }
}
