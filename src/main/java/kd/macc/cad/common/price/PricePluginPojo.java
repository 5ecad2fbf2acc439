/*
 * Describes one price row returned by a pricing plugin. It records the priced material or
 * resource, its unit price, cost element and calculation basis, and the route operation it belongs
 * to. It also carries three lists: suppliers, cost-composition details and additional costs. Every
 * scalar field is a mutable box with a getter and setter. additionalCosts has only a getter and is
 * filled through the list that getter returns. copy produces an object whose lists can grow or
 * shrink without affecting the original.
 */
package kd.macc.cad.common.price;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 取价插件返回的价格信息（物料/资源 + 工艺路线工序）
 */
public class PricePluginPojo {

    // 币别
    private Long currency;

    // 物料
    private Long materialId;

    // 辅助属性
    private Long auxptyId;

    // 单价
    private BigDecimal amount;

    // 费用要素
    private Long elementId;

    // 费用子要素
    private Long subElementId;

    // 资源
    private Long resourceId;

    // 计价依据
    private String calcBasis;

    // 计价数量
    private BigDecimal qty;

    // 工时单位
    private Long resourceUnit;

    // 工作中心
    private Long workCenterId;

    // 数据来源
    private String dataSrc;

    // 生产组织
    private Long manuOrgId;

    // 工艺路线
    private Long routeId;

    // 工序序列
    private String processSeq;

    // 工序号
    private String operationNo;

    // 作业
    private Long operation;

    // 作业描述
    private String operationDesc;

    // 工位
    private Long workStation;

    // PDM工艺路线
    private Long pdmRouteId;

    // 工艺路线实体
    private String srcRoute;

    /**
     * Starts empty rather than null so a plugin without suppliers still returns a usable list.
     * setSuppliers can still replace it with any list, including null.
     */
    private List<Supplier> suppliers = new ArrayList<>(4);

    /**
     * Per-element breakdown of the price, empty by default.
     */
    private List<CostInfoDetail> costInfoDetailList = new ArrayList<>(4);

    /**
     * Has no setter: callers add entries through getAdditionalCosts. Only copy assigns this field,
     * and only on the new object.
     */
    private List<AdditionalCost> additionalCosts = new ArrayList<>(4);

    public Long getCurrency() {
        return currency;
    }

    public void setCurrency(Long currency) {
        this.currency = currency;
    }

    public Long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public Long getAuxptyId() {
        return auxptyId;
    }

    public void setAuxptyId(Long auxptyId) {
        this.auxptyId = auxptyId;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public Long getElementId() {
        return elementId;
    }

    public void setElementId(Long elementId) {
        this.elementId = elementId;
    }

    public Long getSubElementId() {
        return subElementId;
    }

    public void setSubElementId(Long subElementId) {
        this.subElementId = subElementId;
    }

    public Long getResourceId() {
        return resourceId;
    }

    public void setResourceId(Long resourceId) {
        this.resourceId = resourceId;
    }

    public String getCalcBasis() {
        return calcBasis;
    }

    public void setCalcBasis(String calcBasis) {
        this.calcBasis = calcBasis;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public Long getResourceUnit() {
        return resourceUnit;
    }

    public void setResourceUnit(Long resourceUnit) {
        this.resourceUnit = resourceUnit;
    }

    public Long getWorkCenterId() {
        return workCenterId;
    }

    public void setWorkCenterId(Long workCenterId) {
        this.workCenterId = workCenterId;
    }

    public String getDataSrc() {
        return dataSrc;
    }

    public void setDataSrc(String dataSrc) {
        this.dataSrc = dataSrc;
    }

    public Long getManuOrgId() {
        return manuOrgId;
    }

    public void setManuOrgId(Long manuOrgId) {
        this.manuOrgId = manuOrgId;
    }

    public Long getRouteId() {
        return routeId;
    }

    public void setRouteId(Long routeId) {
        this.routeId = routeId;
    }

    public String getProcessSeq() {
        return processSeq;
    }

    public void setProcessSeq(String processSeq) {
        this.processSeq = processSeq;
    }

    public String getOperationNo() {
        return operationNo;
    }

    public void setOperationNo(String operationNo) {
        this.operationNo = operationNo;
    }

    public Long getOperation() {
        return operation;
    }

    public void setOperation(Long operation) {
        this.operation = operation;
    }

    public String getOperationDesc() {
        return operationDesc;
    }

    public void setOperationDesc(String operationDesc) {
        this.operationDesc = operationDesc;
    }

    public Long getWorkStation() {
        return workStation;
    }

    public void setWorkStation(Long workStation) {
        this.workStation = workStation;
    }

    public Long getPdmRouteId() {
        return pdmRouteId;
    }

    public void setPdmRouteId(Long pdmRouteId) {
        this.pdmRouteId = pdmRouteId;
    }

    public String getSrcRoute() {
        return srcRoute;
    }

    public void setSrcRoute(String srcRoute) {
        this.srcRoute = srcRoute;
    }

    /**
     * Returns the live list, so changes made by the caller show up in this object.
     */
    public List<Supplier> getSuppliers() {
        return suppliers;
    }

    /**
     * Stores the given reference as is. Later changes to the caller's list are therefore seen
     * here, and a null argument is kept as null.
     */
    public void setSuppliers(List<Supplier> suppliers) {
        this.suppliers = suppliers;
    }

    public List<CostInfoDetail> getCostInfoDetailList() {
        return costInfoDetailList;
    }

    public void setCostInfoDetailList(List<CostInfoDetail> costInfoDetailList) {
        this.costInfoDetailList = costInfoDetailList;
    }

    /**
     * Also the live list: adding to it is the only way to attach additional costs.
     */
    public List<AdditionalCost> getAdditionalCosts() {
        return additionalCosts;
    }

    /**
     * 复制一份（列表复制为新列表），用于按工艺路线展开
     */
    public PricePluginPojo copy() {
        // Fields are assigned directly, bypassing the setters.
        PricePluginPojo pojo = new PricePluginPojo();
        pojo.currency = currency;
        pojo.materialId = materialId;
        pojo.auxptyId = auxptyId;
        // BigDecimal and String values are immutable, so the copy can share them.
        pojo.amount = amount;
        pojo.elementId = elementId;
        pojo.subElementId = subElementId;
        pojo.resourceId = resourceId;
        pojo.calcBasis = calcBasis;
        pojo.qty = qty;
        pojo.resourceUnit = resourceUnit;
        pojo.workCenterId = workCenterId;
        pojo.dataSrc = dataSrc;
        pojo.manuOrgId = manuOrgId;
        pojo.routeId = routeId;
        pojo.processSeq = processSeq;
        pojo.operationNo = operationNo;
        pojo.operation = operation;
        pojo.operationDesc = operationDesc;
        pojo.workStation = workStation;
        pojo.pdmRouteId = pdmRouteId;
        pojo.srcRoute = srcRoute;
        // Each list is a new ArrayList, so adding to or removing from the copy's list leaves this
        // object's list unchanged. The Supplier, CostInfoDetail and AdditionalCost elements are
        // shared, though, so changing a price on one element changes it in both objects. If a
        // setter left suppliers or costInfoDetailList null, this constructor throws a
        // NullPointerException.
        pojo.suppliers = new ArrayList<>(suppliers);
        pojo.costInfoDetailList = new ArrayList<>(costInfoDetailList);
        pojo.additionalCosts = new ArrayList<>(additionalCosts);
        return pojo;
    }
}
