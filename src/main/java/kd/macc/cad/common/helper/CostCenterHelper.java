package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Cost centres and the source data (work centres, departments, admin orgs) mapped to them. */
public class CostCenterHelper {

    /** Cost centres of the accounting org with one of the given duties (a mutable list). */
    public static List<Long> getCostCenterByOrg(Long orgId, Long[] orgDuties) {
        QFilter filter = new QFilter("accountorg", "=", orgId);
        filter.and("orgduty", "in", orgDuties);
        List<Long> result = new ArrayList<>(16);
        for (DynamicObject cc : QueryServiceHelper.query("bos_costcenter", "id", filter.toArray())) {
            result.add(cc.getLong("id"));
        }
        return result;
    }

    public static List<Long> getWorkCenter(List<Long> costCenterIds, List<Map<String, Date>> importScopeDate) {
        return getSourceData(costCenterIds, "mpdm_workcentre", importScopeDate);
    }

    public static List<Long> getBosOrgs(Collection<Long> costCenterIds, List<Map<String, Date>> importScopeDate) {
        return getSourceData(costCenterIds, "bos_org", importScopeDate);
    }

    public static List<Long> getAdminOrg(Collection<Long> costCenterIds, List<Map<String, Date>> importScopeDate) {
        return getSourceData(costCenterIds, "bos_adminorg", importScopeDate);
    }

    /** Production order entries that run at the given work centres. */
    public static List<Long> getOrderEntryIds(List<Long> workCenterIds) {
        List<Long> result = new ArrayList<>(16);
        if (workCenterIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("treeentryentity.workcenter", "in", workCenterIds);
        for (DynamicObject row : QueryServiceHelper.query("pom_mftorder", "treeentryentity.id entryid", filter.toArray())) {
            result.add(row.getLong("entryid"));
        }
        return result;
    }

    /**
     * Source data of one type mapped to the cost centres, from the mapping versions that overlap one of the
     * scope windows ("startdate"/"enddate"), or from the version valid now when no scope is given.
     */
    private static List<Long> getSourceData(Collection<Long> costCenterIds, String sourceType,
            List<Map<String, Date>> importScopeDate) {
        QFilter filter = new QFilter("costcenter", "in", costCenterIds);
        filter.and("entryentity.sourcetype", "=", sourceType);
        QFilter dateFilter = null;
        if (importScopeDate == null || importScopeDate.isEmpty()) {
            Date now = new Date();
            dateFilter = new QFilter("effectdate", "<=", now).and(new QFilter("expdate", ">", now));
        } else {
            for (Map<String, Date> scope : importScopeDate) {
                QFilter one = new QFilter("effectdate", "<=", scope.get("enddate"))
                        .and(new QFilter("expdate", ">", scope.get("startdate")));
                dateFilter = dateFilter == null ? one : dateFilter.or(one);
            }
        }
        filter.and(dateFilter);
        List<Long> result = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bos_costcentersourcemap", "entryentity.sourcetype sourcetype,entryentity.sourcedata sourcedata", filter.toArray())) {
            long id = row.getLong("sourcedata");
            if (sourceType.equals(row.getString("sourcetype")) && id != 0L && !result.contains(id)) {
                result.add(id);
            }
        }
        return result;
    }
}
