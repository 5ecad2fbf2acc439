/*
 * Plain carrier of the engine's run settings: application number, calculating org, cost account,
 * current period, plan scheme, manufacturing org ids, cost center ids and the target entity. Every
 * field starts null.
 */
package kd.macc.cad.business.config.engine;

/**
 * 归集引擎参数
 */
public class CollConifgParam {

    private String appnum;

    private Long calOrgId;

    private Long costAccountId;

    private Long curPeriodId;

    private Long planSchemeId;

    private Long[] manuOrgIds;

    private Long[] costCenterIds;

    /**
     * Holds a target entity name, the kind of value IBillTransfer.getTransferInstance takes.
     */
    private String targetEntity;

    public String getAppnum() {
        return appnum;
    }

    public void setAppnum(String appnum) {
        this.appnum = appnum;
    }

    public Long getCalOrgId() {
        return calOrgId;
    }

    public void setCalOrgId(Long calOrgId) {
        this.calOrgId = calOrgId;
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public Long getCurPeriodId() {
        return curPeriodId;
    }

    public void setCurPeriodId(Long curPeriodId) {
        this.curPeriodId = curPeriodId;
    }

    public Long getPlanSchemeId() {
        return planSchemeId;
    }

    /**
     * Arrays are stored and returned as given, so a caller's later changes to them show through.
     */
    public Long[] getManuOrgIds() {
        return manuOrgIds;
    }

    public void setManuOrgIds(Long[] manuOrgIds) {
        this.manuOrgIds = manuOrgIds;
    }

    public Long[] getCostCenterIds() {
        return costCenterIds;
    }

    public void setCostCenterIds(Long[] costCenterIds) {
        this.costCenterIds = costCenterIds;
    }

    public String getTargetEntity() {
        return targetEntity;
    }

    public void setTargetEntity(String targetEntity) {
        this.targetEntity = targetEntity;
    }
}
