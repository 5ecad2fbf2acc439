package kd.macc.cad.common.output;

import java.util.List;

/**
 * 制造费用分配结果：分配状态与校验信息
 */
public class MfgAllocResult {

    private String allocStatus;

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
