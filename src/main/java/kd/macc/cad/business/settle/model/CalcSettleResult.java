/*
 * Holds the outcome of a settle task: its status, remark, remark tag, a confirm flag and the pages
 * a user can jump to from the result.
 */
package kd.macc.cad.business.settle.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 结算任务执行结果（以JSON存入任务的 jumpparam_tag）
 * status 取 CalcSettleEnum.SETTLESUB_* 的值，未显式设置时为成功(40)
 */
public class CalcSettleResult {

    private String status = "40";

    private String remark;

    private String remarkTag;

    private boolean confirm;

    /**
     * Starts empty, and callers append to it directly through getJumpPages; for example,
     * CostRecoveryBaseTask adds its wizard page and report pages this way.
     */
    private List<SettleJumpPage> jumpPages = new ArrayList<>(4);

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getRemarkTag() {
        return remarkTag;
    }

    public void setRemarkTag(String remarkTag) {
        this.remarkTag = remarkTag;
    }

    public boolean isConfirm() {
        return confirm;
    }

    public void setConfirm(boolean confirm) {
        this.confirm = confirm;
    }

    public List<SettleJumpPage> getJumpPages() {
        return jumpPages;
    }

    /**
     * Replaces the whole list. A null argument becomes a new empty list, so getJumpPages never
     * returns null.
     */
    public void setJumpPages(List<SettleJumpPage> jumpPages) {
        // AbstractSettleTask.getSourcePageParam() may give null
        this.jumpPages = jumpPages == null ? new ArrayList<>(4) : jumpPages;
    }
}
