// Stand-in for the inventory-accounting app's micro-service fi/cal CalCostUpdateService (written from this project's callers).
package kd.fi.cal.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Cost update towards inventory accounting. The cost accounts of a cost type are those of its cal_bd_costtypeorg rows;
 * stock comes from cal_balance of each account's current period (cal_sysctrlentity); the updated unit costs
 * are kept in cal_stdcost; materials whose bills must not be costed meanwhile are kept in cal_stopsync.
 * Replies are maps {result "1"/"0", msg, time, resultset}.
 */
public class CalCostUpdateService {

    /** New unit costs per material dimension and element (keys as StorCostProcessor builds them). */
    public Map<String, Object> updateCost(Long costTypeId, Set<Map<String, Object>> matCostInfos) {
        List<DynamicObject> rows = new ArrayList<>(matCostInfos.size());
        for (Map<String, Object> info : matCostInfos) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("cal_stdcost");
            row.set("id", ID.genLongId());
            row.set("costtype", costTypeId);
            row.set("material", info.get("materialid"));
            row.set("matversion", info.get("matverisoinid"));
            row.set("auxpty", info.get("auxpropid"));
            row.set("configuredcode", info.get("configuredcode"));
            row.set("tracknumber", info.get("tracknumber"));
            row.set("project", info.get("project"));
            row.set("lot", info.get("lot"));
            row.set("element", info.get("elementid"));
            row.set("subelement", info.get("subelementid"));
            row.set("price", info.get("newprice"));
            row.set("effectdate", info.get("effectdate"));
            row.set("updatebill", info.get("updatebillid"));
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        return reply("1", null);
    }

    /** Stops costing the materials' business bills; the reply's time is when (epoch millis, as text). */
    public Map<String, Object> stopSyncBizBill(Long costTypeId, Set<Long> materialIds) {
        Date now = new Date();
        startSyncBizBill(costTypeId, materialIds);
        List<DynamicObject> rows = new ArrayList<>(materialIds.size());
        for (Long materialId : materialIds) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("cal_stopsync");
            row.set("id", ID.genLongId());
            row.set("costtype", costTypeId);
            row.set("material", materialId);
            row.set("stoptime", now);
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        Map<String, Object> reply = reply("1", null);
        reply.put("time", String.valueOf(now.getTime()));
        return reply;
    }

    public Map<String, Object> startSyncBizBill(Long costTypeId, Set<Long> materialIds) {
        DeleteServiceHelper.delete("cal_stopsync", new QFilter("costtype", "=", costTypeId).and("material", "in", materialIds).toArray());
        return reply("1", null);
    }

    /** Closing stock of the dimensions (material, mversion, assist, project, tracknumber, configuredcode, lot). */
    public Map<String, Object> getMaterialQty(Long costTypeId, List<Map<String, Object>> dimensions) {
        Set<Map<String, Object>> resultSet = new HashSet<>();
        Set<Object> materials = new HashSet<>();
        dimensions.forEach(d -> materials.add(d.get("material")));
        Set<Long> accountIds = new HashSet<>();
        for (DynamicObject account : QueryServiceHelper.query("cal_bd_costtypeorg", "costaccount id,calorg",
                new QFilter("costtype", "=", costTypeId).toArray())) {
            if (!accountIds.add(account.getLong("id"))) {
                continue;
            }
            DynamicObject ctrl = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod period",
                    new QFilter("entry.costaccount", "=", account.getLong("id")).toArray());
            if (ctrl == null) {
                continue;
            }
            QFilter filter = new QFilter("costaccount", "=", account.getLong("id")).and("period", "=", ctrl.getLong("period"))
                    .and("material", "in", materials);
            for (DynamicObject bal : QueryServiceHelper.query("cal_balance", "material,matversion,auxpty,configuredcode,tracknumber,"
                    + "project,lot,warehouse,baseqty_bal", filter.toArray())) {
                if (!matches(bal, dimensions)) {
                    continue;
                }
                Map<String, Object> row = new HashMap<>(16);
                row.put("materialid", bal.getLong("material"));
                row.put("matverisoinid", bal.getLong("matversion"));
                row.put("auxpropid", bal.getLong("auxpty"));
                row.put("configuredcode", bal.getLong("configuredcode"));
                row.put("tracknumber", bal.getLong("tracknumber"));
                row.put("project", bal.getLong("project"));
                row.put("lot", bal.getString("lot") == null ? "" : bal.getString("lot"));
                row.put("accountorgid", account.getLong("calorg"));
                row.put("costaccountid", account.getLong("id"));
                row.put("warehouseid", bal.getLong("warehouse"));
                row.put("qty", bal.getBigDecimal("baseqty_bal") == null ? BigDecimal.ZERO : bal.getBigDecimal("baseqty_bal"));
                resultSet.add(row);
            }
        }
        Map<String, Object> reply = reply("1", null);
        reply.put("resultset", resultSet);
        return reply;
    }

    /** Materials whose dimension columns (comma-separated) are not all among the accounting dimensions of the accounts. */
    public Set<Long> checkCaldimensioncols(Long costTypeId, Map<Long, String> matKeyCols) {
        Set<String> cols = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_costtypeorg", "costaccount.caldimension.entryentity.col col",
                new QFilter("costtype", "=", costTypeId).toArray())) {
            cols.add(row.getString("col"));
        }
        Set<Long> result = new HashSet<>();
        matKeyCols.forEach((material, keyCols) -> {
            if (!cols.containsAll(Arrays.asList(keyCols.split(",")))) {
                result.add(material);
            }
        });
        return result;
    }

    private static boolean matches(DynamicObject bal, List<Map<String, Object>> dimensions) {
        for (Map<String, Object> d : dimensions) {
            if (same(d.get("material"), bal.getLong("material")) && same(d.get("mversion"), bal.getLong("matversion"))
                    && same(d.get("assist"), bal.getLong("auxpty")) && same(d.get("project"), bal.getLong("project"))
                    && same(d.get("tracknumber"), bal.getLong("tracknumber")) && same(d.get("configuredcode"), bal.getLong("configuredcode"))
                    && String.valueOf(d.get("lot") == null ? "" : d.get("lot")).trim().equals(bal.getString("lot") == null ? "" : bal.getString("lot").trim())) {
                return true;
            }
        }
        return false;
    }

    private static boolean same(Object dimension, long value) {
        return (dimension == null ? 0L : ((Number) dimension).longValue()) == value;
    }

    private static Map<String, Object> reply(String result, String msg) {
        Map<String, Object> reply = new HashMap<>(4);
        reply.put("result", result);
        reply.put("msg", msg);
        return reply;
    }
}
