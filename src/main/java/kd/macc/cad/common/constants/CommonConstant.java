package kd.macc.cad.common.constants;

/**
 * 公共常量
 */
public class CommonConstant {

    // 实际成本（aca）预置成本类型ID
    public static final Long ACA_COST_TYPE_ID = 900002L;
}
