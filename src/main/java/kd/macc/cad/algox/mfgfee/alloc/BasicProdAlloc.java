/*
 * Loads basic allocation bills from the plan or the actual entity. For each bill it gathers every
 * cost driver used on the header, comprehensive and parallel rows, and fetches their per-centre
 * standard values in one query. It then rebuilds the sub-rows or entries by splitting each amount
 * across basic-production centres other than the bill's own. A bill counts as allocated only if
 * every fill call produced at least one row.
 */
package kd.macc.cad.algox.mfgfee.alloc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 基本生产分配：按成本动因标准值把成本中心的费用分配给基本生产成本中心。
 * 来源单据类型 A（归集单/非生产）写分录 entryentity；B（辅助生产）写综合子分录 comsubentity 与并列子分录 parallelsubentity。
 */
public class BasicProdAlloc extends AbstractMfgAlloc {

    public String doBasicAlloc(List<Long> ids, String appnum, boolean planData, Long planschemeId) {
        DynamicObject[] bills = loadBills(planData ? "cad_planbasicalloc" : "cad_basicalloc", ids);
        List<DynamicObject> allocated = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            Set<Long> drivers = new HashSet<>(4);
            drivers.add(bill.getLong("costdriver"));
            for (DynamicObject com : bill.getDynamicObjectCollection("comentity")) {
                drivers.add(com.getLong("comcostdriver"));
            }
            for (DynamicObject parallel : bill.getDynamicObjectCollection("parallelentity")) {
                drivers.add(parallel.getLong("parcostdriver"));
            }
            // Removes driver id 0 so it is not sent to the standard value query.
            drivers.remove(0L);
            Map<Long, Map<Long, BigDecimal>> driverValues = getDriverValues(bill, appnum, drivers, null);
            int scale = getAmtPrecision(bill);
            boolean done;
            if ("B".equals(bill.getString("srcbilltype"))) {
                // done starts true and is ANDed with each fill, so one empty split fails the bill.
                // A B bill with no comprehensive or parallel rows stays true.
                done = true;
                for (DynamicObject com : bill.getDynamicObjectCollection("comentity")) {
                    done &= fill(bill, com.getDynamicObjectCollection("comsubentity"), driverValues.get(com.getLong("comcostdriver")),
                            com.getBigDecimal("allocamount"), scale, "subcostcenter", "subdrivervalue", "subamt");
                    for (DynamicObject sub : com.getDynamicObjectCollection("comsubentity")) {
                        // The sub-rows were just rebuilt by fill, so each new one is given its
                        // parent row's expense item here.
                        sub.set("subcomexpenseitem", com.getLong("comexpenseitem"));
                    }
                }
                for (DynamicObject parallel : bill.getDynamicObjectCollection("parallelentity")) {
                    done &= fill(bill, parallel.getDynamicObjectCollection("parallelsubentity"), driverValues.get(parallel.getLong("parcostdriver")),
                            parallel.getBigDecimal("parallocamount"), scale, "parsubcostcenter", "parsubdrivervalue", "parsubamt");
                    for (DynamicObject sub : parallel.getDynamicObjectCollection("parallelsubentity")) {
                        sub.set("parsubexpenseitem", parallel.getLong("parexpenseitem"));
                    }
                }
            } else {
                DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
                done = fill(bill, entries, driverValues.get(bill.getLong("costdriver")), bill.getBigDecimal("amount"), scale,
                        "entrycostcenter", "entrydrivervalue", "entryamount");
                for (DynamicObject entry : entries) {
                    entry.set("entryexpenseitem", bill.getLong("expenseitem"));
                }
            }
            // A failed bill may already have had its rows rewritten in memory, but it is not added
            // for saving.
            if (done) {
                allocated.add(bill);
            }
        }
        return save(allocated, bills.length);
    }

    private boolean fill(DynamicObject bill, DynamicObjectCollection rows, Map<Long, BigDecimal> driverValues, BigDecimal amount,
                         int scale, String centerField, String valueField, String amountField) {
        // A driver with no values becomes an empty map, and the bill's own cost centre is removed
        // as a receiver.
        Map<Long, BigDecimal> values = without(driverValues == null ? Collections.emptyMap() : driverValues, bill.getLong("costcenter"));
        Map<Long, Long> duty = getOrgDuty(values.keySet());
        // Keeps only centres whose orgduty is basic production; centres not found have a null duty
        // and are removed.
        values.keySet().removeIf(c -> !DUTY_BASIC.equals(duty.get(c)));
        Map<Long, BigDecimal> amounts = split(amount, values, scale);
        // Existing rows are cleared even when the split is empty, so an unsuccessful fill leaves
        // the collection empty.
        rows.clear();
        for (Map.Entry<Long, BigDecimal> entry : amounts.entrySet()) {
            DynamicObject row = rows.addNew();
            row.set(centerField, entry.getKey());
            row.set(valueField, values.get(entry.getKey()));
            row.set(amountField, entry.getValue());
        }
        // For example, amount 90 split over centre A with weight 2 and centre B with weight 1 at
        // scale 2 writes A 60.00 and B 30.00, and returns true.
        return !amounts.isEmpty();
    }
}
