/*
 * Builds a filter that limits base data to what a set of using orgs may see, based on each org's
 * control strategy for the entity.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 基础资料控制策略过滤：使用组织可见的基础资料
 */
public class MatBaseDataFilterHelper {

    /** 全局共享 */
    private static final String CTRL_GLOBAL_SHARE = "5";

    /**
     * 使用组织可见数据的过滤条件：全局共享的基础资料对所有组织可见，其余策略只取组织自己创建的数据；组织为空返回null
     */
    public static QFilter getOrgCtrlQfilter(List<Long> orgIds, String entity) {
        if (orgIds == null || orgIds.isEmpty()) {
            return null;
        }
        List<Long> ownOrgIds = new ArrayList<>(orgIds.size());
        for (Long orgId : orgIds) {
            // The loop returns at the first globally shared org with a filter that keeps every
            // row, so one such org opens the whole entity.
            if (CTRL_GLOBAL_SHARE.equals(BaseDataServiceHelper.getBdCtrlStrgy(entity, String.valueOf(orgId)))) {
                return new QFilter("id", "is not null", null);
            }
            ownOrgIds.add(orgId);
        }
        // Reached only when no org is globally shared, so every given org is in the list.
        return new QFilter("createorg", "in", ownOrgIds);
    }
}
