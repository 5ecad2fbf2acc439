// Stand-in for the Cosmic platform's kd.bos.servicehelper.org.OrgUnitServiceHelper (written from this project's callers).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Orgs by view type ("01" administrative, "02" purchase, "04" production, "05" inventory, "10" accounting ...).
 * bos_org_structure (org, viewtype, parent): the org is in that view's tree under parent (0 at the top); being in
 * a view is having that org function. bos_org_bizrelation (fromorg, fromviewtype, toorg, toviewtype, isdefault):
 * one relation between two orgs, e.g. accounting "10" -> production "04"; the pair of view types is the relation
 * type, so a relation number (OrgRelationParam.number) names no more than its view types do.
 */
public class OrgUnitServiceHelper {

    public static final String ADMIN_VIEW = "01";
    private static final String STRUCTURE = "bos_org_structure";
    private static final String RELATION = "bos_org_bizrelation";

    /** The top of the administrative view; 0 when no administrative structure is kept. */
    public static long getRootOrgId() {
        QFilter filter = new QFilter("viewtype", "=", ADMIN_VIEW).and("parent", "=", 0L);
        List<DynamicObject> roots = QueryServiceHelper.query(STRUCTURE, "org", filter.toArray(), "org asc", 1);
        return roots.isEmpty() ? 0L : roots.get(0).getLong("org");
    }

    public static boolean checkOrgFunction(Long orgId, String orgFuncId) {
        return QueryServiceHelper.exists(STRUCTURE, new QFilter("org", "=", orgId).and("viewtype", "=", orgFuncId).toArray());
    }

    /** The orgs of toViewType that orgId (as fromViewType) relates to. */
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId, boolean includeSelf) {
        return new ArrayList<>(related(orgId, fromViewType, toViewType, true, includeSelf).keySet());
    }

    /** The orgs of fromViewType that relate to orgId (as viewType). */
    public static List<Long> getFromOrgs(String viewType, Long orgId, String fromViewType, boolean includeSelf) {
        return new ArrayList<>(related(orgId, fromViewType, viewType, false, includeSelf).keySet());
    }

    /** Parent of each org in the view's tree (0 at the top); orgs outside the view are left out. */
    public static Map<Long, Long> getDirectSuperiorOrg(String viewType, List<Long> orgIds) {
        Map<Long, Long> parents = new HashMap<>(16);
        QFilter filter = new QFilter("viewtype", "=", viewType).and("org", "in", orgIds);
        for (DynamicObject row : QueryServiceHelper.query(STRUCTURE, "org,parent", filter.toArray())) {
            parents.put(row.getLong("org"), row.getLong("parent"));
        }
        return parents;
    }

    /** {"data": [{"orgId": Long, "isDefault": Boolean}, ...]} for the relation the param describes. */
    public static Map<String, Object> getOrgRelation(OrgRelationParam param) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (Map.Entry<Long, Boolean> e : related(param).entrySet()) {
            Map<String, Object> item = new HashMap<>(4);
            item.put("orgId", e.getKey());
            item.put("isDefault", e.getValue());
            data.add(item);
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("data", data);
        return result;
    }

    public static List<Long> getBizRelationOrgIds(OrgRelationParam param) {
        return new ArrayList<>(related(param).keySet());
    }

    private static Map<Long, Boolean> related(OrgRelationParam param) {
        return related(param.getOrgId(), param.getFromViewType(), param.getToViewType(), "toorg".equals(param.getDirectViewType()), param.isIncludeSelf());
    }

    /** Related orgs with their default flag: the to-orgs of orgId (toOrgs) or its from-orgs; itself first if asked and it has that function. */
    private static Map<Long, Boolean> related(long orgId, String fromViewType, String toViewType, boolean toOrgs, boolean includeSelf) {
        Map<Long, Boolean> orgs = new LinkedHashMap<>();
        if (includeSelf && checkOrgFunction(orgId, toOrgs ? toViewType : fromViewType)) {
            orgs.put(orgId, Boolean.FALSE);
        }
        String other = toOrgs ? "toorg" : "fromorg";
        QFilter filter = new QFilter(toOrgs ? "fromorg" : "toorg", "=", orgId).and("fromviewtype", "=", fromViewType).and("toviewtype", "=", toViewType);
        for (DynamicObject row : QueryServiceHelper.query(RELATION, other + " org,isdefault", filter.toArray(), other + " asc")) {
            orgs.merge(row.getLong("org"), row.getBoolean("isdefault"), Boolean::logicalOr);
        }
        return orgs;
    }
}
