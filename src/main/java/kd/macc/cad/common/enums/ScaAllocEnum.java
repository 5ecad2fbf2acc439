/*
 * Holds the status codes as strings "0", "1" and "2"; the declaration order matches them, so
 * ordinal order follows progress too.
 */
package kd.macc.cad.common.enums;

/**
 * 分配单分配状态（allocstatus），数值越大进度越靠后
 */
public enum ScaAllocEnum {

    // 未分配
    ALLOCSTATUS_UNALLOC("0"),
    // 已分配
    ALLOCSTATUS_ALLOC("1"),
    // 已确认
    ALLOCSTATUS_CONFIRM("2");

    private final String value;

    ScaAllocEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
