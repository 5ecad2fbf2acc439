/*
 * Serializable holder for a scheme id, a list of cost account ids, a period id and a list of
 * SettleTask entries, all read and assigned through plain accessors with no checks.
 */
package kd.macc.cad.business.settle.model;

import java.io.Serializable;
import java.util.List;

public class SettleScheme implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts at 0L rather than null, so getSchemeId returns 0 until a real id is set, while the
     * other fields stay null until assigned.
     */
    private Long schemeId = 0L;

    private List<Long> costaccountIds;

    private Long periodId;

    private List<SettleTask> tasks;

    public List<Long> getCostaccountIds() {
        return costaccountIds;
    }

    public void setCostaccountIds(List<Long> costaccountIds) {
        this.costaccountIds = costaccountIds;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public List<SettleTask> getTasks() {
        return tasks;
    }

    public void setTasks(List<SettleTask> tasks) {
        this.tasks = tasks;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

}
