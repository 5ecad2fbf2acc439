/*
 * Holds one costed line of a process cost calculation: resource, sub-element, quantity, price,
 * cost, calculation type, process sequence and operation number. PlanCostCalcParam keeps lists of
 * these per route key. Every field is a nullable wrapper or string with no default, set and read
 * through plain accessors.
 */
package kd.macc.cad.common.dto;

import java.math.BigDecimal;

/**
 * 工序成本计算结果（资源 + 子要素 + 工序）
 */
public class ProcessCalcDto {

    private Long resource;

    private Long subElement;

    private BigDecimal qty;

    private BigDecimal price;

    /**
     * Cost is stored exactly as set; nothing here derives it from qty and price.
     */
    private BigDecimal cost;

    private String calType;

    private String processSeq;

    private String operationNo;

    public Long getResource() {
        return resource;
    }

    public void setResource(Long resource) {
        this.resource = resource;
    }

    public Long getSubElement() {
        return subElement;
    }

    public void setSubElement(Long subElement) {
        this.subElement = subElement;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getCost() {
        return cost;
    }

    public void setCost(BigDecimal cost) {
        this.cost = cost;
    }

    public String getCalType() {
        return calType;
    }

    public void setCalType(String calType) {
        this.calType = calType;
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
}
