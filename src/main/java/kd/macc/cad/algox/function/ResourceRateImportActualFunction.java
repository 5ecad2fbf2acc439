/*
 * Reuses the plan-rate group reduction but averages the actualrate column instead of planrate. The
 * output layout and the zero-rate skipping are the same.
 */
package kd.macc.cad.algox.function;

import java.util.List;

import kd.bos.algo.RowMeta;

/**
 * 资源费率引入(actualrate)：同计划费率引入，取各期间平均actualrate
 */
public class ResourceRateImportActualFunction extends ResourceRateImportPlanFunction {

    private static final long serialVersionUID = 1L;

    public ResourceRateImportActualFunction(RowMeta rowMeta, long costTypeId, List<String> zeroRateKeys) {
        super(costTypeId, "actualrate", zeroRateKeys);
    }
}
