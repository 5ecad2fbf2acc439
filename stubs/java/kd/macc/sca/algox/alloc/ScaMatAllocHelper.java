// Stand-in for the sca app's kd.macc.sca.algox.alloc.ScaMatAllocHelper (material-use allocation import, reached by reflection).
package kd.macc.sca.algox.alloc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.output.AllocResult;

/**
 * Makes one material-use allocation bill (APP_matalloc) per entry of the audited material-use collection bills
 * (APP_matusecollect) of the org and period that has none yet. An entry naming a cost object is allocated to it
 * (status 1, allocated), the others wait for allocation (status 0); confirming (status 2) is the user's step.
 */
public class ScaMatAllocHelper {

    public static final String NO_DATA = "当前期间内没有可引入的数据";

    public AllocResult toAlloc(List<Map<String, Object>> costAccounts, String progressId) {
        return alloc(costAccounts);
    }

    public static AllocResult alloc(List<Map<String, Object>> costAccounts) {
        int count = 0;
        for (Map<String, Object> account : costAccounts) {
            count += alloc(account);
        }
        AllocResult result = new AllocResult();
        result.setSuccess(count > 0);
        if (count > 0) {
            result.getReasonMap().put("success", String.format("生成%s张材料耗用分配单。", count));
        } else {
            result.getReasonMap().put("false", NO_DATA + "。");
        }
        return result;
    }

    private static int alloc(Map<String, Object> account) {
        String appnum = String.valueOf(account.get("appnum"));
        Object org = account.get("org");
        Object costAccount = account.get("costaccountId");
        Object period = account.get("currentperiodId");
        DynamicObject dates = QueryServiceHelper.queryOne("bd_period", "begindate,enddate", new QFilter("id", "=", period).toArray());
        QFilter done = new QFilter("org", "=", org).and("costaccount", "=", costAccount).and("period", "=", period);
        Set<Long> allocated = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(appnum + "_matalloc", "matusesrcbillentryid", done.toArray())) {
            allocated.add(row.getLong("matusesrcbillentryid"));
        }
        QFilter filter = new QFilter("org", "=", org).and("billstatus", "=", "C").and("appnum", "=", appnum)
                .and("bookdate", ">=", dates.getDate("begindate")).and("bookdate", "<=", dates.getDate("enddate"));
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(appnum + "_matusecollect", "id,billno,manuorg,costcenter,"
                + "entryentity.id entryid,entryentity.material material,entryentity.qty qty,entryentity.costobject costobject",
                filter.toArray(), "billno")) {
            if (row.getLong("entryid") == 0L || !allocated.add(row.getLong("entryid"))) {
                continue;
            }
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(appnum + "_matalloc");
            bill.set("id", ID.genLongId());
            bill.set("billno", row.getString("billno") + "-" + (bills.size() + 1));
            bill.set("org", org);
            bill.set("manuorg", row.getLong("manuorg"));
            bill.set("costaccount", costAccount);
            bill.set("period", period);
            bill.set("appnum", appnum);
            bill.set("costcenter", row.getLong("costcenter"));
            bill.set("material", row.getLong("material"));
            bill.set("matcollect", row.getLong("id"));
            bill.set("matusesrcbillentryid", row.getLong("entryid"));
            BigDecimal qty = row.getBigDecimal("qty");
            bill.set("useqty", qty);
            bill.set("allocstatus", row.getLong("costobject") == 0L ? "0" : "1");
            if (row.getLong("costobject") != 0L) {
                DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
                entry.set("costobejctentry", row.getLong("costobject"));
                entry.set("allocqty", qty);
            }
            bills.add(bill);
        }
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        return bills.size();
    }
}
