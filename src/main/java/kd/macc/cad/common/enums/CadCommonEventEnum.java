/*
 * Names common business events; its single constant carries a value equal to its own name, and
 * getValue returns that value.
 */
package kd.macc.cad.common.enums;

/**
 * 成本核算公共业务事件（cad.common.busevent 的 type）
 */
public enum CadCommonEventEnum {

    // 执行结算任务
    CALC_SETTLE_TASK_EXEC("CALC_SETTLE_TASK_EXEC");

    private final String value;

    CadCommonEventEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
