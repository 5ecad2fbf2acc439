/*
 * Holds one additional cost line of a resource rate as plain mutable fields: element and
 * sub-element ids plus an amount, all null until set.
 */
package kd.macc.cad.common.price;

import java.math.BigDecimal;

/**
 * 资源费率的附加费用：要素、子要素、金额
 */
public class AdditionalCost {

    private Long element;

    private Long subElement;

    /**
     * Kept as BigDecimal so that summed amounts carry no binary rounding error.
     */
    private BigDecimal amount;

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

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }
}
