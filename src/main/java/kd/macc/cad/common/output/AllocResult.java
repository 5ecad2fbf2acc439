/*
 * Carries the outcome of a material-use allocation import: a success flag, reason texts keyed by
 * outcome, and the ids of the reports produced.
 */
package kd.macc.cad.common.output;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 材料耗用分配引入结果（sca/aca 分配服务返回，可经 fastjson 转换）
 * reasonMap 的键："success" 成功信息，"false" 失败原因
 */
public class AllocResult {

    /**
     * A Boolean that stays null until set, so isSuccess can return null and unboxing it directly
     * would throw.
     */
    private Boolean success;

    private Map<String, Object> reasonMap = new HashMap<>(4);

    /**
     * Starts as an empty list so ids can be added through the getter without a null check. The
     * setter replaces the list itself.
     */
    private List<Long> reportIds = new ArrayList<>(4);

    public Boolean isSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public Map<String, Object> getReasonMap() {
        return reasonMap;
    }

    public void setReasonMap(Map<String, Object> reasonMap) {
        this.reasonMap = reasonMap;
    }

    public List<Long> getReportIds() {
        return reportIds;
    }

    public void setReportIds(List<Long> reportIds) {
        this.reportIds = reportIds;
    }
}
