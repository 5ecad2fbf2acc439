package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Reads of the cost parameters (cad_sysparam) of an accounting org. */
public class SysParamHelper {

    /** Whether the resource-fee allocation import merges the bills (cost parameter "ismergebill"). */
    public static Boolean isMergeBill(Long orgId, Long costAccountId, String appnum) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costAccountId);
        filter.and("appnum", "=", appnum);
        filter.and("ismergebill", "=", Boolean.TRUE);
        return QueryServiceHelper.exists("cad_sysparam", filter.toArray());
    }

    /** Cost centres whose parameter key (e.g. "mfgfeebilltype") has the given value (e.g. system import). */
    public static List<Object> getSysParamCostCenter(String orgId, String key, String value, String appnum) {
        QFilter filter = new QFilter("accountorg", "=", Long.valueOf(orgId));
        filter.and("appnum", "=", appnum);
        List<Object> result = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cad_sysparam",
                "costcenterentry.costcenter costcenter,costcenterentry." + key + " paramvalue", filter.toArray())) {
            if (value.equals(row.getString("paramvalue")) && !result.contains(row.getLong("costcenter"))) {
                result.add(row.getLong("costcenter"));
            }
        }
        return result;
    }

    /**
     * Ids (business types, inventory transactions...) set in the biz-setting entry of the cost parameters for the
     * target entity and source bill: source bills with them are not collected.
     */
    public static Set<Long> getNotNeedCollectBillBizIds(Long orgId, String targetEntity, String sourceBill, String field,
            String appnum) {
        return getNotNeedCollectBillBizIdsMap(orgId, targetEntity, sourceBill, field, appnum).get(field);
    }

    /** As getNotNeedCollectBillBizIds for several comma-separated fields, keyed by field. */
    public static Map<String, Set<Long>> getNotNeedCollectBillBizIdsMap(Long orgId, String targetEntity,
            String sourceBill, String fields, String appnum) {
        String[] fieldArr = fields.split(",");
        Map<String, Set<Long>> result = new HashMap<>(fieldArr.length);
        StringBuilder select = new StringBuilder("bizsettingentry.targetbill targetbill,bizsettingentry.sourcebill sourcebill");
        for (int i = 0; i < fieldArr.length; i++) {
            result.put(fieldArr[i], new HashSet<>(16));
            select.append(',').append(fieldArr[i]).append(" f").append(i);
        }
        QFilter filter = new QFilter("accountorg", "=", orgId);
        filter.and("appnum", "=", appnum);
        for (DynamicObject row : QueryServiceHelper.query("cad_sysparam", select.toString(), filter.toArray())) {
            if (!targetEntity.equals(row.getString("targetbill")) || !sourceBill.equals(row.getString("sourcebill"))) {
                continue;
            }
            for (int i = 0; i < fieldArr.length; i++) {
                long id = row.getLong("f" + i);
                if (id != 0L) {
                    result.get(fieldArr[i]).add(id);
                }
            }
        }
        return result;
    }

    /**
     * Import scope of the accounting org: the current period ("startdate"/"enddate") of each of its enabled cost
     * accounts. Cost-centre mappings valid in one of these windows are the ones to collect by.
     */
    public static List<Map<String, Date>> getImportScopeDate(Long orgId, String appnum) {
        QFilter filter = new QFilter("calorg", "=", orgId);
        filter.and("enable", "=", Boolean.TRUE);
        Set<Long> costAccountIds = new HashSet<>(16);
        for (DynamicObject account : QueryServiceHelper.query("cal_bd_costaccount", "id", filter.toArray())) {
            costAccountIds.add(account.getLong("id"));
        }
        List<Map<String, Date>> scopes = new ArrayList<>(4);
        if (costAccountIds.isEmpty()) {
            return scopes;
        }
        Set<Long> periodIds = new HashSet<>(PeriodHelper.getAccountCurrentPeriod(costAccountIds).values());
        for (DynamicObject period : QueryServiceHelper.query("bd_period", "begindate,enddate",
                new QFilter("id", "in", periodIds).toArray())) {
            Map<String, Date> scope = new HashMap<>(2);
            scope.put("startdate", period.getDate("begindate"));
            scope.put("enddate", period.getDate("enddate"));
            scopes.add(scope);
        }
        return scopes;
    }
}
