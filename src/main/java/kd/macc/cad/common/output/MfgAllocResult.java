/*
 * Holds the allocation status and verification messages of a manufacturing-fee allocation. The
 * status starts as the unallocated value from ScaAllocEnum, while verifyMsgs stays null until a
 * list is set, so readers must check it.
 */
package kd.macc.cad.common.output;

import java.util.List;

import kd.macc.cad.common.enums.ScaAllocEnum;

/**
 * 制造费用分配结果：分配状态(初始为未分配，逐单取较大的状态)与校验信息
 */
public class MfgAllocResult {

    private String allocStatus = ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue();

    private List<String> verifyMsgs;

    public String getAllocStatus() {
        return allocStatus;
    }

    public void setAllocStatus(String allocStatus) {
        this.allocStatus = allocStatus;
    }

    public List<String> getVerifyMsgs() {
        return verifyMsgs;
    }

    public void setVerifyMsgs(List<String> verifyMsgs) {
        this.verifyMsgs = verifyMsgs;
    }
}
