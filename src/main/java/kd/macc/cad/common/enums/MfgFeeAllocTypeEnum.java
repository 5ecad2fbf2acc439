/*
 * Gives each allocation type a single-letter code, A, B or C, which getValue returns.
 */
package kd.macc.cad.common.enums;

/**
 * 制造费用分配类型（分配标准的 allocmold）
 */
public enum MfgFeeAllocTypeEnum {

    // 非生产分配
    NONPROD("A"),
    // 辅助生产分配
    AUXPROD("B"),
    // 基本生产分配
    BASIXPROD("C");

    private final String value;

    MfgFeeAllocTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
