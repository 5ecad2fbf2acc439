/*
 * Holds one failing detail of a check item: the cost center, which defaults to 0, and the
 * description text.
 */
package kd.macc.cad.common.check;

/**
 * 检查项明细结果：一行不通过的原因及其成本中心
 */
public class CalcCheckDetailResultInfo {

    /** 明细描述的字段长度，超长截断 */
    private static final int MAX_LENGTH = 255;

    private Long costCenter = 0L;

    private String checkDetailResult;

    public Long getCostCenter() {
        return costCenter;
    }

    public void setCostCenter(Long costCenter) {
        this.costCenter = costCenter;
    }

    public String getCheckDetailResult() {
        return checkDetailResult;
    }

    public void setCheckDetailResult(String checkDetailResult) {
        // A description longer than 255 characters keeps only its first 255, so a 300-character
        // text loses its last 45; null is stored as it is.
        if (checkDetailResult != null && checkDetailResult.length() > MAX_LENGTH) {
            checkDetailResult = checkDetailResult.substring(0, MAX_LENGTH);
        }
        this.checkDetailResult = checkDetailResult;
    }

    /** 不截断(如较长的单据号清单) */
    public void setCheckDetailResultNotCut(String checkDetailResult) {
        this.checkDetailResult = checkDetailResult;
    }
}
