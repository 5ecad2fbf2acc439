/*
 * Holds one supplier of a pricing result: its quota ratio, unit price, a flag for manually
 * specified prices, and an open map of extra fields.
 */
package kd.macc.cad.common.price;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * 取价结果中的供应商：配额比例与单价
 */
public class Supplier {

    private Long supplierId;

    // 配额比例(%)
    private BigDecimal quoaratio;

    private BigDecimal unitPrice;

    // 单价取自手工指定的标准成本
    private boolean manualPrice;

    // 扩展字段（如 pricetype）
    private Map<String, Object> extFieldMap = new HashMap<>(4);

    public Long getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(Long supplierId) {
        this.supplierId = supplierId;
    }

    /**
     * The ratio is a percentage, so 50 means half, not 0.5.
     */
    public BigDecimal getQuoaratio() {
        return quoaratio;
    }

    public void setQuoaratio(BigDecimal quoaratio) {
        this.quoaratio = quoaratio;
    }

    public BigDecimal getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(BigDecimal unitPrice) {
        this.unitPrice = unitPrice;
    }

    /**
     * A primitive boolean, so it is false unless set.
     */
    public boolean isManualPrice() {
        return manualPrice;
    }

    public void setManualPrice(boolean manualPrice) {
        this.manualPrice = manualPrice;
    }

    /**
     * There is no setter: extra fields go into the live map this getter returns, which starts
     * empty.
     */
    public Map<String, Object> getExtFieldMap() {
        return extFieldMap;
    }
}
