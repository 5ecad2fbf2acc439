/*
 * Mutable holder of the inputs for a standard cost roll-up: calculation date, task, cost type,
 * price precision, material scope and key columns, plus lookup collections. The two lists start
 * empty and their setters replace them by reference. The map and the two sets are final and
 * exposed by their getters, so callers fill them in place and cannot swap them out.
 */
package kd.macc.cad.algox.input;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 标准成本卷算参数
 */
public class StandCostCalcParam {

    private Date calcDate;
    private long taskId;
    /**
     * The cost type id is held as a String, whereas the task id is a primitive long.
     */
    private String costTypeId;
    private int priceprecision;
    /** 计算范围：0 全部物料，1 指定物料 */
    private int scopetype;
    /**
     * Starts as an empty list; setMatids replaces it with whatever reference is passed.
     */
    private List<Long> matids = new ArrayList<>();
    private List<String> keycols = new ArrayList<>();
    private boolean planCost;
    private boolean enableMulFactory;
    /** 生产组织 -> 成本类型 */
    private final Map<Long, Long> proOrgCostTypeMap = new HashMap<>(16);
    /** 自制资源费率id */
    private final Set<Long> inSourceObjIds = new HashSet<>(16);
    /** 外协资源价格id */
    private final Set<Long> outSourceObjIds = new HashSet<>(16);

    public Date getCalcDate() {
        return calcDate;
    }

    public void setCalcDate(Date calcDate) {
        this.calcDate = calcDate;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public String getCostTypeId() {
        return costTypeId;
    }

    public void setCostTypeId(String costTypeId) {
        this.costTypeId = costTypeId;
    }

    public int getPriceprecision() {
        return priceprecision;
    }

    public void setPriceprecision(int priceprecision) {
        this.priceprecision = priceprecision;
    }

    public int getScopetype() {
        return scopetype;
    }

    public void setScopetype(int scopetype) {
        this.scopetype = scopetype;
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller show here.
     */
    public List<Long> getMatids() {
        return matids;
    }

    public void setMatids(List<Long> matids) {
        this.matids = matids;
    }

    public List<String> getKeycols() {
        return keycols;
    }

    public void setKeycols(List<String> keycols) {
        this.keycols = keycols;
    }

    public void setPlanCost(boolean planCost) {
        this.planCost = planCost;
    }

    public void setEnableMulFactory(boolean enableMulFactory) {
        this.enableMulFactory = enableMulFactory;
    }

    public Map<Long, Long> getProOrgCostTypeMap() {
        return proOrgCostTypeMap;
    }

    public Set<Long> getInSourceObjIds() {
        return inSourceObjIds;
    }

    public Set<Long> getOutSourceObjIds() {
        return outSourceObjIds;
    }
}
