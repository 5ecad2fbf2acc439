/*
 * Resource-rate import function that reuses the plan-fee logic, passing the cost type id and
 * "actualrate" to its parent.
 */
package kd.macc.cad.algox.function;

import kd.bos.algo.RowMeta;

/**
 * 资源费率引入的制造费用附加成本(actualrate)：同计划费率引入
 */
public class ResourceRateImportActualFeeFunction extends ResourceRateImportPlanFeeFunction {

    private static final long serialVersionUID = 1L;

    public ResourceRateImportActualFeeFunction(RowMeta rowMeta, long costTypeId) {
        super(costTypeId, "actualrate");
    }
}
