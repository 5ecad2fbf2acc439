/*
 * Holds one cost-composition row of a pricing result: element and sub-element ids with their unit
 * price, all null until set. PricePluginPojo keeps a list of these rows.
 */
package kd.macc.cad.common.price;

import java.math.BigDecimal;

/**
 * 取价结果的成本构成：要素、子要素、单价
 */
public class CostInfoDetail {

    private Long element;

    private Long subElement;

    /**
     * BigDecimal, so unit prices keep their exact decimal scale.
     */
    private BigDecimal price;

    public Long getElement() {
        return element;
    }

    public void setElement(Long element) {
        this.element = element;
    }

    public Long getSubElement() {
        return subElement;
    }

    public void setSubElement(Long subElement) {
        this.subElement = subElement;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }
}
