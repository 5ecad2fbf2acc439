// Stand-in for the purchase app's micro-service scmc/pm QuotaService (written from this project's callers).
package kd.scmc.pm.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Supplier quotas (pm_quota rows) of a purchase org and material in force on the business date. */
public class QuotaService {

    /** {purchaseOrgId, materialId, bizDate "yyyy-MM-dd"} → {success, data: [{supplierId, quotaRate, priorityLevel}]}. */
    public String invokeQuotaSchemaService(String request) {
        JSONObject param = JSON.parseObject(request);
        java.util.Date bizDate = param.getDate("bizDate");
        QFilter filter = new QFilter("org", "=", param.getLong("purchaseOrgId")).and("material", "=", param.getLong("materialId"))
                .and("effectdate", "<=", bizDate).and("expdate", ">=", bizDate);
        JSONArray data = new JSONArray();
        for (DynamicObject row : QueryServiceHelper.query("pm_quota", "supplier,quotarate,prioritylevel", filter.toArray(),
                "prioritylevel,supplier")) {
            JSONObject quota = new JSONObject();
            quota.put("supplierId", row.getLong("supplier"));
            quota.put("quotaRate", row.getBigDecimal("quotarate"));
            quota.put("priorityLevel", (long) row.getInt("prioritylevel"));
            data.add(quota);
        }
        JSONObject result = new JSONObject();
        result.put("success", !data.isEmpty());
        result.put("data", data);
        return result.toJSONString();
    }
}
