/*
 * Carries the scope and shared state of one legality check run; CalcCheckHelper binds every check
 * item of a run to the same instance. setCheckParamJs is the only place that fills org, account,
 * period, manufacturing orgs, cost centers and the period date range from the check parameter
 * JSON, so it must run before any check reads them. Until then, ids are 0, lists are empty and
 * dates are null. params and failProductKeycols are mutable state that items use to pass data to
 * each other.
 */
package kd.macc.cad.common.check;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.DateUtils;

import net.sf.json.JSONObject;

/**
 * 一次合法性检查的上下文，同一次检查的各检查项共用。
 * 组织、账簿、期间、生产组织、成本中心取自检查参数(checkParamJs)。
 */
public class CalcCheckContext {

    private Long checkResultId;
    private String taskType;
    private long globalId;
    private int checkMode;
    private Long costTypeId;
    private String appNum;
    private JSONObject checkParamJs = new JSONObject();

    private Long orgId = 0L;
    private Long costAccountId = 0L;
    private Long periodId = 0L;
    private Long manuOrgId = 0L;
    private List<Long> manuOrgIds = new ArrayList<>(0);
    private List<Long> costCenterIds = new ArrayList<>(0);
    private Date periodStartDate;
    private Date periodEndDate;

    /** 检查项之间共用的缓存 */
    private final Map<String, Object> params = new HashMap<>(16);
    /** 检查不通过的物料维度(keycol) */
    private final Set<String> failProductKeycols = new HashSet<>(16);

    public Long getCheckResultId() {
        return checkResultId;
    }

    public void setCheckResultId(Long checkResultId) {
        this.checkResultId = checkResultId;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public void setGlobalId(long globalId) {
        this.globalId = globalId;
    }

    public void setCheckMode(int checkMode) {
        this.checkMode = checkMode;
    }

    public Long getCostTypeId() {
        return costTypeId;
    }

    public void setCostTypeId(Long costTypeId) {
        this.costTypeId = costTypeId;
    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public JSONObject getCheckParamJs() {
        return checkParamJs;
    }

    public void setCheckParamJs(JSONObject checkParamJs) {
        this.checkParamJs = checkParamJs;
        // optLong gives 0 for a missing key, so absent ids read as 0 instead of failing.
        orgId = checkParamJs.optLong("org");
        costAccountId = checkParamJs.optLong("costaccount");
        periodId = checkParamJs.optLong("period");
        manuOrgId = checkParamJs.optLong("manuOrgId");
        manuOrgIds = CalcCheckHelper.getLongList(checkParamJs, "manuOrgIds");
        costCenterIds = CalcCheckHelper.getLongList(checkParamJs, "costcenters");
        // appNum changes only when the JSON carries it. A value from setAppNum survives otherwise
        // and is overridden when the key is present.
        if (checkParamJs.containsKey("appNum")) {
            appNum = checkParamJs.getString("appNum");
        }
        // Explicit start and end dates are used only as a pair; if either is missing, the period's
        // own range is used.
        if (checkParamJs.containsKey("startDate") && checkParamJs.containsKey("endDate")) {
            periodStartDate = DateUtils.parseDate(checkParamJs.getString("startDate"));
            periodEndDate = DateUtils.parseDate(checkParamJs.getString("endDate"));
        } else if (periodId != 0L) {
            Date[] dates = PeriodHelper.getPeriodStartAndEndTime(periodId);
            if (dates != null) {
                periodStartDate = dates[0];
                periodEndDate = dates[1];
            }
        }
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Long getManuOrgId() {
        return manuOrgId;
    }

    public List<Long> getManuOrgIds() {
        return manuOrgIds;
    }

    public List<Long> getCostCenterIds() {
        return costCenterIds;
    }

    public Date getPeriodStartDate() {
        return periodStartDate;
    }

    public Date getPeriodEndDate() {
        return periodEndDate;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public Set<String> getFailProductKeycols() {
        return failProductKeycols;
    }
}
