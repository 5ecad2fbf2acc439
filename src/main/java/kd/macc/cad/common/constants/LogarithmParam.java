/*
 * Carries the filter settings for one collection quantity reconciliation, covering the
 * organisation, app, date window, production organisations, cost centres, dimensions, business
 * types, source types, plan scheme, work order entries and display flags. The class holds no
 * logic: callers fill it through the setters and read it back through the getters. The entry ID
 * set is created once, has no setter, and is reached only through its getter, so callers add IDs
 * to it in place. Every other collection field keeps whatever reference its setter is given, null
 * included, and stays null until set.
 */
package kd.macc.cad.common.constants;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 对数（归集数量核对）参数
 */
public class LogarithmParam {

    // 核算组织
    private Long orgId;

    // 应用
    private String appnum;

    // 开始日期(含)
    private Date startDate;

    // 结束日期(不含)
    private Date endDate;

    // 生产组织
    private List<Long> bizorgIds;

    // 成本中心
    private List<Long> costCenterIds;

    // 成本对象计算维度
    private Set<Long> calcDimensionIds;

    // 成本对象业务类型
    private Set<String> biztypes;

    // 成本中心来源类型 - 来源数据ID
    private Map<String, Set<Long>> costCentersourceTypeDataMap;

    // 计划方案
    private Long planSchemeId;

    // 工单分录ID
    private final Set<Long> entryIds = new HashSet<>(16);

    // 工单分录ID的取数方式：0 按来源分录，1 按工单
    private String entryIdSearchType = "0";

    // 实际资源消耗按仓库点取数
    private Boolean isWareHousePoint = Boolean.FALSE;

    // 是否按生产组织显示
    private boolean showBizOrg;

    // 源单类型
    private Set<String> billTypes;

    /**
     * Stays null until setCostaccountId is called, because no default is assigned.
     */
    private Long costaccountId;

    private Long projectId;

    // 仅显示差异
    private boolean showdiffonly;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getAppnum() {
        return appnum;
    }

    public void setAppnum(String appnum) {
        this.appnum = appnum;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * Returns the list reference stored by setBizorgIds as is, without a copy, so changes made
     * through either reference are seen by both.
     */
    public List<Long> getBizorgIds() {
        return bizorgIds;
    }

    public void setBizorgIds(List<Long> bizorgIds) {
        this.bizorgIds = bizorgIds;
    }

    public List<Long> getCostCenterIds() {
        return costCenterIds;
    }

    public void setCostCenterIds(List<Long> costCenterIds) {
        this.costCenterIds = costCenterIds;
    }

    public Set<Long> getCalcDimensionIds() {
        return calcDimensionIds;
    }

    public void setCalcDimensionIds(Set<Long> calcDimensionIds) {
        this.calcDimensionIds = calcDimensionIds;
    }

    public Set<String> getBiztypes() {
        return biztypes;
    }

    public void setBiztypes(Set<String> biztypes) {
        this.biztypes = biztypes;
    }

    public Map<String, Set<Long>> getCostCentersourceTypeDataMap() {
        return costCentersourceTypeDataMap;
    }

    public void setCostCentersourceTypeDataMap(Map<String, Set<Long>> costCentersourceTypeDataMap) {
        this.costCentersourceTypeDataMap = costCentersourceTypeDataMap;
    }

    public Long getPlanSchemeId() {
        return planSchemeId;
    }

    public void setPlanSchemeId(Long planSchemeId) {
        this.planSchemeId = planSchemeId;
    }

    /**
     * No setter exists, so this final set, empty at construction, is the only entry ID container;
     * callers fill it through the returned reference.
     */
    public Set<Long> getEntryIds() {
        return entryIds;
    }

    /**
     * Defaults to "0", so entries are searched by source entry unless a caller switches the mode
     * to "1".
     */
    public String getEntryIdSearchType() {
        return entryIdSearchType;
    }

    public void setEntryIdSearchType(String entryIdSearchType) {
        this.entryIdSearchType = entryIdSearchType;
    }

    /**
     * The field is a Boolean that starts as FALSE, but the setter accepts null, so callers that
     * unbox the result must guard against it.
     */
    public Boolean getIsWareHousePoint() {
        return isWareHousePoint;
    }

    public void setIsWareHousePoint(Boolean isWareHousePoint) {
        this.isWareHousePoint = isWareHousePoint;
    }

    public boolean isShowBizOrg() {
        return showBizOrg;
    }

    public void setShowBizOrg(boolean showBizOrg) {
        this.showBizOrg = showBizOrg;
    }

    public Set<String> getBillTypes() {
        return billTypes;
    }

    public void setBillTypes(Set<String> billTypes) {
        this.billTypes = billTypes;
    }

    public Long getCostaccountId() {
        return costaccountId;
    }

    public void setCostaccountId(Long costaccountId) {
        this.costaccountId = costaccountId;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    /**
     * Being a primitive, this flag reads false until it is set, just like showBizOrg.
     */
    public boolean isShowdiffonly() {
        return showdiffonly;
    }

    public void setShowdiffonly(boolean showdiffonly) {
        this.showdiffonly = showdiffonly;
    }
}
