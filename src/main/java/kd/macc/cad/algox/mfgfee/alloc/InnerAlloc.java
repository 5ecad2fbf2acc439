/*
 * Allocates each in-centre allocation bill's total to cost objects in proportion to their driver
 * standard values inside the beneficiary cost centre. It rewrites the bill's entries with cost
 * object, material, driver value and amount. A bill with nothing to split is skipped and makes the
 * returned status failure.
 */
package kd.macc.cad.algox.mfgfee.alloc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本中心内分配：受益成本中心的费用按成本动因在各成本核算对象上的标准值分配到成本核算对象
 */
public class InnerAlloc extends AbstractMfgAlloc {

    public String doInnerAlloc(List<Long> ids, String appnum) {
        DynamicObject[] bills = loadBills("cad_mfgfeeallocco", ids);
        List<DynamicObject> allocated = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            Long costdriver = bill.getLong("costdriver");
            // Passing the beneficiary centre makes the helper return per-cost-object values,
            // limited to that centre.
            Map<Long, BigDecimal> values = getDriverValues(bill, appnum, Collections.singleton(costdriver), bill.getLong("benefcostcenter"))
                    .getOrDefault(costdriver, Collections.emptyMap());
            Map<Long, BigDecimal> amounts = split(bill.getBigDecimal("totalamount"), values, getAmtPrecision(bill));
            // With no standard values or a null total, the bill is left unchanged and is not
            // saved.
            if (amounts.isEmpty()) {
                continue;
            }
            Map<Long, DynamicObject> costObjects = new HashMap<>(16);
            for (DynamicObject costObject : QueryServiceHelper.query("cad_costobject", "id,material",
                    new QFilter("id", QCP.in, amounts.keySet()).toArray())) {
                costObjects.put(costObject.getLong("id"), costObject);
            }
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
            entries.clear();
            for (Map.Entry<Long, BigDecimal> entry : amounts.entrySet()) {
                DynamicObject costObject = costObjects.get(entry.getKey());
                DynamicObject row = entries.addNew();
                row.set("costobject", entry.getKey());
                // One query per bill fetches each receiving cost object's material; a cost object
                // not found gets material 0.
                row.set("material", costObject == null ? 0L : costObject.getLong("material"));
                row.set("drivervalue", values.get(entry.getKey()));
                row.set("amount", entry.getValue());
            }
            allocated.add(bill);
        }
        return save(allocated, bills.length);
    }
}
