/*
 * Allocation result status with its string code; only Failure, coded "3", is defined.
 */
package kd.macc.cad.algox.constants;

/**
 * 分配结果状态：数值越大越严重(MfgFeeAllocBase.dealAllocStatus取较大者)
 */
public enum AllocResultEnum {

    Failure("3");

    private final String result;

    AllocResultEnum(String result) {
        this.result = result;
    }

    public String getResult() {
        return result;
    }
}
