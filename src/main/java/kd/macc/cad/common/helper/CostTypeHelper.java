package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

/** Cost types (cad_costtype) and their accounting cost types / orgs (cal_bd_costtypeorg). */
public class CostTypeHelper {

    /** The cost type, with only the given properties when they are given. */
    public static DynamicObject getCostType(Long costTypeId, String fields) {
        if (fields == null) {
            return BusinessDataServiceHelper.loadSingle(costTypeId, "cad_costtype");
        }
        return BusinessDataServiceHelper.loadSingle(costTypeId, "cad_costtype", fields);
    }

    /** The accounting cost types (entry attribute "0") of a simulated cost type. */
    public static List<Long> getHsCostByMn(long costTypeId) {
        QFilter filter = new QFilter("id", "=", costTypeId);
        filter.and("costtypeentry.costtypeattr", "=", "0");
        List<Long> result = new ArrayList<>(4);
        for (DynamicObject row : QueryServiceHelper.query("cad_costtype", "costtypeentry.costtype costtype", filter.toArray())) {
            long id = row.getLong("costtype");
            if (id != 0L && !result.contains(id)) {
                result.add(id);
            }
        }
        return result;
    }

    public static Set<Long> getCostAccountIds(Long costTypeId, String appnum) {
        return getCostAcctIdSetFromCostType(Collections.singleton(costTypeId));
    }

    /** Cost accounts that these cost types, or their accounting cost types, are in force for. */
    public static Set<Long> getCostAcctIdSetFromCostType(Set<Long> costTypeIds) {
        Set<Long> hsCostTypes = new HashSet<>(costTypeIds);
        for (Long costTypeId : costTypeIds) {
            hsCostTypes.addAll(getHsCostByMn(costTypeId));
        }
        Set<Long> result = new HashSet<>(16);
        for (DynamicObject row : queryCostTypeOrgs(new QFilter("costtype", "in", hsCostTypes))) {
            result.add(row.getLong("costaccount"));
        }
        return result;
    }

    /** Whether an org that created one of the cost types works with production orgs. */
    public static Boolean isMultFactoryByCostType(Set<Long> costTypeIds) {
        for (DynamicObject row : QueryServiceHelper.query("cad_costtype", "createorg",
                new QFilter("id", "in", costTypeIds).toArray())) {
            if (OrgHelper.isOrgEnableMultiFactory(row.getLong("createorg"))) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /** Materials that have cost information in the cost type. */
    public static Set<Long> getMaterialByCostType(Long costTypeId) {
        Set<Long> result = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cad_matcostinfo", "material",
                new QFilter("costtype", "=", costTypeId).toArray())) {
            result.add(row.getLong("material"));
        }
        return result;
    }

    public static int getPriceprecision(Long currencyId) {
        DynamicObject currency = QueryServiceHelper.queryOne("bd_currency", "priceprecision",
                new QFilter("id", "=", currencyId).toArray());
        return currency == null ? 0 : currency.getInt("priceprecision");
    }

    /** production org -> accounting cost type in force for the org and the production org's inventory org. */
    public static Map<Long, Long> getHsCostTypeByOrg(Long orgId, Collection<Long> manuOrgIds) {
        Map<Long, Long> result = new HashMap<>(16);
        for (Long manuOrgId : manuOrgIds) {
            Long costType = getCostType(new QFilter("calorg", "=", orgId), manuOrgId);
            if (costType != 0L) {
                result.put(manuOrgId, costType);
            }
        }
        return result;
    }

    /** The accounting cost type of the org + cost account (+ the production org's inventory org), or 0. */
    public static Long getCostTypeIdByManuOrgIdFromCal(long costAccountId, long orgId, Long manuOrgId) {
        QFilter filter = new QFilter("calorg", "=", orgId);
        filter.and("costaccount", "=", costAccountId);
        return getCostType(filter, manuOrgId);
    }

    private static Long getCostType(QFilter filter, Long manuOrgId) {
        if (manuOrgId != null) {
            filter.and("storageorgunit", "=", OrgHelper.getInvOrgIdByProduce(manuOrgId));
        }
        for (DynamicObject row : queryCostTypeOrgs(filter)) {
            return row.getLong("costtype");
        }
        return 0L;
    }

    private static DynamicObjectCollection queryCostTypeOrgs(QFilter filter) {
        Date now = TimeServiceHelper.now();
        QFilter[] filters = {filter, new QFilter("bizstatus", "=", "1"), new QFilter("effectdate", "<=", now),
                new QFilter("invaliddate", ">", now)};
        return QueryServiceHelper.query("cal_bd_costtypeorg", "calorg,costaccount,storageorgunit,costtype", filters);
    }
}
