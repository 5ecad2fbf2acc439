/*
 * Holds the options of one cost update as a plain mutable bean: the request context and wizard
 * page, the update-mode flags, the source and target cost types, the task, the dimensions, the
 * effect time, the check items, the price and rate source sets, and the update and source bill
 * ids. It has no logic: each getter returns the stored field and each setter overwrites it.
 */
package kd.macc.cad.common.dto;

import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;

/**
 * 成本更新参数
 */
public class UpdateParam {

    // 请求上下文（在线程中恢复）
    private RequestContext rc;

    // 向导页面ID，进度写入页面缓存
    private String pageId;

    // 快速更新
    private Boolean quickUpdateFlag;

    // 采购件价目更新
    private Boolean isPurMat;

    // 跟踪号维度更新
    private Boolean isTrackUpdate;

    // 配置号维度更新
    private Boolean isConfigUpdate;

    // 全部更新
    private Boolean isAllUpdate;

    // 源成本类型
    private Long srcCostTypeId;

    // 目标成本类型
    private Long tarCostTypeId;

    // 卷算任务ID
    private Long taskId;

    // 更新的计算维度
    private Set<Long> keyColIds;

    // 生效时间(毫秒)
    private Long effectTime;

    // 检查项
    private Set<Long> checkItemIds;

    // 物料标准价目表
    private Set<Long> purOutIds;

    // 自制资源费率
    private Set<Long> resourceRateIds;

    // 外协资源价目
    private Set<Long> resourceOutIds;

    // 更新申请单ID
    private List<Long> updateBillIds;

    // 快速更新的来源单据ID（物料标准价目表）
    private List<Long> sourceBillIds;

    // 操作方式：1 仅更新维度
    private String opMode;

    public RequestContext getRc() {
        return rc;
    }

    /**
     * Any field may be left null, since nothing here checks a value or sets a default.
     */
    public void setRc(RequestContext rc) {
        this.rc = rc;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    /**
     * The flags are boxed Boolean and start as null, so unboxing an unset one, for example in an
     * if, throws NullPointerException, while Boolean.TRUE.equals(...) treats it as false.
     */
    public Boolean getQuickUpdateFlag() {
        return quickUpdateFlag;
    }

    public void setQuickUpdateFlag(Boolean quickUpdateFlag) {
        this.quickUpdateFlag = quickUpdateFlag;
    }

    public Boolean getIsPurMat() {
        return isPurMat;
    }

    public void setIsPurMat(Boolean isPurMat) {
        this.isPurMat = isPurMat;
    }

    public Boolean getIsTrackUpdate() {
        return isTrackUpdate;
    }

    public void setIsTrackUpdate(Boolean isTrackUpdate) {
        this.isTrackUpdate = isTrackUpdate;
    }

    public Boolean getIsConfigUpdate() {
        return isConfigUpdate;
    }

    public void setIsConfigUpdate(Boolean isConfigUpdate) {
        this.isConfigUpdate = isConfigUpdate;
    }

    /**
     * isAllUpdate is stored on its own and is not derived from the other flags or from the id
     * sets.
     */
    public Boolean getIsAllUpdate() {
        return isAllUpdate;
    }

    public void setIsAllUpdate(Boolean isAllUpdate) {
        this.isAllUpdate = isAllUpdate;
    }

    /**
     * Source and target cost types are separate ids, and nothing here checks that they differ.
     */
    public Long getSrcCostTypeId() {
        return srcCostTypeId;
    }

    public void setSrcCostTypeId(Long srcCostTypeId) {
        this.srcCostTypeId = srcCostTypeId;
    }

    public Long getTarCostTypeId() {
        return tarCostTypeId;
    }

    public void setTarCostTypeId(Long tarCostTypeId) {
        this.tarCostTypeId = tarCostTypeId;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    /**
     * Returns the stored set itself, not a copy, so changes a caller makes are seen by every other
     * holder of this parameter object.
     */
    public Set<Long> getKeyColIds() {
        return keyColIds;
    }

    public void setKeyColIds(Set<Long> keyColIds) {
        this.keyColIds = keyColIds;
    }

    /**
     * Milliseconds as a Long, which is null when never set, so a caller building a Date must check
     * it first.
     */
    public Long getEffectTime() {
        return effectTime;
    }

    public void setEffectTime(Long effectTime) {
        this.effectTime = effectTime;
    }

    /**
     * Like the other id sets, it is null until set rather than empty.
     */
    public Set<Long> getCheckItemIds() {
        return checkItemIds;
    }

    public void setCheckItemIds(Set<Long> checkItemIds) {
        this.checkItemIds = checkItemIds;
    }

    public Set<Long> getPurOutIds() {
        return purOutIds;
    }

    public void setPurOutIds(Set<Long> purOutIds) {
        this.purOutIds = purOutIds;
    }

    public Set<Long> getResourceRateIds() {
        return resourceRateIds;
    }

    public void setResourceRateIds(Set<Long> resourceRateIds) {
        this.resourceRateIds = resourceRateIds;
    }

    public Set<Long> getResourceOutIds() {
        return resourceOutIds;
    }

    public void setResourceOutIds(Set<Long> resourceOutIds) {
        this.resourceOutIds = resourceOutIds;
    }

    /**
     * Its setter is setUpdatBillIds, so calls must use that name.
     */
    public List<Long> getUpdateBillIds() {
        return updateBillIds;
    }

    public void setUpdatBillIds(List<Long> updateBillIds) {
        this.updateBillIds = updateBillIds;
    }

    public List<Long> getSourceBillIds() {
        return sourceBillIds;
    }

    public void setSourceBillIds(List<Long> sourceBillIds) {
        this.sourceBillIds = sourceBillIds;
    }

    /**
     * A string code, not a number, so compare it with "1" as text.
     */
    public String getOpMode() {
        return opMode;
    }

    public void setOpMode(String opMode) {
        this.opMode = opMode;
    }
}
