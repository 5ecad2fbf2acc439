/*
 * Two bare constants with no attached code, unlike the other enums here.
 */
package kd.macc.cad.common.enums;

/**
 * 成本类型属性：模拟 / 核算
 */
public enum CostTypePtyEnum {

    SIMULATED,

    CALCULATING
}
