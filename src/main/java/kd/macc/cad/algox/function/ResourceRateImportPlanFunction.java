/*
 * Averages planrate per group, or another named rate column through the package-private
 * constructor, and emits workcenter, resource, currency, element, subelement and the rate. A group
 * whose average is zero is not emitted. Instead, its workcenter@resource key is appended to the
 * list the caller supplied, so the caller can report it.
 */
package kd.macc.cad.algox.function;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 资源费率引入(planrate)：输出工作中心、资源、币别、要素、子要素及各期间平均planrate；费率为0的组不输出，记入提示
 */
public class ResourceRateImportPlanFunction extends ResourceRateImportBase {

    private static final long serialVersionUID = 1L;

    private final List<String> zeroRateKeys;

    public ResourceRateImportPlanFunction(RowMeta rowMeta, long costTypeId, List<String> zeroRateKeys) {
        this(costTypeId, "planrate", zeroRateKeys);
    }

    ResourceRateImportPlanFunction(long costTypeId, String rateField, List<String> zeroRateKeys) {
        super(costTypeId, rateField, new String[] {"workcenter", "resource", "currency", "element", "subelement", rateField});
        this.zeroRateKeys = zeroRateKeys;
    }

    @Override
    boolean accept(Row row, BigDecimal rate) {
        // signum ignores scale, so 0.0000 counts as zero. For example, workcenter 11 with resource
        // 22 appends "11@22" to the shared list, once per zero group.
        if (rate.signum() == 0) {
            zeroRateKeys.add(row.getLong("workcenter") + "@" + row.getLong("resource"));
            return false;
        }
        return true;
    }

    @Override
    Object[] toResult(Row row, BigDecimal rate) {
        return new Object[] {row.getLong("workcenter"), row.getLong("resource"), row.getLong("currency"),
                row.getLong("element"), row.getLong("subelement"), rate};
    }
}
