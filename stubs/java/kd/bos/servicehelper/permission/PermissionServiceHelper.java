// Stand-in for the Cosmic platform's permission service kd.bos.servicehelper.permission.PermissionServiceHelper (written from this project's callers).
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Function permission check. A grant is one row of perm_userperm (user, org, app, entity, permitem):
 * the user holds that permission item on that entity of that app in that org, and nothing else.
 */
public class PermissionServiceHelper {

    private static final String USER_PERM = "perm_userperm";

    /**
     * @return 1 when the user has the permission item, 0 otherwise
     */
    public static int checkPermission(Long userId, Long orgId, String appId, String entityNum, String permItemId) {
        QFilter filter = new QFilter("user", "=", userId);
        filter.and("org", "=", orgId);
        filter.and("app", "=", appId);
        filter.and("entity", "=", entityNum);
        filter.and("permitem", "=", permItemId);
        return QueryServiceHelper.exists(USER_PERM, filter.toArray()) ? 1 : 0;
    }
}
