package kd.macc.cad.common.enums;

/**
 * 成本对象业务类型（成本对象规则 biztype / 归集配置 calmethod）
 */
public enum CostObjectEnum {

    // 生产工单
    BIZTYPE_RO("RO"),
    // 品种法
    BIZTYPE_PZ("PZ"),
    // 分步法
    BIZTYPE_SP("SP");

    private final String value;

    CostObjectEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
