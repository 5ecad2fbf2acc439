/*
 * Accumulates the result of an import or allocation run. success starts true and turns false when
 * setErrorNotification records an error, which is also stored in falseInfo under "Error".
 * successInfo and falseInfo are LinkedHashMaps, so their messages keep insertion order. Their
 * getters hand out the live maps, which callers fill directly.
 */
package kd.macc.cad.common.output;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 引入/分配执行结果
 * falseInfo 的键 "Error" 表示执行失败（其余为需确认的提示）
 */
public class ExecuteResult {

    private boolean success = true;

    private Set<String> errorInfo;

    private String errorNotification;

    private final Map<String, String> successInfo = new LinkedHashMap<>(4);

    private final Map<String, String> falseInfo = new LinkedHashMap<>(4);

    /**
     * Starts at 0 rather than null, so callers can add to it without a null check.
     */
    private Integer successQty = 0;

    private String periodName;

    /**
     * A primitive, so 0 means no report id has been set.
     */
    private long reportId;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setErrorInfo(Set<String> errorInfo) {
        this.errorInfo = errorInfo;
    }

    /**
     * 记录导致执行失败的错误信息
     */
    public void setErrorNotification(String errorNotification) {
        this.errorNotification = errorNotification;
        // Marks the run failed. A later setSuccess(true) would set the flag back, but the "Error"
        // entry would stay in falseInfo.
        this.success = false;
        // A second call overwrites the earlier "Error" text instead of adding another one.
        this.falseInfo.put("Error", errorNotification);
    }

    public Map<String, String> getSuccessInfo() {
        return successInfo;
    }

    public Map<String, String> getFalseInfo() {
        return falseInfo;
    }

    public Integer getSuccessQty() {
        return successQty;
    }

    public void setSuccessQty(Integer successQty) {
        this.successQty = successQty;
    }

    public void setPeriodName(String periodName) {
        this.periodName = periodName;
    }

    public long getReportId() {
        return reportId;
    }

    public void setReportId(long reportId) {
        this.reportId = reportId;
    }

    @Override
    public String toString() {
        // errorInfo, errorNotification and periodName are not part of this text.
        return "ExecuteResult{success=" + success + ", successQty=" + successQty + ", successInfo=" + successInfo
                + ", falseInfo=" + falseInfo + ", reportId=" + reportId + "}";
    }
}
