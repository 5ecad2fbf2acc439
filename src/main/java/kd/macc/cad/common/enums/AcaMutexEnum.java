package kd.macc.cad.common.enums;

/**
 * 实际成本（aca）按成本账簿互斥的操作
 */
public enum AcaMutexEnum {

    // 在产品分配标准计算
    CALCULATE,
    // 期末成本计算
    CALC_CALCULATE
}
