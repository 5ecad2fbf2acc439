/*
 * Wraps the platform permission check and parses the org id from a string to a Long.
 */
package kd.macc.cad.common.utils;

import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 功能权限校验：平台权限服务的封装
 */
public class CadPermissionUtil {

    /**
     * 用户在组织下是否有应用中实体的权限项
     *
     * @param flag 所有调用方都传false，含义未体现，不参与校验
     */
    public static boolean check(Long userId, String orgId, boolean flag, String appnum, String entity, String permItemId) {
        // Only a return value of 1 counts as granted. A non-numeric orgId makes Long.valueOf
        // throw.
        return PermissionServiceHelper.checkPermission(userId, Long.valueOf(orgId), appnum, entity, permItemId) == 1;
    }
}
