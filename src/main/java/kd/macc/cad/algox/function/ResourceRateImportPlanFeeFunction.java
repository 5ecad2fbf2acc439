/*
 * Emits one row per group: workcenter, resource, the group's element and subelement as attached
 * element fields, and the period-averaged planrate in the column named attaqty.
 */
package kd.macc.cad.algox.function;

import java.math.BigDecimal;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 资源费率引入的制造费用附加成本：按工作中心+资源输出附加要素、子要素及各期间平均planrate
 */
public class ResourceRateImportPlanFeeFunction extends ResourceRateImportBase {

    private static final long serialVersionUID = 1L;

    public ResourceRateImportPlanFeeFunction(RowMeta rowMeta, long costTypeId) {
        this(costTypeId, "planrate");
    }

    ResourceRateImportPlanFeeFunction(long costTypeId, String rateField) {
        super(costTypeId, rateField, new String[] {"workcenter", "resource", "attaelement", "attasubelement", "attaqty"});
    }

    @Override
    Object[] toResult(Row row, BigDecimal rate) {
        // The values follow the constructor's field order: the row's element and subelement fill
        // attaelement and attasubelement, and the rate lands in attaqty.
        return new Object[] {row.getLong("workcenter"), row.getLong("resource"), row.getLong("element"),
                row.getLong("subelement"), rate};
    }
}
