/*
 * Shared working state for a plan cost calculation over a batch of work order entries; calculation
 * steps fill its lookup maps and read them back. Whether the batch holds outsourced orders depends
 * only on entityNum being om_mftorder. That single check picks the component list and process plan
 * entity names returned by getSubStockNum and getGxEntity. Most collections are final and created
 * empty, so steps add to them through the getters. subMaterNameMap, processMap and entryMap can
 * instead be replaced whole through setters.
 */
package kd.macc.cad.common.dto;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 计划成本计算过程参数：生产工单（pom_mftorder）或委外工单（om_mftorder）
 */
public class PlanCostCalcParam {

    /**
     * The only entity name isOmOrder compares against; any other value, null included, is treated
     * as a production work order.
     */
    private static final String OM_ORDER = "om_mftorder";

    // 工单实体
    private String entityNum;

    /**
     * A Boolean wrapper, so it reads null until setAuto is called.
     */
    private Boolean auto;

    // 工单分录ID
    private final Set<Long> entryIds = new HashSet<>(16);

    // 核算成本类型
    private final Set<Long> costTypes = new HashSet<>(4);

    // 计算日志ID
    private final Set<Long> logIds = new HashSet<>(16);

    // 工单分录ID - 计算日志
    private final Map<Long, DynamicObject> logObjMap = new HashMap<>(16);

    /**
     * Final and filled in place, like the other sets that have no setter.
     */
    private final Set<Long> orgIds = new HashSet<>(4);

    // 工单分录ID - 组件清单行
    private final Map<Long, List<DynamicObject>> orderSumMater = new HashMap<>(16);

    // 组织@子件 - 子要素
    private final Map<String, Long> subMatElementMap = new HashMap<>(16);

    // 默认材料子要素
    private Long subElement;

    // 物料@成本类型@维度 - 标准单价
    private final Map<String, BigDecimal> standPriceMap = new HashMap<>(16);

    /**
     * Not final, so setSubMaterNameMap can swap it out; anyone holding the old map reference stops
     * seeing updates after that.
     */
    private Map<Long, String> subMaterNameMap = new HashMap<>(16);

    // 物料@成本类型@维度 - 委外加工费
    private final Map<String, DynamicObject> omPriceMap = new HashMap<>(16);

    // 工单分录ID - 工序计划ID
    private final Map<Long, Long> orderGxIdMap = new HashMap<>(16);

    // 工艺路线@成本类型@物料@辅助属性 - 资源成本
    private Map<String, List<ProcessCalcDto>> processMap = new HashMap<>(16);

    // 工艺路线 - (资源 - 用量)
    private final Map<Long, Map<Long, BigDecimal>> routerResMap = new HashMap<>(16);

    // 工单分录ID - 计算日志内容
    private final Map<Long, String> entryLogMap = new HashMap<>(16);

    // 成本类型 - (物料 - 计算维度)
    private final Map<Long, Map<Long, DynamicObject>> costDimensionMap = new HashMap<>(4);

    // 工单分录ID - 已有计算结果单ID
    private Map<Long, Long> entryMap = new HashMap<>(16);

    // 按工序生产的工单分录ID
    private final Set<Long> proceDureEntryIds = new HashSet<>(16);

    // 工艺路线ID（含工序计划ID）
    private final Set<Long> processIds = new HashSet<>(16);

    // 通用工艺路线 - 物料@辅助属性
    private final Map<Long, Set<String>> matGroupCommonRouteMatInfoMap = new HashMap<>(16);

    // 产品
    private final Set<Long> material = new HashSet<>(16);

    // 子件（含产品）
    private final Set<Long> subMaterial = new HashSet<>(16);

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public Boolean getAuto() {
        return auto;
    }

    public void setAuto(Boolean auto) {
        this.auto = auto;
    }

    /**
     * Calling equals on the constant keeps a null entityNum from throwing and makes it return
     * false.
     */
    public boolean isOmOrder() {
        return OM_ORDER.equals(entityNum);
    }

    /**
     * 工单组件清单实体
     */
    public String getSubStockNum() {
        // For example, entityNum "om_mftorder" gives "om_mftstock", while "pom_mftorder" or null
        // gives "pom_mftstock".
        return isOmOrder() ? "om_mftstock" : "pom_mftstock";
    }

    /**
     * 工序计划实体
     */
    public String getGxEntity() {
        // Follows the same switch: om_mftorder maps to "om_mfttechnics", and any other value maps
        // to "sfc_manftech".
        return isOmOrder() ? "om_mfttechnics" : "sfc_manftech";
    }

    public Set<Long> getEntryIds() {
        return entryIds;
    }

    public Set<Long> getCostTypes() {
        return costTypes;
    }

    public Set<Long> getLogIds() {
        return logIds;
    }

    public Map<Long, DynamicObject> getLogObjMap() {
        return logObjMap;
    }

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public Map<Long, List<DynamicObject>> getOrderSumMater() {
        return orderSumMater;
    }

    public Map<String, Long> getSubMatElementMap() {
        return subMatElementMap;
    }

    public Long getSubElement() {
        return subElement;
    }

    public void setSubElement(Long subElement) {
        this.subElement = subElement;
    }

    public Map<String, BigDecimal> getStandPriceMap() {
        return standPriceMap;
    }

    public Map<Long, String> getSubMaterNameMap() {
        return subMaterNameMap;
    }

    public void setSubMaterNameMap(Map<Long, String> subMaterNameMap) {
        this.subMaterNameMap = subMaterNameMap;
    }

    public Map<String, DynamicObject> getOmPriceMap() {
        return omPriceMap;
    }

    public Map<Long, Long> getOrderGxIdMap() {
        return orderGxIdMap;
    }

    public Map<String, List<ProcessCalcDto>> getProcessMap() {
        return processMap;
    }

    /**
     * Replaces the whole route cost map, so any entries already built in the previous map are no
     * longer reachable through getProcessMap.
     */
    public void setProcessMap(Map<String, List<ProcessCalcDto>> processMap) {
        this.processMap = processMap;
    }

    public Map<Long, Map<Long, BigDecimal>> getRouterResMap() {
        return routerResMap;
    }

    public Map<Long, String> getEntryLogMap() {
        return entryLogMap;
    }

    public Map<Long, Map<Long, DynamicObject>> getCostDimensionMap() {
        return costDimensionMap;
    }

    /**
     * Starts as an empty HashMap, but setEntryMap may swap in another map or null.
     */
    public Map<Long, Long> getEntryMap() {
        return entryMap;
    }

    public void setEntryMap(Map<Long, Long> entryMap) {
        this.entryMap = entryMap;
    }

    public Set<Long> getProceDureEntryIds() {
        return proceDureEntryIds;
    }

    public Set<Long> getProcessIds() {
        return processIds;
    }

    public Map<Long, Set<String>> getMatGroupCommonRouteMatInfoMap() {
        return matGroupCommonRouteMatInfoMap;
    }

    public Set<Long> getMaterial() {
        return material;
    }

    public Set<Long> getSubMaterial() {
        return subMaterial;
    }
}
