// Stand-in for the Cosmic platform's kd.bos.servicehelper.org.OrgUnitServiceHelper (written from this project's callers).
package kd.bos.servicehelper.org;

import java.util.List;
import java.util.Map;

import kd.bos.org.model.OrgRelationParam;

/** Org functions ("02" purchase, "04" production, ...) and the relations between orgs by view. */
public class OrgUnitServiceHelper {

    public static long getRootOrgId() {
        throw new UnsupportedOperationException("data layer: see issue 3");
    }

    public static boolean checkOrgFunction(Long orgId, String orgFuncId) {
        throw new UnsupportedOperationException("data layer: see issue 3");
    }

    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId, boolean includeSelf) {
        throw new UnsupportedOperationException("data layer: see issue 3");
    }

    public static List<Long> getFromOrgs(String viewType, Long orgId, String fromViewType, boolean includeSelf) {
        throw new UnsupportedOperationException("data layer: see issue 3");
    }

    public static Map<Long, Long> getDirectSuperiorOrg(String viewType, List<Long> orgIds) {
        throw new UnsupportedOperationException("data layer: see issue 3");
    }

    public static Map<String, Object> getOrgRelation(OrgRelationParam param) {
        throw new UnsupportedOperationException("data layer: see issue 3");
    }

    public static List<Long> getBizRelationOrgIds(OrgRelationParam param) {
        throw new UnsupportedOperationException("data layer: see issue 3");
    }
}
