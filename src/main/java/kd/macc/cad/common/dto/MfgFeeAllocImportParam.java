/*
 * Bundles the inputs to one manufacturing fee allocation import: organisation, cost account,
 * period, production organisations, cost centres, app, allocation entity and plan scheme. Together
 * with these it holds switches for factory mode and bill merging, the allocation dimension fields,
 * and the periods used for plan data. A plan scheme of null or 0 marks actual cost, which isActMfg
 * tests. The only derived values are isMergeBill, which reads null as false, and isActMfg;
 * everything else is plain storage.
 */
package kd.macc.cad.common.dto;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 制造费用分配引入参数（结算任务以 JSON 传给 MfgAllocService）
 */
public class MfgFeeAllocImportParam {

    private Long org;

    private Long costaccount;

    private Long period;

    private List<Long> manuorg;

    private Set<Long> costCenterIds;

    private String appnum;

    // 分配单实体
    private String entityType;

    // 计划方案，实际成本为 0
    private Long planscheme = 0L;

    private boolean enableFactory;

    // 资源费用分摊是否合并单据
    private Boolean mergeBill = Boolean.FALSE;

    // 分配维度字段，以逗号结尾，直接拼接在查询字段前
    private String allocDim = "";

    /**
     * Unlike calcPeriodMap, this set can be replaced whole by setAllocDimSet, so it may become
     * null if a caller passes null.
     */
    private Set<String> allocDimSet = new HashSet<>(6);

    // 计划数据计算的期间：期间ID - 期间名称
    private final Map<Long, String> calcPeriodMap = new LinkedHashMap<>(4);

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Long getCostaccount() {
        return costaccount;
    }

    public void setCostaccount(Long costaccount) {
        this.costaccount = costaccount;
    }

    public Long getPeriod() {
        return period;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }

    public List<Long> getManuorg() {
        return manuorg;
    }

    public void setManuorg(List<Long> manuorg) {
        this.manuorg = manuorg;
    }

    public Set<Long> getCostCenterIds() {
        return costCenterIds;
    }

    public void setCostCenterIds(Set<Long> costCenterIds) {
        this.costCenterIds = costCenterIds;
    }

    public String getAppnum() {
        return appnum;
    }

    public void setAppnum(String appnum) {
        this.appnum = appnum;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public Long getPlanscheme() {
        return planscheme;
    }

    public void setPlanscheme(Long planscheme) {
        this.planscheme = planscheme;
    }

    public boolean isEnableFactory() {
        return enableFactory;
    }

    public void setEnableFactory(boolean enableFactory) {
        this.enableFactory = enableFactory;
    }

    public boolean isMergeBill() {
        // Comparing through Boolean.TRUE.equals turns a null set via setMergeBill into false
        // instead of throwing during unboxing.
        return Boolean.TRUE.equals(mergeBill);
    }

    public void setMergeBill(Boolean mergeBill) {
        this.mergeBill = mergeBill;
    }

    public String getAllocDim() {
        return allocDim;
    }

    public void setAllocDim(String allocDim) {
        this.allocDim = allocDim;
    }

    public Set<String> getAllocDimSet() {
        return allocDimSet;
    }

    public void setAllocDimSet(Set<String> allocDimSet) {
        this.allocDimSet = allocDimSet;
    }

    /**
     * A LinkedHashMap is used so that periods come back in the order they were put, with no
     * setter; callers add entries in place.
     */
    public Map<Long, String> getCalcPeriodMap() {
        return calcPeriodMap;
    }

    /**
     * 实际制造费用：不属于任何计划方案
     */
    public boolean isActMfg() {
        // The null check comes first because comparing with 0L unboxes; for example, null or 0
        // gives true, while a scheme ID of 5 gives false.
        return planscheme == null || planscheme == 0L;
    }

    @Override
    public String toString() {
        // Prints eight fields only; cost centres, mergeBill, allocDim, allocDimSet and
        // calcPeriodMap are left out of the text.
        return "MfgFeeAllocImportParam{org=" + org + ", costaccount=" + costaccount + ", period=" + period
                + ", manuorg=" + manuorg + ", appnum=" + appnum + ", entityType=" + entityType
                + ", planscheme=" + planscheme + ", enableFactory=" + enableFactory + "}";
    }
}
