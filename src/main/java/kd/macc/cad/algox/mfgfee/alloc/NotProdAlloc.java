/*
 * For each bill of the given entity, fetches per-centre standard values of its single cost driver.
 * It drops the bill's own centre and any centre that is neither basic nor auxiliary production,
 * then splits totalamount across the rest. The result rewrites entryentity with receiver, driver
 * value and allocated amount.
 */
package kd.macc.cad.algox.mfgfee.alloc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 非生产分配：单据金额按成本动因标准值分配给辅助生产、基本生产成本中心
 */
public class NotProdAlloc extends AbstractMfgAlloc {

    public String doNotProdAlloc(String entity, List<Long> ids, String appnum, boolean planData, Long planschemeId) {
        DynamicObject[] bills = loadBills(entity, ids);
        List<DynamicObject> allocated = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            Long costdriver = bill.getLong("costdriver");
            Map<Long, BigDecimal> values = getDriverValues(bill, appnum, Collections.singleton(costdriver), null)
                    .getOrDefault(costdriver, Collections.emptyMap());
            values = without(values, bill.getLong("costcenter"));
            Map<Long, Long> duty = getOrgDuty(values.keySet());
            // A centre is kept only if its duty is 4 or 5; a null duty, meaning the centre was not
            // found, removes it.
            values.keySet().removeIf(c -> !DUTY_BASIC.equals(duty.get(c)) && !DUTY_AUX.equals(duty.get(c)));
            Map<Long, BigDecimal> amounts = split(bill.getBigDecimal("totalamount"), values, getAmtPrecision(bill));
            // A bill with no eligible receiver is not saved and makes the overall status failure.
            if (amounts.isEmpty()) {
                continue;
            }
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
            entries.clear();
            for (Map.Entry<Long, BigDecimal> entry : amounts.entrySet()) {
                DynamicObject row = entries.addNew();
                row.set("benefcostcenter", entry.getKey());
                row.set("drivervalue", values.get(entry.getKey()));
                row.set("allocamt", entry.getValue());
            }
            allocated.add(bill);
        }
        return save(allocated, bills.length);
    }
}
