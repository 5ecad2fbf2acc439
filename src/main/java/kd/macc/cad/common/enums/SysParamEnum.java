/*
 * Collects values from unrelated settings; two constants share the value "2", so a value alone
 * does not identify a single constant.
 */
package kd.macc.cad.common.enums;

/**
 * 成本参数取值
 */
public enum SysParamEnum {

    // 制造费用生成方式：系统引入
    COMPTYPE_SYS("SYS"),
    // 成本还原维度：核算组织+生产组织
    RESTOREDIMENSION_ORGANDMANUORG("2"),
    // 成本还原计算范围：调拨单
    RESTORECALCRANGE_TRANSDIRBILL("2"),
    // 成本还原计算范围：采购入库单
    RESTORECALCRANGE_PURINBILL("3");

    private final String value;

    SysParamEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
